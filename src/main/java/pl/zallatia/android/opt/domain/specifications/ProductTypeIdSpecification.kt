/*
 * Keeps a product whose productTypeKt equals the given type id, or every product when the id is
 * null.
 */
package pl.zallatia.android.opt.domain.specifications

import pl.zallatia.android.opt.domain.model.Product
import pl.zallatia.android.opt.tools.specification.AbstractSpecification

/**
 * Filtruje produkty po typie produktu.
 */

class ProductTypeIdSpecification(namePattern: Int?) : AbstractSpecification<Product>() {

    private val namePattern = namePattern ?: -2147483488
    /**
     * In this initializer namePattern is the constructor argument, not the property. So the flag
     * is true only for a null argument, and the fallback value above is then never compared.
     */
    private val isEmpty = namePattern == null

    override fun isSatisfiedBy(product: Product): Boolean {
        if (isEmpty) return true
        return product.productTypeKt == namePattern
    }
}
