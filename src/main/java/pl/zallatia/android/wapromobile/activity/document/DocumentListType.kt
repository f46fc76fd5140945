package pl.zallatia.android.wapromobile.activity.document

/** The document list a screen shows, which decides the document types it offers. */
enum class DocumentListType {
    TradeList,
    WarehouseList,
    OrderList,
    FinanceList
}
