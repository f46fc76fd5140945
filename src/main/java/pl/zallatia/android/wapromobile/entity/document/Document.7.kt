package pl.zallatia.android.wapromobile.entity.document

import ZallaTia.Common.Entity.EntityIdentity
import ZallaTia.Common.Entity.EntityState
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Common.Exception.LibraryException
import ZallaTia.Common.Logger
import android.content.Context
import android.widget.Toast
import java.math.BigDecimal
import java.util.Date
import java.util.HashMap
import java.util.HashSet
import java.util.Objects
import kotlin.jvm.JvmStatic
import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.ApplicationVariant
import pl.zallatia.android.wapromobile.Variant
import pl.zallatia.android.wapromobile.cacheddictionary.ParameterManager
import pl.zallatia.android.wapromobile.entity.BasePersistanceEntityElement
import pl.zallatia.android.wapromobile.entity.customer.Customer
import pl.zallatia.android.wapromobile.entity.parameter.ParameterType
import pl.zallatia.android.wapromobile.entity.product.ProductAssignment
import pl.zallatia.android.wapromobile.entity.product.ProductWarehouse
import pl.zallatia.android.wapromobile.entity.route.RouteDetail
import pl.zallatia.android.wapromobile.repository.DocumentContextType
import pl.zallatia.android.wapromobile.repository.document.DocumentRepository
import pl.zallatia.android.wapromobile.repository.product.ProductRepository

/**
 * Base for all documents: saving, visit handling, copying order positions, and creating or
 * updating the RO documents tied to warehouse documents.
 */
@Suppress("KotlinConstantConditions", "DEPRECATION")
abstract class Document : BasePersistanceEntityElement(), Cloneable, Comparable<Document> {

    var _createDate: Date? = null

    var _issueDate: Date? = null

    var _customerId: Int? = null
    var _customer: Customer? = null

    var _type: Int? = null

    private var _routeDetail: RouteDetail? = null

    private var _routeKindId: Int? = null

    var _createVisit = false

    var _createRO: Boolean? = null

    private var _warehouseDocuments: MutableList<Document> = ArrayList<Document>()

    /**
     * Always returns true. A failure in any step is logged and shown as a toast instead of being
     * rethrown, and operacja names the step that was running.
     */
    @Throws(Exception::class)
    open fun saveDocument(): Boolean {
        var operacja = "Zapis domyśnej formy płatnośi"
        try {
            if (fullIssueDate == null)
                fullIssueDate = Date()

            saveDefaultPriceForm()

            // Visit and status handling runs only outside MobileStorekeeper and only for non-REM
            // documents. Otherwise the status changes only for documents received for edit.
            if (Variant.getVariant() !== ApplicationVariant.MobileStorekeeper
                && (_type == null || _type != DocumentType.REM.value)
            ) {
                // A visit is managed only when the customer has a non-null, non-zero id.
                if (_customer != null && _customer!!.customerId != null && _customer!!.customerId != 0) {
                    operacja = "Zarządzanie wizytą"
                    manageVisit()
                }

                // A null status maps to -1, so it is reset to KNew like any other status. Only
                // KPostponed keeps its value.
                if (isDocumentForVerify() && DocumentStatus.getType(
                        status ?: -1
                    ) != DocumentStatus.KPostponed
                ) {
                    operacja = "Ustawienie statusu dokumentu"
                    status = DocumentStatus.KNew.value
                }
            } else {
                // MobileStorekeeper marks the document verified and stamps the verification date.
                // Other variants reach this point only for REM documents, which go back to KNew.
                if (DocumentStatus.getType(status ?: -1) === DocumentStatus.KReceivedForEdit) {
                    if (Variant.getVariant() === ApplicationVariant.MobileStorekeeper) {
                        operacja = "Ustawienie numeru dokumentu"
                        status = DocumentStatus.KRVerified.value
                        setVerificationDate(Date())
                    } else {
                        operacja = "Ustawienie statusu nowego dokumentu"
                        status = DocumentStatus.KNew.value
                    }
                }
            }
            Thread.sleep(100)
        } catch (ex: java.lang.Exception) {
            val msg = "Błąd w trakcie zapisu dokumentu ($operacja+)" + ex.message
            Logger.logMessage(Logger.LogType.Error, "Document/saveDocument $msg")
            Toast.makeText(
                Application.getInstance().application.applicationContext,
                msg,
                Toast.LENGTH_LONG
            ).show()
        }

        return true
    }

