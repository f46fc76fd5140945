package pl.zallatia.android.wapromobile.entity.document

import ZallaTia.Common.Entity.EntityIdentity
import ZallaTia.Common.Entity.EntityState
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Common.Exception.LibraryException
import java.math.BigDecimal
import java.util.Date
import pl.zallatia.android.wapromobile.Const
import pl.zallatia.android.wapromobile.entity.BasePersistanceEntityElement
import pl.zallatia.android.wapromobile.entity.customer.Customer
import pl.zallatia.android.wapromobile.entity.customer.CustomerBlockade
import pl.zallatia.android.wapromobile.entity.product.ProductAssignment
import pl.zallatia.android.wapromobile.entity.product.ProductTypeType
import pl.zallatia.android.wapromobile.entity.product.ProductWarehouse
import pl.zallatia.android.wapromobile.repository.DocumentContextType
import pl.zallatia.android.wapromobile.repository.document.DocumentRepository
import pl.zallatia.android.wapromobile.repository.product.ProductRepository
import pl.zallatia.android.wapromobile.utils.Cloner

@Suppress("UNCHECKED_CAST")
abstract class Document : BasePersistanceEntityElement, Cloneable, Comparable<Document> {

    private var _fullIssueDate: Date? = null
    private var _runBehavior: Boolean = false
    private var _sourceDocument: Document? = null
    private var _documentNumbers: MutableMap<String, Int> = HashMap()
    private var _sourceDocumentNumbers: MutableMap<String, Int> = HashMap()
    private var _documentDetails: MutableList<DocumentDetail> = ArrayList()
    private var _warehouseDocuments: MutableList<Document> = ArrayList()
    private var _documentId: Int? = null
    private var _type: Int? = null
    private var _customerId: Int? = null
    private var _payerId: Int? = null
    private var _number: String? = null
    private var _issueDate: Date? = null
    private var _createDate: Date? = null
    private var _priceForm: Int? = null
    private var _sourceDocId: Int? = null
    private var _sourceDocNumber: String? = null
    private var _sourceDocDate: Date? = null
    private var _discount: BigDecimal? = null
    private var _customer: Customer? = null

    @Throws(Exception::class)
    private fun hasPackagingsInSameWarehouse(): Boolean {
        return ProductRepository(null).hasPackagingsInSameWarehouse(_documentDetails)
    }


    @Throws(Exception::class)
    protected open fun addRODetails(document: Document, includeExistingDetails: Boolean) {
        if (document.documentDetailsList.isNotEmpty()) {
            val assignedPackagings = getAssignedPackagings(document)
            if (assignedPackagings.isNotEmpty()) {
                val assignmentsFromOtherWhs = getAssignmentsFromDifferentWarehouses(assignedPackagings, document)

                // Sums packaging counts per packaging id across all qualifying details. For
                // example, two details of one product with quantities 3 and 2, and an assignment
                // amount of 4, give 12 + 8 = 20.
                val quantityByPackagingId = hashMapOf<Int, BigDecimal>()
                for (assignmentItem in assignedPackagings) {
                    for (detail in document.documentDetailsList) {
                        if (!isDetailForRO(detail, includeExistingDetails)) continue
                        if (assignmentItem.productId == detail.productUniqueId) {
                            // A null quantity or assignment amount counts as zero. An assignment
                            // with a null assigned id is dropped.
                            var detailQantity = detail.quantity ?: BigDecimal.ZERO

                            val currentAmountAssignment = assignmentItem.amountAssignment ?: BigDecimal.ZERO
                            val result = detailQantity.multiply(currentAmountAssignment)
                            val id = assignmentItem.productAssignedId?.toInt()
                            if (id != null) {
                                quantityByPackagingId.merge(id, result) { a, b -> a.add(b) }
                            }
                        }
                    }
                }

                if (quantityByPackagingId.isNotEmpty()) {
                    val assignedPackagings = getAssignedPackagings(quantityByPackagingId)
                    docType_docWh = -1
                    addAllDetails(assignedPackagings)
                    // Direction is recalculated only after the new details are in place.
                    if (this is DocumentWarehouseBL) {
                        (this as DocumentWarehouseBL).calculateDocumentDirection()
                    }
                }

                if(assignmentsFromOtherWhs.isNotEmpty()) {
                    // Packagings assigned in other warehouses get separate RO documents, one per warehouse.
                    manageAssignedPackagingsFromDifferentWarehouse(assignmentsFromOtherWhs, document, includeExistingDetails)
                }
            }
        }
    }

