/*
 * Keeps products whose categoryTreeKt node has the given id. Products without a tree category
 * never match.
 */
package pl.zallatia.android.opt.domain.specifications

import pl.zallatia.android.opt.domain.model.Product
import pl.zallatia.android.opt.tools.specification.AbstractSpecification

class ProductCategoryTreeIdSpecification(
        categoryId: Int

) : AbstractSpecification<Product>() {

    private val _categoryTreeId = categoryId
    override fun isSatisfiedBy(product: Product): Boolean {
        val category = product.categoryTreeKt

        return category != null && category.categoryId == _categoryTreeId
    }
}