    /**
     * Acts only for new entities with _createVisit set. Without a route detail, both the create
     * date and the customer are needed, or nothing happens. Errors are reported, never rethrown.
     */
    private fun manageVisit() {
        try {
            if (_createVisit && state === EntityState.New) {
                if (_routeDetail == null) {
                    if (_createDate == null || _customer == null) {
                        return
                    } else {
                        _routeDetail = RouteDetail.getVisit(_createDate!!, _customer!!, true)
                    }
                } else {
                    if (_routeDetail!!.hourBeg == null) {
                        // A copy is stored, so later changes to _createDate do not move hourBeg.
                        _routeDetail!!.hourBeg = _createDate!!.clone() as Date
                    }
                }
                // Applied on both paths, so routeKindId always takes the document's value, null
                // included.
                _routeDetail!!.routeKindId = _routeKindId
            }
        } catch (ex: java.lang.Exception) {
            val msg = "Błąd w trakcie zakładania wizyty " + ex.message
            Logger.logMessage(Logger.LogType.Error, "Document/manageVisit $msg")
            Toast.makeText(
                Application.getInstance().application.applicationContext,
                msg,
                Toast.LENGTH_LONG
            ).show()
        }
    }

    @Throws(Exception::class)
    fun connectOrderDocuments(documentsList: List<Document>, context: Context?) {
        // Order documents never copy positions from other documents.
        if (this !is DocumentOrderBL) {

            var skippedPositionsCount = 0

            for (doc in documentsList) {
                val docList: MutableList<Document> = ArrayList()
                docList.add(doc)
                this.addAllOrderDocuments(docList)

                for (col in doc.documentDetailsList) {
                    // The clone becomes the new position. The source position stays unchanged,
                    // apart from realised.
                    val detail = col.clone() as DocumentDetail

                    if (col.paidWithPoints) {
                        // Loyalty redemption info is recorded before the zero-quantity check.
                        detail.setSourceLoyaltyRedemptionInfo(doc.documentId, col.documentDetailId)
                    }
                    // The source position is marked fully realised even when its copy is skipped
                    // below.
                    col.realised = col.quantity

                    // Pozycje z zerową ilością są pomijane
                    if (detail.quantity.compareTo(BigDecimal.valueOf(0)) == 0) {
                        skippedPositionsCount++
                        continue
                    }

                    // A New state with no id makes the copy insert a new row instead of updating
                    // the source one.
                    detail.state = EntityState.New
                    detail.documentDetailId = null

                    if (this is DocumentWarehouseBL) {
                        // The source trade document becomes the order link. Warehouse documents
                        // also drop the warehouse document link.
                        detail.orderDocumentId = detail.tradeDocumentId
                        detail.tradeDocumentId = null
                        detail.warehouseDocumentId = null
                    } else {
                        detail.orderDocumentId = detail.tradeDocumentId
                        detail.tradeDocumentId = null
                    }
                    addDetail(detail)
                }
            }

            // Without a context, skipped positions are counted but not reported.
            if (context != null && skippedPositionsCount > 0) {
                Toast.makeText(context, "Pominięte pozycje: $skippedPositionsCount", Toast.LENGTH_LONG)
                    .show()
            }
        }
    }

    private fun getAssignedPackagings(document: Document): ArrayList<ProductAssignment> {
        val productRepository = ProductRepository(null)
        var assignedPackagingsList = ArrayList<ProductAssignment>()
        for (detail in document.documentDetailsList) {
            // The repository adds to the list it receives, so results for all positions build up
            // in one list.
            assignedPackagingsList = productRepository.getAssignedPackagings(
                detail.productUniqueId,
                assignedPackagingsList
            )
        }
        return assignedPackagingsList
    }