    /**
     * Builds one RO detail per packaging id, with quantity, packagingOut and userQuantity all set
     * to the summed amount and dated with this document's issue date.
     */
    @Throws(Exception::class)
    internal fun getAssignedPackagings(quantityByPackagingId: HashMap<Int, BigDecimal>): ArrayList<DocumentDetail> {
        val assignedPackagings = ArrayList<DocumentDetail>()
        for ((key, value) in quantityByPackagingId) {
            val documentDetail = DocumentDetail(key, null)
            documentDetail.initialize(this, issueDate, false)

            documentDetail.packagingOut = value
            documentDetail.quantity = value
            documentDetail.documentType = DocumentType.RO.value
            documentDetail.userQuantity = value
            assignedPackagings.add(documentDetail)
        }
        return assignedPackagings
    }

    /**
     * RO
     *
     * Dla każdego magazynu, w którym znajdują się przypisane opakowania, tworzy osobny dokument RO
     * i dodaje do niego pozycje tych opakowań.
     *
     */
    @Throws(Exception::class)
    private fun manageAssignedPackagingsFromDifferentWarehouse(
        assignments: ArrayList<ProductAssignment>,
        document: Document, includeExistingDetails: Boolean
    ) {
        // A failed warehouse lookup is reported and the assignment is skipped, so it produces no
        // RO document.
        val whsId = ArrayList<Int?>()
        for (assignItem in assignments) {
            var productWhsId: Int? = null
            try {
                productWhsId = ProductWarehouse.find(assignItem.productAssignedId)?.warehouseId
            }catch(ex: Exception) {
                ExceptionHandler.handleException(ex)
            }
            if(productWhsId != null) {
                whsId.add(productWhsId)
            }
        }
        // Distinct ids give exactly one RO document per warehouse.
        val distinctWhsId = whsId.distinct()

        for (warehouseId in distinctWhsId) {
            // A missing issue date aborts with an exception before any document is created.
            val newDocument = DocumentWarehouseBL(_issueDate?:throw LibraryException("Nie udało się utworzyć dokumentu magazynowego."))
            if (!newDocument.createNewDocument(
                    DocumentType.RO.value, _customerId, false, null, null, null)){
                    throw LibraryException("Nie udało się utworzyć dokumentu magazynowego.")
            }

            initAndAddWarehouseDocument(newDocument, warehouseId, true, document)
            val quantityByPackagingId = hashMapOf<Int, BigDecimal>()
            for (assignmentItem in assignments) {
                // This lookup is not wrapped in try, so an exception here propagates. An
                // assignment with a null warehouse never equals the current id and is skipped.
                val productWhsId = ProductWarehouse.find(assignmentItem.productAssignedId)?.warehouseId
                if(productWhsId != warehouseId)continue
                for (detail in document.documentDetailsList) {
                    if (!isDetailForRO(detail, includeExistingDetails)) continue
                    if (detail.productUniqueId == assignmentItem.productId) {
                        var detailQantity = detail.quantity ?: BigDecimal.ZERO

                        val currentAmountAssignment = assignmentItem.amountAssignment ?: BigDecimal.ZERO
                        val result = detailQantity.multiply(currentAmountAssignment)
                        val id = assignmentItem.productAssignedId?.toInt()
                        if (id != null) {
                            quantityByPackagingId.merge(id, result) { a, b -> a.add(b) }
                        }
                    }
                }
            }
            // The RO document is already registered at this point, so it stays in the list even
            // when nothing is added to it.
            if (quantityByPackagingId.isNotEmpty()) {
                val packagings = getAssignedPackagings(quantityByPackagingId)
                newDocument.addAllDetails(packagings)
                newDocument.calculateDocumentDirection()
            }
        }

    }


