/*
 * Filters document lines by the flag of their documentDetail. Pattern "1" keeps flagged lines, any
 * other non-null pattern keeps unflagged ones, and null keeps all.
 */
package pl.zallatia.android.opt.domain.specifications

import pl.zallatia.android.opt.domain.model.DocumentDetailModel
import pl.zallatia.android.opt.tools.specification.AbstractSpecification

class DocumentDetailModelErrorPositionsSpecification(namePattern: String?): AbstractSpecification<DocumentDetailModel>() {
    private val isError: Boolean
    private val isEmpty: Boolean

    init {
        isEmpty = namePattern == null
        isError = if (!isEmpty) namePattern!!.compareTo("1") == 0 else true;
    }

    override fun isSatisfiedBy(documentDetailModel: DocumentDetailModel): Boolean {
        if (this.isEmpty)
            return true

        // A missing documentDetail counts as unflagged, so such lines pass only in the non-"1"
        // mode.
        return isError == (documentDetailModel.documentDetail?.isFlag() ?: false)
    }
}