    private fun getAssignmentsFromDifferentWarehouses(
        assignedPackagings: ArrayList<ProductAssignment>,
        document: Document
    ): ArrayList<ProductAssignment> {
        if (!assignedPackagings.isEmpty()) {
            var assignmentsFromDifferentWarehouse = ArrayList<ProductAssignment>()
            // Przypisania z innego magazynu są przenoszone do osobnej listy
            assignedPackagings.removeIf { assignment ->
                try {
                    val warehouse = ProductWarehouse.find(assignment.productAssignedId)
                    val warehouseIsTheSame = Objects.equals(warehouse?.warehouseId, document.warehouseId)
                    if (!warehouseIsTheSame) {
                        assignmentsFromDifferentWarehouse.add(assignment)
                    }
                    !warehouseIsTheSame
                } catch (e: Exception) {
                    ExceptionHandler.handleException(e);
                    false
                }
            }
            return assignmentsFromDifferentWarehouse;
        }
        return ArrayList()
    }

    private fun createROForOtherWarehouses(document: Document, includeExistingDetails: Boolean) {
        if (document.documentDetailsList == null || document.documentDetailsList.isEmpty()) {
            return
        }

        val assignedPackagings = getAssignedPackagings(document)

        if (assignedPackagings.isEmpty()) {
            return
        }

        var assignmentsFromDifferentWarehouse = getAssignmentsFromDifferentWarehouses(assignedPackagings, document)

        if (!assignmentsFromDifferentWarehouse.isEmpty()) {
            manageAssignedPackagingsFromDifferentWarehouse(assignmentsFromDifferentWarehouse, document, includeExistingDetails)
        }
    }

    @Throws(Exception::class)
    protected fun manageRODocuments(): Int {
        var result = 0;
        // Goes over a copy because updating an RO adds to _warehouseDocuments. The results are
        // OR-ed: 1 means an RO was created, 2 means existing ones were updated, and 3 means both
        // happened across documents.
        for (warehouseDocument in ArrayList(_warehouseDocuments)) {
            val singleResut = manageSingleRODocument(warehouseDocument)
            result = result or singleResut
        }
        return result
    }

    @Throws(Exception::class)
    protected fun manageSingleRODocument(warehouseDocument: Document): Int {
        // 1. Jeśli istnieje już RO → aktualizuj dla wszystkich magazynów
        //    (zarówno z tego samego jak i z różnych)
        val wzHasRO = hasExistingRODocument(warehouseDocument);
        if (wzHasRO) {
            return if (updateExistingRODocumentsForWZ(warehouseDocument)) {
                2;
            } else {
                0;
            }
        }

        // 2. Jeśli nie ma RO → logika tworzenia
        var result = 0;
        // Only the first qualifying position matters. Every path ends the loop after it, and the
        // stocktaking variants leave with 0.
        for (detail in warehouseDocument.documentDetailsList) {
            if (!isDetailForRO(detail, true)) {
                continue
            }

            if (Variant.getVariant() === ApplicationVariant.MobileStocktakingBest
                || Variant.getVariant() === ApplicationVariant.MobileStocktakingSoftlab
            ) {
                break;
            }

            // An explicit _createRO of true wins. Otherwise SettlementOfPackagings must be 1, and
            // the default of 2 means no RO.
            val manageRO = if (_createRO != null && _createRO!!) {
                true;
            } else if (
                ParameterManager.getInteger(ParameterType.SettlementOfPackagings, 2) == 1
            ) {
                true
            } else {
                false
            }

            if (manageRO) {
                val productRepository: ProductRepository = ProductRepository(null);
                val belongToDocument = productRepository.verifyDocumentAssignedPackagings(warehouseDocument);
                if (belongToDocument) {

                    // 3. Nowe RO → rozróżnij magazyny
                    if (warehouseDocument.hasPackagingsInSameWarehouse()) {
                        // ===== MAGAZYN ZGODNY: całe RO =====
                        val documentPW = DocumentWarehouseBL(_issueDate ?: return 0);
                        val creationSuccess = documentPW.createNewDocument(
                            DocumentType.RO.value,
                            _customerId,
                            false,
                            null,
                            null,
                            null
                        );
                        if (!creationSuccess) {
                            throw LibraryException("Nie udało się utworzyć dokumentu magazynowego.");
                        }

                        initAndAddWarehouseDocument(documentPW, warehouseDocument.warehouseId, true, warehouseDocument);
                        documentPW.addRODetails(warehouseDocument, true);
                    } else {
                        // ===== RÓŻNE MAGAZYNY → grupuj per magazyn =====
                        createROForOtherWarehouses(warehouseDocument, true);
                    }
                    result = 1
                }
            }

            if (result != 0) {
                // Only RO documents still in the New state are persisted here.
                for (warehouseDocument in ArrayList(this._warehouseDocuments)) {
                    if (warehouseDocument.type != null && warehouseDocument.type == DocumentType.RO.value && warehouseDocument.state === EntityState.New) {
                        warehouseDocument.persist()
                    }
                }
            }
            break
        }
        return result
    }

