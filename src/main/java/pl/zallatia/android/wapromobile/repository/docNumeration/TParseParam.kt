/*
 * Holds the immutable inputs for building one document number: next free number, date, optional
 * customer, document category, resource id and optional offer document number, all fixed at
 * construction.
 */
package pl.zallatia.android.wapromobile.repository.docNumeration

import java.util.Date

import pl.zallatia.android.wapromobile.entity.customer.Customer

//Numeration template parser context
internal class TParseParam(aCustomer: Customer?, aNextNr: Int, aDate: Date, aCategory: DocumentCategory, aResourceId: Int, aOfferDocumentNumber: Int?) {

    @JvmField val nextFreeNumber: Int = aNextNr
    @JvmField val iDate: Date = aDate
    @JvmField val customer: Customer? = aCustomer
    @JvmField val iDocCategory: DocumentCategory = aCategory
    @JvmField val resourceId: Int = aResourceId
    @JvmField val offerDocumentNumber: Int? = aOfferDocumentNumber

}
