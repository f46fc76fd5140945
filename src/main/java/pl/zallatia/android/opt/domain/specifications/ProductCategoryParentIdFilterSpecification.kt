/*
 * Selects category tree nodes whose parentCategoryId equals the given id. This yields the direct
 * children of that category.
 */
package pl.zallatia.android.opt.domain.specifications

import pl.zallatia.android.opt.domain.model.ProductCategoryTree
import pl.zallatia.android.opt.tools.specification.AbstractSpecification

class ProductCategoryParentIdFilterSpecification(parentCategoryId: Int) : AbstractSpecification<ProductCategoryTree>() {

    private val mParentCategoryId: Int

    init {
        mParentCategoryId = parentCategoryId
    }

    override fun isSatisfiedBy(productCategory: ProductCategoryTree): Boolean {
        // Plain integer equality is used, so a node whose own id is the given id is not included.
        return productCategory.parentCategoryId == mParentCategoryId
    }
}