    /**
     * Aktualizuje istniejące dokumenty RO lub tworzy nowe, jeśli nie istnieją,
     * na podstawie dokumentu WZ.
     * Przepakowane produkty nie występujące w dokumentach RO zostają dodane do istniejących dokumentów RO.
     * Przepakowane produkty z innych magazynów, dla których nie ma dokumentu RO, tworzą nowe dokumenty RO.
     */
    private fun updateExistingRODocumentsForWZ(wzDocument: Document?): Boolean {

        if (wzDocument == null || wzDocument.documentId == null) {
            return false;
        }

        // Pobierz opakowania przypisane do produktów w dokumencie WZ
        val assignedPackagings = getAssignedPackagings(wzDocument);

        if (assignedPackagings.isEmpty()) {
            return false;
        }

        // After this call assignedPackagings holds only same-warehouse assignments, so the
        // quantities below cover only the WZ's own warehouse.
        val assignmentsFromDifferentWarehouse = getAssignmentsFromDifferentWarehouses(assignedPackagings, wzDocument);
        val documentRepository = DocumentRepository(null);

        // 1. Purpose: Find existing RO documents for the warehouse
        val targetWarehouseId = wzDocument.warehouseId ?: return false
        val targetCustomerId = _customerId ?: return false
        val documentId = wzDocument.documentId ?: return false
        val roDocumentIds = documentRepository.getRODocumentIdsForWarehouse(
            targetWarehouseId,
            targetCustomerId,
            documentId
        )

        // Without an RO for the WZ's warehouse and without assignments from other warehouses,
        // there is nothing to update.
        if (roDocumentIds.isEmpty() && assignmentsFromDifferentWarehouse.isEmpty()) {
            return false
        }

        // 1. Obliczenie sumaryczne, ile ilości ma być dla każdego opakowania
        val newQuantities = computePackagingQuantities(assignedPackagings, wzDocument);
        var documentUpdated = false

        // 2. Aktualizacja istniejących dokumentów RO
        for (roDocId in roDocumentIds) {
            // RO ids that no longer resolve to a document are skipped.
            val roDocument: Document = find(roDocId.toInt(), DocumentContextType.WarehouseDocument) ?: continue;
            updateSingleRODetails(roDocument, newQuantities);
            documentUpdated = true;
        }

        if (!assignmentsFromDifferentWarehouse.isEmpty()) {
            // The other-warehouse update is called first so it runs even when documentUpdated is
            // already true.
            return updateDifferentWarehouseROs(wzDocument, assignmentsFromDifferentWarehouse, documentRepository) ||
                    documentUpdated;
        } else {
            return documentUpdated;
        }
    }

