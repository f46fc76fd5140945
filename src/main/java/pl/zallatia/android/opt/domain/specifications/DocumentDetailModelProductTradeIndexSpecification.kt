/*
 * Keeps document detail positions whose product tradeIndexKt contains the pattern, ignoring case,
 * using the shared string helper. An empty pattern, checked once at construction, matches every
 * position.
 */
package pl.zallatia.android.opt.domain.specifications

import pl.zallatia.android.opt.domain.model.DocumentDetailModel
import pl.zallatia.android.opt.infrastructure.util.StringUtils
import pl.zallatia.android.opt.tools.specification.AbstractSpecification

/**
 * Specyfikacja dla pola TradeIndexKt obiektu DocumentDetailModel
 **/
class DocumentDetailModelProductTradeIndexSpecification(
        private val namePattern: String

) : AbstractSpecification<DocumentDetailModel>() {

    private val isEmpty = namePattern.isEmpty()

    override fun isSatisfiedBy(documentDetailModel: DocumentDetailModel): Boolean {
        if (isEmpty)
            return true

        val product = documentDetailModel.product
        // A missing product gives a null field, which the helper receives unchanged.
        return StringUtils.containsIgnoreCase(product?.tradeIndexKt, namePattern)
    }

}
