/*
 * Splits document detail positions by whether they already have a document detail. Pattern "1"
 * keeps those that do, any other string keeps those that do not, and null keeps all of them.
 */
package pl.zallatia.android.opt.domain.specifications

import pl.zallatia.android.opt.domain.model.DocumentDetailModel
import pl.zallatia.android.opt.tools.specification.AbstractSpecification

/**
 * Specyfikacja dla pozycji posiadajacych DocumentDetail ("1" - wybrane)
 * */
class DocumentDetailModelSelectedPositionsSpecification(
        namePattern: String?

) : AbstractSpecification<DocumentDetailModel>() {

    private val isEmpty = namePattern == null
    /**
     * The null case never reaches matching, because isEmpty returns first. For example, "0" gives
     * false, so only positions where hasDocumentDetail() is false pass.
     */
    private val isSelected = namePattern == null || namePattern.compareTo("1") == 0

    override fun isSatisfiedBy(documentDetailModel: DocumentDetailModel): Boolean {
        if (isEmpty)
            return true

        return isSelected == documentDetailModel.hasDocumentDetail()
    }

}