    /**
     * Update the details of a single RO document based on the new quantities.
     * Dodaje przepakowane produkty, które nie są w oryginalnym RO, oraz aktualizuje istniejące.
     */
    private fun updateSingleRODetails(roDocument: Document, newQuantities: HashMap<Int, BigDecimal>) {
        // newQuantities is keyed by the packaging product id and matched against each RO
        // position's productUniqueId. Positions with no matching key are marked Deleted.
        val processedPackagings = HashSet<Int>();

        // 1. Update existing details
        for (detail in roDocument.documentDetailsList) {
            val newQuantity = newQuantities[detail.productUniqueId];

            if (newQuantity != null) {
                detail.productUniqueId?.let { processedPackagings.add(it) };

                // Update quantity
                detail.quantity = newQuantity;
                detail.packagingOut = newQuantity;
                detail.userQuantity = newQuantity;

                // Mark as changed
                detail.state = EntityState.Changed;
            } else {
                // This repackaged item is no longer present in the WZ, so delete it from RO
                detail.state = EntityState.Deleted;
            }
        }

        // 2. Add new repackaged items that weren't in the original RO
        val newRepackagedItems: HashMap<Int, BigDecimal> = HashMap<Int, BigDecimal>()
        for ((key, value) in newQuantities) {
            if (!processedPackagings.contains(key)) {
                newRepackagedItems[key] = value
            }
        }

        // 3. Dodaj nowe przepakowane produkty (jeśli RO)
        if (!newRepackagedItems.isEmpty()) {
            val newDetails = roDocument.getAssignedPackagings(newRepackagedItems)
            roDocument.addAllDetails(newDetails);

            // Update direction
            (roDocument as DocumentWarehouseBL).calculateDocumentDirection();
        }

        roDocument.state = EntityState.Changed

        // The RO is collected for later handling, which is why manageRODocuments iterates over a
        // copy.
        _warehouseDocuments.add(roDocument)
    }

    private fun updateDifferentWarehouseROs(
        wzDocument: Document,
        differentWarehouseAssignments: ArrayList<ProductAssignment>,
        documentRepository: DocumentRepository
    ): Boolean {
        // 1. Grupowanie przepakowań per magazyn
        val packagingsByWarehouse = HashMap<Int, ArrayList<ProductAssignment>>();
        for (assignment in differentWarehouseAssignments) {
            val warehouse = ProductWarehouse.find(assignment.productAssignedId);
            // Assignments whose warehouse cannot be found are left out of every group.
            warehouse?.warehouseId?.let { warehouseId ->
                packagingsByWarehouse
                    .getOrPut(warehouseId) { ArrayList() }
                    .add(assignment);
            }
        }

        var anyUpdated = false;
        for ((warehouseId, warehouseAssignments) in packagingsByWarehouse) {
            val newQuantities = computePackagingQuantities(warehouseAssignments, wzDocument);

            // 2. Szukaj istniejących RO dla każdego magazynu
            val customerIdValue = _customerId!!
            val documentIdValue = wzDocument.documentId!!
            val roDocumentIds = documentRepository.getRODocumentIdsForWarehouse(
                warehouseId,
                customerIdValue,
                documentIdValue
            );

            if (!roDocumentIds.isEmpty()) {
                // 4a. Istnieją RO dla tego magazynu – zaktualizuj
                for (roDocId in roDocumentIds) {
                    val roDocument: Document = find(roDocId.toInt(), DocumentContextType.WarehouseDocument) ?: continue;
                    updateSingleRODetails(roDocument, newQuantities);
                    anyUpdated = true;
                }
            } else {
                // No RO is created for a warehouse with no quantities to put on it.
                if (newQuantities.isEmpty()) {
                    continue
                }
                // 4b. Nie ma RO dla tego magazynu – utwórz nowy dokument
                val roDocBl = DocumentWarehouseBL(_issueDate ?: return false);
                val roCreated = roDocBl.createNewDocument(
                    DocumentType.RO.value,
                    _customerId,
                    false,
                    null,
                    null,
                    null
                );
                if (roCreated) {
                    initAndAddWarehouseDocument(roDocBl, warehouseId, true, wzDocument);

                    // Dodaj szczegóły RO
                    val roDetails = roDocBl.getAssignedPackagings(newQuantities);
                    roDocBl.addAllDetails(roDetails);

                    roDocBl.calculateDocumentDirection(); // Ustaw kierunek dla nowego RO
                    // New RO documents for other warehouses are persisted here right away.
                    roDocBl.persist();
                    anyUpdated = true;
                }
            }
        }
        return anyUpdated;
    }

