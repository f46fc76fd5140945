/*
 * Keeps products whose locationTreePathKt satisfies the helper's case-insensitive pattern test. An
 * empty pattern, detected once at construction, accepts every product.
 */
package pl.zallatia.android.opt.domain.specifications

import pl.zallatia.android.opt.domain.model.Product
import pl.zallatia.android.opt.infrastructure.util.StringUtils
import pl.zallatia.android.opt.tools.specification.AbstractSpecification

/**
 * Specyfikacja dla pola LocationTreePath obiektu Product
 **/
class ProductDynamicLocalisationSpecification(
        private val namePattern: String

) : AbstractSpecification<Product>() {

    private val isEmpty = namePattern.isEmpty()

    override fun isSatisfiedBy(product: Product): Boolean {
        if (isEmpty) {
            return true
        }

        // A null path is handed to the helper unchanged.
        return StringUtils.matchesPatternIgnoreCase(product.locationTreePathKt, namePattern)
    }

}
