/*
 * Keeps products whose category name contains the pattern, ignoring case. An empty pattern matches
 * all products.
 */
package pl.zallatia.android.opt.domain.specifications

import pl.zallatia.android.opt.domain.model.Product
import pl.zallatia.android.opt.infrastructure.util.StringUtils
import pl.zallatia.android.opt.tools.specification.AbstractSpecification

/**
 * Specyfikacja dla nazwy kategorii obiektu Product
 **/
class ProductCategoryNameSpecification(
        private val namePattern: String

) : AbstractSpecification<Product>() {

    private val isEmpty = namePattern.isEmpty()

    override fun isSatisfiedBy(product: Product): Boolean {
        if (isEmpty)
            return true

        val category = product.categoryKt
        // A product without a category passes null to the helper, which then decides the result.
        return StringUtils.containsIgnoreCase(category?.categoryName, namePattern)
    }

}
