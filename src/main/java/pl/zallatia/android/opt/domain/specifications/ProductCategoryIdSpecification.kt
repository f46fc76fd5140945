/*
 * Keeps products whose categoryKt has exactly the given category id. Products without a category
 * never match.
 */
package pl.zallatia.android.opt.domain.specifications

import pl.zallatia.android.opt.domain.model.Product
import pl.zallatia.android.opt.tools.specification.AbstractSpecification

class ProductCategoryIdSpecification(
        categoryId: Int

) : AbstractSpecification<Product>() {

    private val _categoryId: Int = categoryId
    override fun isSatisfiedBy(product: Product): Boolean {
        val category = product.categoryKt

        return category != null && category.categoryId == _categoryId
    }
}
