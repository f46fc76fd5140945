package pl.zallatia.android.wapromobile.entity.document

/**
 * Line of a trade document (invoice, receipt).
 */
class DocumentTradeDetail : DocumentDetail {
    constructor() : super()
    constructor(productUniqueId: Int?, documentDetailId: Int?) : super(productUniqueId, documentDetailId)
    constructor(parameter: DocumentDetailParameter?) : super(parameter)
}
