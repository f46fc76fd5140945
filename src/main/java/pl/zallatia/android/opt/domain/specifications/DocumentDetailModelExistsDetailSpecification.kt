/*
 * Keeps document lines that have a product and for which the given documentModel's
 * existsDocumentDetail returns false.
 */
package pl.zallatia.android.opt.domain.specifications

import pl.zallatia.android.opt.domain.model.DocumentDetailModel
import pl.zallatia.android.opt.domain.model.DocumentModel
import pl.zallatia.android.opt.tools.specification.AbstractSpecification

class DocumentDetailModelExistsDetailSpecification(private val documentModel: DocumentModel): AbstractSpecification<DocumentDetailModel>() {
    override fun isSatisfiedBy(documentDetailModel: DocumentDetailModel): Boolean {
        // Lines without a product are rejected before documentModel is consulted.
        if (documentDetailModel.product == null)
            return false

        return !this.documentModel.existsDocumentDetail(documentDetailModel)
    }
}
