/*
 * Keeps document lines whose product localisation equals the value, ignoring case. An empty value
 * keeps every line.
 */
package pl.zallatia.android.opt.domain.specifications

import pl.zallatia.android.opt.domain.model.DocumentDetailModel
import pl.zallatia.android.opt.tools.specification.AbstractSpecification

class DocumentDetailModelProductLocalisationExactSpecification(private val value: String): AbstractSpecification<DocumentDetailModel>() {
    private val isEmpty: Boolean = value.length == 0

    override fun isSatisfiedBy(documentDetailModel: DocumentDetailModel): Boolean {
        if (isEmpty) {
            return true
        }
        // With no product the receiver is null, and the nullable equals then returns false for a
        // non-empty value.
        return documentDetailModel.product?.getLocalisation().equals(value, ignoreCase = true)
    }
}
