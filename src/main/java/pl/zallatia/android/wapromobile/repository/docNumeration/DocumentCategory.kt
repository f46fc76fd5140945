/*
 * Lists the four document categories, each with an integer code.
 */
package pl.zallatia.android.wapromobile.repository.docNumeration

//Categories of documents
enum class DocumentCategory(val value: Int) {
    TradeDocument(1), WarehouseDocument(2), FinancialDocument(3), Order(4);
}
