/*
 * Holds one document line with its product, position, location and unit. Assigning
 * `documentDetail` also refreshes `isDuplicate` from it.
 */
package pl.zallatia.android.opt.domain.model

import pl.zallatia.android.wapromobile.entity.document.DocumentDetail
import pl.zallatia.android.wapromobile.entity.location.Location

class DocumentDetailModel {
    companion object {
        @JvmField
        val EMPTY = DocumentDetailModel()
    }

    var product: Product? = null
    var index: Int = 0
    var documentDetail: DocumentDetail? = null
        set(value) {
            field = value
            isDuplicate = value?.isDuplicate ?: false
        }
    var isDuplicate: Boolean = false
        private set
    var location: Location? = null
    var unitId: Int? = null

    fun hasDocumentDetail():Boolean{
        // This is false when no detail is set or when the detail matches EMPTY.
        return !(documentDetail?.sameAs(DocumentDetail.EMPTY) ?: true)
    }
}
