/*
 * Builds the concrete document object for a numeric document type. The type code is resolved
 * through DocumentType, and a when expression sends the flat argument list to one of three
 * business-logic constructors: orders and offers, warehouse documents, or trade documents. Each
 * branch forwards a different subset of the arguments, so a field a branch does not pass never
 * reaches that document class. Type codes outside the three groups produce null, and callers must
 * handle that.
 */
package pl.zallatia.android.wapromobile.entity.document

import java.math.BigDecimal
import java.util.Date

/**
 * Stateless; CreateDocument reads no fields, so a single instance can be shared or a new one made
 * per call.
 */
class DocumentFactory {
    /**
     * Every parameter is nullable and is forwarded unchanged; only type is used here, to choose
     * the class. Returns null when the type matches none of the listed DocumentType entries.
     */
    fun CreateDocument(documentId: Int?, type: Int?, subType: Int?, status: Int?, warehouseId: Int?, customerId: Int?,
                       payerId: Int?, userId: Int?, number: String?, issueDate: Date?, sellDate: Date?, issuePlace: String?,
                       createDate: Date?, completionDate: Date?, priceForm: Int?, autoReservation: Int?, priority: Int?,
                       paymentFormId: Int?, paymentTerm: Int?, paymentDate: Date?, sourceDocId: Int?, sourceDocNumber: String?,
                       sourceDocDate: Date?, discount: BigDecimal?, discountMode: Int?, discountWorthNet: BigDecimal?,
                       discountWorthGross: BigDecimal?, worthNet: BigDecimal?, worthGross: BigDecimal?, worthPayments: BigDecimal?,
                       paid: Int?, remarks: String?, techRemarks: String?, contactId: Int?, remoteDelFlag: Int?,
                       printCount: Int?, docStatusExtId: Int?, docStatusExtRemarks: String?, numberValue: Int?,
                       targetWarehouseId: Int?, prevDocumentId: Int?, version: Int?, currencySymbol: String?,
                       currencyWorthNet: BigDecimal?, currencyWorthGross: BigDecimal?, currencyConverter: BigDecimal?, childDocId: Int?,
                       childDocNumber: String?, deliveryAddressId: Int?, deliveryNumber: String?, shippingCompanyId: Int?,
                       attributeValueBinarySignatureCustomerId: Int?, attributeValueBinarySignatureUserId: Int?, creatorUserId: Int?,
                       deliveryFormId: Int?, documentDirection: String?, createRO: Boolean?): Document? {
        // A null type is looked up as 0, so a missing type takes the same branch that code 0 maps
        // to.
        val docType = DocumentType.getType(type ?: 0)
        return when (docType) {
            // The order branch is the only one that receives techRemarks, the currency fields
            // (symbol, net, gross, converter), childDocId/childDocNumber, deliveryNumber and
            // shippingCompanyId. It does not receive documentDirection or createRO.
            DocumentType.ZamowienieOdb,
            DocumentType.ZamowienieDost,
            DocumentType.Offer -> DocumentOrderBL(documentId, type, subType, status, warehouseId, customerId,
                    payerId, userId, number, issueDate, sellDate, issuePlace, createDate, completionDate, priceForm, autoReservation,
                    priority, paymentFormId, paymentTerm, paymentDate, sourceDocId, sourceDocNumber, sourceDocDate, discount,
                    discountMode, discountWorthNet, discountWorthGross, worthNet, worthGross, worthPayments, paid, remarks,
                    techRemarks, contactId, remoteDelFlag, printCount, docStatusExtId, docStatusExtRemarks, numberValue,
                    targetWarehouseId, prevDocumentId, version, currencySymbol, currencyWorthNet, currencyWorthGross,
                    currencyConverter, childDocId, childDocNumber, deliveryAddressId, deliveryNumber, shippingCompanyId,
                    attributeValueBinarySignatureCustomerId, attributeValueBinarySignatureUserId, creatorUserId, deliveryFormId)
            // Warehouse documents get the common fields plus documentDirection and createRO, but
            // no techRemarks, currency, child-document or shipping fields.
            DocumentType.PZ,
            DocumentType.PW,
            DocumentType.MP,
            DocumentType.Mw,
            DocumentType.Wz,
            DocumentType.REM,
            DocumentType.RO,
            DocumentType.Su,
            DocumentType.RW ->
                DocumentWarehouseBL(documentId, type, subType, status, warehouseId, customerId, payerId, userId, number, issueDate,
                        sellDate, issuePlace, createDate, completionDate, priceForm, autoReservation, priority, paymentFormId, paymentTerm,
                        paymentDate, sourceDocId, sourceDocNumber, sourceDocDate, discount, discountMode, discountWorthNet, discountWorthGross,
                        worthNet, worthGross, worthPayments, paid, remarks, contactId, remoteDelFlag, printCount, docStatusExtId,
                        docStatusExtRemarks, numberValue, targetWarehouseId, prevDocumentId, version, deliveryAddressId, attributeValueBinarySignatureCustomerId,
                        attributeValueBinarySignatureUserId, creatorUserId, deliveryFormId, documentDirection, createRO)
            // Trade documents (invoice and receipt types) get createRO but not documentDirection;
            // otherwise they take the same field set as warehouse documents.
            DocumentType.Faktura,
            DocumentType.Paragon ->
                DocumentTradeBL(documentId, type, subType, status, warehouseId, customerId, payerId, userId, number, issueDate, sellDate, issuePlace,
                        createDate, completionDate, priceForm, autoReservation, priority, paymentFormId, paymentTerm, paymentDate, sourceDocId,
                        sourceDocNumber, sourceDocDate, discount, discountMode, discountWorthNet, discountWorthGross, worthNet, worthGross,
                        worthPayments, paid, remarks, contactId, remoteDelFlag, printCount, docStatusExtId, docStatusExtRemarks, numberValue,
                        targetWarehouseId, prevDocumentId, version, deliveryAddressId, attributeValueBinarySignatureCustomerId, attributeValueBinarySignatureUserId,
                        creatorUserId, deliveryFormId, createRO)
            else -> null
        }
    }
}
