/*
 * Keeps document lines whose product category id equals the given id.
 */
package pl.zallatia.android.opt.domain.specifications

import pl.zallatia.android.opt.domain.model.DocumentDetailModel
import pl.zallatia.android.opt.tools.specification.AbstractSpecification

class DocumentDetailModelProductCategoryIdSpecification(private val _categoryId: Int): AbstractSpecification<DocumentDetailModel>() {
    override fun isSatisfiedBy(documentDetailModel: DocumentDetailModel): Boolean {
        // A missing product or category yields null, which never equals the Int, so the line is
        // rejected.
        return documentDetailModel.product?.categoryKt?.categoryId == _categoryId
    }
}