    /**
     * Calculates the total quantity to be allocated for each packaging item
     * based on all required packagings for the products in the warehouse document
     * and the product quantities in the warehouse document.
     */
    private fun computePackagingQuantities(
        assignments: MutableList<ProductAssignment>,
        wzDocument: Document
    ): HashMap<Int, BigDecimal> {
        val newQuantities: HashMap<Int, BigDecimal> = HashMap<Int, BigDecimal>()
        for (assignment in assignments) {
            for (warehouseDocumentDetail in wzDocument.documentDetailsList) {
                // Jeśli pozycja została usunięta, pomiń ją
                if (warehouseDocumentDetail.state === EntityState.Deleted) {
                    continue
                }
                // Jeśli ProductId pozycji dokumentu jest zgodne z ProductId przypisania
                if (Objects.equals(assignment.productId, warehouseDocumentDetail.productUniqueId)) {
                    // Each matching WZ position adds its quantity times the assignment amount to
                    // that packaging. For example, positions of 10 and 5 with amount 2 give 10×2 +
                    // 5×2 = 30. A null quantity or amount counts as 0.
                    var packagingQuantity = warehouseDocumentDetail.quantity ?: BigDecimal.ZERO
                    // Assignments without a packaging id add nothing.
                    val assignedKey = assignment.productAssignedId ?: continue
                    val productAmount = assignment.amountAssignment ?: BigDecimal.ZERO
                    packagingQuantity = packagingQuantity.multiply(productAmount)
                    newQuantities.merge(assignedKey, packagingQuantity) { obj, addend -> obj.add(addend) }
                }
            }
        }

        return newQuantities
    }

    private fun hasExistingRODocument(sourceDocument: Document?): Boolean {
        if (sourceDocument == null || sourceDocument.documentId == null) {
            return false
        }

        val documentRepository = DocumentRepository(null)
        // Throws NullPointerException when the source warehouse or _customerId is null.
        val warehouseId = sourceDocument.warehouseId!!
        val customerId = _customerId!!
        val documentId = sourceDocument.documentId!!
        return documentRepository.hasRODocumentForWarehouse(
            warehouseId,
            customerId,
            documentId
        )
    }

    /**
     * When includeExistingDetails is false, only new positions count. Positions with a zero or
     * null quantity never qualify.
     */
    private fun isDetailForRO(detail: DocumentDetail, includeExistingDetails: Boolean): Boolean {
        if (detail.state === EntityState.Deleted) {
            return false
        }

        if (!includeExistingDetails && detail.state !== EntityState.New) {
            return false
        }

        return (detail.quantity ?: BigDecimal.ZERO).compareTo(BigDecimal.ZERO) != 0
    }

    companion object {

        @JvmStatic
        @Throws(Exception::class)
        fun find(documentId: Int): Document? {
            // Looks the document up with no document context.
            return find(documentId, DocumentContextType.NoContext)
        }

        @JvmStatic
        @Throws(Exception::class)
        fun find(documentId: Int, documentContext: DocumentContextType?): Document? {
            return DocumentRepository(null).find<Document>(
                EntityIdentity("DocumentId", documentId),
                documentContext
            )
        }

        @JvmStatic
        @Throws(Exception::class)
        fun findBySourceDocNumber(number: String?): Document? {
            return DocumentRepository(null).findBySourceDocNumber<Document>(
                number
            )
        }

    }


}