    /**
     * Przeniesienie zmian pozycji do dokumentów magazynowych WZ lub Su
     * oraz uzupełnienie ich danych o dokument źródłowy
     *
     */
    @Throws(Exception::class)
    internal fun manageWarehouseDocuments() {
        for (detail in _documentDetails) {
            val productType = detail.productType
            val warehouseId = detail.warehouseId
            // A New detail with zero quantity is skipped. A New detail with a null quantity throws
            // here.
            if ((detail.state == EntityState.New
                            && detail.quantity!!.compareTo(BigDecimal.ZERO) != 0)
                    || detail.state == EntityState.Changed
                    || detail.state == EntityState.Deleted) {
                var addNewDetailToDocument = false
                // If no WZ/Su document exists for this warehouse and type, one is created here
                // even for a Changed or Deleted detail. A document created this way that stays
                // empty is marked Deleted in the final loop.
                for (warehouseDocument in getWarehouseDocumentsList(warehouseId, productType)) {
                    if (addNewDetailToDocument) {
                        break
                    }
                    // A New detail is added only to the first matching warehouse document.
                    if (detail.state == EntityState.New) {
                        addNewDetailToDocument = true
                        warehouseDocument.addDetail(detail)
                        continue
                    }
                    for (whdd in warehouseDocument.documentDetailsList!!) {
                        // A detail matches a warehouse line only for the same product and when
                        // both detail ids are null, or both are set and equal, so an unsaved
                        // detail never pairs with a saved line.
                        if (whdd.productUniqueId == detail.productUniqueId
                            && (detail.documentDetailId == null
                                    && whdd.documentDetailId == null
                                    || detail.documentDetailId != null
                                    && whdd.documentDetailId != null
                                    && whdd.documentDetailId == detail.documentDetailId)) {
                            when (detail.state) {
                                EntityState.Changed -> {
                                    whdd.copyValues(detail)
                                    whdd.warehouseDocumentId = warehouseDocument.documentId
                                    // A change down to zero quantity deletes the warehouse line
                                    // instead of keeping a zero line.
                                    if ((detail.quantity ?: BigDecimal.ZERO).compareTo(BigDecimal.ZERO) == 0) {
                                        whdd.state = EntityState.Deleted
                                    } else {
                                        whdd.state = EntityState.Changed
                                    }
                                    addNewDetailToDocument = true
                                }
                                EntityState.Deleted -> {
                                    whdd.state = EntityState.Deleted
                                    addNewDetailToDocument = true
                                }
                                else -> {
                                }
                            }
                            // Only the first matching line in each warehouse document is updated.
                            break
                        }
                    }
                }
            }
        }
        // This runs after the per-detail pass and overwrites the source fields of every warehouse
        // document, RO ones included, with this document's id, number and issue date. Documents
        // left without details are marked Deleted rather than removed from the list.
        for (warehouseDocument in _warehouseDocuments) {
            warehouseDocument.setIsCreateVisit(false)
            warehouseDocument.sourceDocId = _documentId
            warehouseDocument.sourceDocNumber = _number
            warehouseDocument.sourceDocDate = Cloner.clone(_issueDate)
            warehouseDocument.discount = _discount
            if (!warehouseDocument.hasDetails()) {
                warehouseDocument.state = EntityState.Deleted
            }
        }
    }

    @Throws(Exception::class)
    private fun getWarehouseDocumentsList(warehouseId: Int?, productType: Int?): List<Document> {
        val warehouseDocuments = ArrayList<Document>()
        val wzDocumentType = DocumentType.Wz.value
        // Services go to Su and everything else goes to Wz. A null product type is looked up as 0.
        val currentWarehouseDocumentType = if (ProductTypeType.getProductType(productType ?: 0) == ProductTypeType.Service) {
            DocumentType.Su.value
        } else {
            wzDocumentType
        }
        for (warehouseDocument in _warehouseDocuments) {
            if (warehouseDocument.warehouseId == warehouseId && warehouseDocument.type == currentWarehouseDocumentType) {
                warehouseDocuments.add(warehouseDocument)
            }
        }
        if (warehouseDocuments.size == 0) {
            val newDocument = DocumentWarehouseBL(_issueDate?:throw LibraryException("Nie udało się utworzyć dokumentu magazynowego."))

            if(!newDocument.createNewDocument(
                currentWarehouseDocumentType, _customerId, false, null, null, null)){
                throw LibraryException("Nie udało się utworzyć dokumentu magazynowego.")
            }

            initAndAddWarehouseDocument(newDocument, warehouseId, true, null)
            warehouseDocuments.add( newDocument)
        }
        return warehouseDocuments
    }

