/*
 * Adds nothing to DocumentDetail: each of its three constructors hands its arguments straight to
 * the matching superclass constructor.
 */
package pl.zallatia.android.wapromobile.entity.document

/**
 * Line of a warehouse document.
 */
class DocumentWarehouseDetail : DocumentDetail {
    constructor() : super()
    constructor(productUniqueId: Int?, documentDetailId: Int?) : super(productUniqueId, documentDetailId)
    constructor(parameter: DocumentDetailParameter?) : super(parameter)
}
