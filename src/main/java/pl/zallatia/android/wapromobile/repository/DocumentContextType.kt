/*
 * Numbers the kinds of document context with fixed ints and maps an int back to its kind.
 */
package pl.zallatia.android.wapromobile.repository

enum class DocumentContextType(val value: Int) {
    NoContext(0),
    TradeDocument(1),
    WarehouseDocument(2),
    OrderDocument(3),
    BillDocument(4),
    FinancialDocument(5);

    companion object {
        @JvmStatic
        fun getDocumentContext(value: Int): DocumentContextType {
            var item: DocumentContextType = NoContext
            for (i in values()) {
                if (item != NoContext) {
                    break
                }
                if (i.value == value) {
                    item = i
                }
            }
            return item
        }
    }
}
