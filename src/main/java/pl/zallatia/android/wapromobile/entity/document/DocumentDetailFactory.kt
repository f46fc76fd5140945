/*
 * Picks the detail class that fits a document type. Invoices and receipts get trade details, the
 * warehouse types get warehouse details, and orders and offers get order details. Any other type
 * gives null. The two overloads take the same types and differ only in the constructor arguments
 * they pass on.
 */
package pl.zallatia.android.wapromobile.entity.document

class DocumentDetailFactory() {

    @Throws(Exception::class)
    fun createDocumentDetail(documentTypeId: Int?, productGuid: Int?, documentDetailId: Int?): DocumentDetail? {
        // A null type id is looked up as 0.
        val documentType = DocumentType.Companion.getType(documentTypeId ?: 0)
        when (documentType) {
            // The type lists here and in the overload below have to stay the same, or one overload
            // would return null where the other builds a detail.
            DocumentType.Faktura,
            DocumentType.Paragon ->
                return DocumentTradeDetail(productGuid, documentDetailId)

            DocumentType.Su,
            DocumentType.RW,
            DocumentType.PW,
            DocumentType.PZ,
            DocumentType.Wz,
            DocumentType.Mw,
            DocumentType.MP,
            DocumentType.RO,
            DocumentType.REM ->
                return DocumentWarehouseDetail(productGuid, documentDetailId)

            DocumentType.ZamowienieOdb,
            DocumentType.ZamowienieDost,
            DocumentType.Offer ->
                return DocumentOrderDetail(productGuid, documentDetailId)
            else ->
                return null
        }

    }

    /**
     * Builds the same class as the overload above, from a parameter object instead of a product
     * and detail id.
     */
    fun createDocumentDetail(documentTypeId: Int?, parameter: DocumentDetailParameter?): DocumentDetail? {
        val documentType = DocumentType.Companion.getType(documentTypeId ?: 0)
        when (documentType) {
            DocumentType.Faktura,
            DocumentType.Paragon ->
                return DocumentTradeDetail(parameter)

            DocumentType.Su,
            DocumentType.RW,
            DocumentType.PW,
            DocumentType.PZ,
            DocumentType.Wz,
            DocumentType.Mw,
            DocumentType.MP,
            DocumentType.RO,
            DocumentType.REM ->
                return DocumentWarehouseDetail(parameter)

            DocumentType.ZamowienieOdb,
            DocumentType.ZamowienieDost,
            DocumentType.Offer ->
                return DocumentOrderDetail(parameter)
            else ->
                return null
        }
    }
}
