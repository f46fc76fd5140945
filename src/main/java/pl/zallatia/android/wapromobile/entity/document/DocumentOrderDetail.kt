/*
 * Adds nothing of its own; each of the three constructors hands its arguments unchanged to the
 * matching DocumentDetail constructor.
 */
package pl.zallatia.android.wapromobile.entity.document

/**
 * Line of an order or offer.
 */
class DocumentOrderDetail : DocumentDetail {
    constructor() : super()
    constructor(productUniqueId: Int?, documentDetailId: Int?) : super(productUniqueId, documentDetailId)
    constructor(parameter: DocumentDetailParameter?) : super(parameter)
}