    @Throws(Exception::class)
    fun initAndAddWarehouseDocument(warehouseDocument: Document,
                                    warehouseId: Int?,
                                    setSourceDoc: Boolean,
                                    sourceDoc: Document?) {
        // Documents that are not DocumentWarehouseBL are ignored without error.
        if (warehouseDocument !is DocumentWarehouseBL) {
            return
        }
        // For an RO with a source document, numbers are tracked in the source's map and pushed
        // back to the source. Otherwise they are tracked in this document's own map. The key is
        // the warehouse document number and the value is the warehouse id. Both must be non-null,
        // and a repeated number overwrites its entry.
        warehouseDocument.setWarehouseId(warehouseId,
                if (_type == DocumentType.RO.value && _sourceDocument != null) {
                    _sourceDocumentNumbers
                } else {
                    _documentNumbers
                }
        )
        if (_type == DocumentType.RO.value && _sourceDocument != null) {
            _sourceDocumentNumbers[warehouseDocument.number!!] = warehouseId!!
            _sourceDocument!!.setDocumentNumbers(_sourceDocumentNumbers)
        } else {
            _documentNumbers[warehouseDocument.number!!] = warehouseId!!
        }
        warehouseDocument.customerId = _customerId
        warehouseDocument.payerId = _payerId
        warehouseDocument.issueDate = Cloner.clone(_issueDate)
        warehouseDocument.fullIssueDate = Cloner.clone(_fullIssueDate)
        warehouseDocument.createDate = Cloner.clone(_createDate)
        warehouseDocument.priceForm = _priceForm
        if (setSourceDoc) {
            if (_type == DocumentType.RO.value && _sourceDocument != null) {
                warehouseDocument.sourceDocId = _sourceDocId
                warehouseDocument.sourceDocNumber = _sourceDocNumber
                warehouseDocument.sourceDocDate = _sourceDocDate
                warehouseDocument.sourceDocument = _sourceDocument
            } else {
                // An invoice or receipt that spawns an RO links it to the given source document
                // instead of to itself. This branch adds the document and returns early.
                if (((_type == DocumentType.Faktura.value
                                || _type == DocumentType.Paragon.value)
                                && warehouseDocument.type == DocumentType.RO.value
                        ) && sourceDoc != null) {

                    warehouseDocument.sourceDocId = sourceDoc.documentId
                    warehouseDocument.sourceDocNumber = sourceDoc.number
                    warehouseDocument.sourceDocDate = sourceDoc.issueDate
                    warehouseDocument.sourceDocument = sourceDoc
                    warehouseDocument.discount = _discount
                    _warehouseDocuments.add(warehouseDocument)
                    return
                }
                warehouseDocument.sourceDocId = _documentId
                warehouseDocument.sourceDocNumber = _number
                warehouseDocument.sourceDocDate = Cloner.clone(_issueDate)
                warehouseDocument.sourceDocument = this
            }
        }
        warehouseDocument.discount = _discount

        _warehouseDocuments.add(warehouseDocument)
    }

    /**
     * Same as initAndAddWarehouseDocument with no explicit source document, so source fields come
     * from this document or its own source.
     */
    @Throws(Exception::class)
    fun initAndAddWarehouseDocument2(warehouseDocument: Document,
                                     warehouseId: Int?,
                                     setSourceDoc: Boolean) {
        if (warehouseDocument !is DocumentWarehouseBL) {
            return
        }
        initAndAddWarehouseDocument(warehouseDocument, warehouseId, setSourceDoc, null)
    }



    @Throws(Exception::class)
    open fun validateDocHeader(): Boolean {
        // Either net or gross above Const.KMaxWorth rejects the header. Both values and the number
        // must be non-null, or this throws.
        if (worthNet!!.compareTo(Const.KMaxWorth) > 0
                || worthGross!!.compareTo(Const.KMaxWorth) > 0) {
            message = "Dokument nie może być zapisany, ponieważ jego wartość przekracza maksymalny limit."
            return false
        }
        if (number!!.isEmpty()) {
            message = "Proszę podać numer dokumentu."
            return false
        }
        return true
    }



    var isRunBehavior: Boolean
        get() = this._runBehavior
        set(value) {
            this._runBehavior = value
        }

    /**
     * Returns true when there is no customer, no payer id, or no payer found. Returns false if the
     * payer has a warehouse lock or a sale lock equal to BlockAlways. The text is appended, so the
     * buffer is never cleared.
     */
    @Throws(Exception::class)
    fun checkPayerBlockade(message: StringBuffer): Boolean {
        var customerBlockadeTemp = true
        _customer?.let {
            _customer!!.payerId?.let { payerId ->
                Customer.find(payerId)?.let { payer ->
                    val hasWarehouseBlockade = payer.warehouseLock ?: false
                    // A null sale lock is read as 0.
                    val hasSaleBlockade = CustomerBlockade.getCustomerBlockade(payer.saleLock ?: 0) == CustomerBlockade.BlockAlways
                    customerBlockadeTemp = !(hasWarehouseBlockade || hasSaleBlockade)
                    if (hasWarehouseBlockade && hasSaleBlockade) {
                        message.append("Na płatniku kontrahenta założona jest blokada na obrót magazynowy oraz blokada sprzedaży.")
                    } else if (hasWarehouseBlockade) {
                        message.append("Na płatniku kontrahenta założona jest blokada na obrót magazynowy.")
                    } else if (hasSaleBlockade) {
                        message.append("Na płatniku kontrahenta założona jest blokada sprzedaży.")
                    }
                }
            }
        }
        return customerBlockadeTemp
    }

    companion object {
        @JvmStatic
        @Throws(Exception::class)
        fun find(documentId: Int): Document? {
            // Looks up without a document context.
            return find(documentId, DocumentContextType.NoContext)
        }
        @JvmStatic
        @Throws(Exception::class)
        fun findBySourceDocNumber(number: String): Document? {
            return DocumentRepository(null).findBySourceDocNumber(number) as Document?
        }
        @JvmStatic
        @Throws(Exception::class)
        fun find(documentId: Int, documentContext: DocumentContextType): Document? {
            return DocumentRepository(null).find(EntityIdentity("DocumentId", documentId), documentContext) as Document?
        }
    }
}
