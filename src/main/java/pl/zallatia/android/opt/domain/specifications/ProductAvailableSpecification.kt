/*
 * When a value is given, keeps available products. Null disables the filter and accepts all
 * products, and only the nullness of the integer is used.
 */
package pl.zallatia.android.opt.domain.specifications

import pl.zallatia.android.opt.domain.model.Product
import pl.zallatia.android.opt.tools.specification.AbstractSpecification

/**
 * Specyfikacja produktów dostępnych.
 */
class ProductAvailableSpecification(
        namePattern: Int?

) : AbstractSpecification<Product>() {

    private val isEmpty = namePattern == null

    override fun isSatisfiedBy(product: Product): Boolean {
        return if (isEmpty) {
            true
        } else product.isAvailable

    }
}
