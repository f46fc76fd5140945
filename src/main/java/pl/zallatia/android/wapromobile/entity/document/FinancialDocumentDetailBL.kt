/*
 * Fills a FinancialDocumentDetail from a bill. A new instance gets defaults and an optional symbol
 * and converter; createDetail then copies the bill's amounts, number and links into it and returns
 * that same object.
 */
package pl.zallatia.android.wapromobile.entity.document

import java.math.BigDecimal
import pl.zallatia.android.wapromobile.repository.DocumentContextType
import pl.zallatia.android.wapromobile.utils.Cloner

class FinancialDocumentDetailBL : FinancialDocumentDetail {

    constructor() : super()

    /**
     * These assignments run after setDefault, so they replace its PLN symbol and converter of 1.
     */
    constructor(currencySymbol: String, currencyConverter: BigDecimal) : this() {
        this.currencySymbol = currencySymbol
        this.currencyConverter = currencyConverter
    }

    public fun createDetail(
        aBill: Bill,
        loadBill: Boolean
    ): FinancialDocumentDetail {
        billId = aBill.billId;
        if (loadBill) {
            bill = aBill
        }

        if (!FinancialDocument.isPLN(currencySymbol)) {
            currencyAmount = (aBill.currentPayCurrencyAmount ?: 0.toBigDecimal()).abs()
        }

        // Written after currencyAmount, so this absolute bill value replaces the amount that write
        // recomputed; for example, -120.50 becomes 120.50.
        amount = (aBill.currPayAmount ?: 0.toBigDecimal()).abs()
        prevAmount = Cloner.clone(amount)

        title = aBill.number
        documentId = aBill.documentId

        if (loadBill && aBill.documentId != null) {
            val documentId = aBill.documentId
            tradeDocument =
                Document.find(documentId ?: 0, DocumentContextType.FinancialDocument)
        }

        return this
    }
}
