package pl.zallatia.android.opt.domain.specifications

import pl.zallatia.android.opt.domain.model.Product
import pl.zallatia.android.opt.tools.specification.AbstractSpecification

/**
 * Filtruje produkty po lojalności.
 * @param [mode] - 0: bez trybu lojalnościowego, 1: dowolny tryb lojalnościowy, 2: tryb lojalnościowy 1, 3: tryb lojalnościowy 2, pozostałe: wszystkie.
 */
class ProductLoyaltySpecification(private val mode: Int) : AbstractSpecification<Product>() {

    /**
     * A null loyalMode counts the same as 0, so modes 0 and 1 split all products between them;
     * values outside 0..3 accept every product.
     */
    override fun isSatisfiedBy(product: Product): Boolean = when (mode) {
        1 -> product.loyalModeKt != null && product.loyalModeKt != 0
        2 -> product.loyalModeKt == 1
        3 -> product.loyalModeKt == 2
        0 -> product.loyalModeKt == null || product.loyalModeKt == 0
        else -> true
    }
}
