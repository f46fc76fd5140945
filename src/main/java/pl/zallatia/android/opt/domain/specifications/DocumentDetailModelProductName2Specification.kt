/*
 * Keeps document detail positions whose product name2Kt contains the pattern, ignoring case, using
 * the shared string helper. An empty pattern is detected once at construction and lets every
 * position through.
 */
package pl.zallatia.android.opt.domain.specifications

import pl.zallatia.android.opt.domain.model.DocumentDetailModel
import pl.zallatia.android.opt.infrastructure.util.StringUtils
import pl.zallatia.android.opt.tools.specification.AbstractSpecification

/**
 * Specyfikacja dla pola Name2Kt obiektu DocumentDetailModel
 **/
class DocumentDetailModelProductName2Specification(
        private val namePattern: String

) : AbstractSpecification<DocumentDetailModel>() {

    private val isEmpty = namePattern.isEmpty()

    override fun isSatisfiedBy(documentDetailModel: DocumentDetailModel): Boolean {
        if (isEmpty)
            return true

        val product = documentDetailModel.product

        // A position with no product passes null to the helper, so the helper's result decides
        // those rows.
        return StringUtils.containsIgnoreCase(product?.name2Kt, namePattern)
    }

}
