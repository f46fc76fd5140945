/*
 * Keeps document detail positions whose product producerKt equals the pattern as a whole string,
 * ignoring case, rather than testing for a substring like the sibling filters. An empty pattern
 * matches every position.
 */
package pl.zallatia.android.opt.domain.specifications

import pl.zallatia.android.opt.domain.model.DocumentDetailModel
import pl.zallatia.android.opt.tools.specification.AbstractSpecification

/**
 * Specyfikacja dla pola ProducerKt obiektu DocumentDetailModel
 **/
class DocumentDetailModelProductProducerSpecification(
        private val namePattern: String

) : AbstractSpecification<DocumentDetailModel>() {

    private val isEmpty = namePattern.isEmpty()

    override fun isSatisfiedBy(documentDetailModel: DocumentDetailModel): Boolean {
        if (isEmpty)
            return true

        val product = documentDetailModel.product

        // Positions without a product or producer fail; for example, pattern "abc" matches "ABC"
        // but not "abcd".
        return product != null && product.producerKt != null && product.producerKt.equals(namePattern, ignoreCase = true)
    }

}
