/*
 * Keeps document lines whose product's categoryTreeKt carries the given category id.
 */
package pl.zallatia.android.opt.domain.specifications

import pl.zallatia.android.opt.domain.model.DocumentDetailModel
import pl.zallatia.android.opt.tools.specification.AbstractSpecification

class DocumentDetailModelProductCategoryTreeIdSpecification(categoryId: Int): AbstractSpecification<DocumentDetailModel>() {
    private val _categoryTreeId = categoryId

    override fun isSatisfiedBy(documentDetailModel: DocumentDetailModel): Boolean {
        // A missing product or tree yields null, so the line is rejected.
        return documentDetailModel.product?.categoryTreeKt?.categoryId == _categoryTreeId
    }
}
