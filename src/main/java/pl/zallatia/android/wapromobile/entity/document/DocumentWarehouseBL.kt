/*
 * Implements the business logic for warehouse documents on top of the shared Document base:
 * creating them, filling their headers, numbering, validating, copying, saving and deleting them.
 * A new document goes through createNewDocument, which sets its type and customer and checks the
 * visit and customer blockade before setHeaderDataForNewDocument fills the header. Many steps keep
 * a linked trade document (_tradeDocument) in step with this document's details. When a detail is
 * saved, changed or deleted here, the matching trade detail is added, updated or deleted there,
 * and the trade document is marked deleted once it has no details left. copyFrom and
 * setDataAfterSetCustomer share the doCopy flag and mSourceDocument, so a copy in progress is not
 * recalculated halfway through.
 */
package pl.zallatia.android.wapromobile.entity.document

import ZallaTia.Common.ApplicationContext
import ZallaTia.Common.Entity.EntityState
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Common.Validation.Behavior
import ZallaTia.Common.Validation.BehaviorType
import ZallaTia.Common.Validation.PropertyBehavior

import android.widget.Toast

import java.math.BigDecimal
import java.util.Date

import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.ApplicationVariant
import pl.zallatia.android.wapromobile.SysUtils
import pl.zallatia.android.wapromobile.Variant
import pl.zallatia.android.wapromobile.cacheddictionary.ParameterManager
import pl.zallatia.android.wapromobile.entity.dictionary.ResourceAssignment
import pl.zallatia.android.wapromobile.entity.dictionary.Warehouse
import pl.zallatia.android.wapromobile.entity.parameter.ParameterType
import pl.zallatia.android.wapromobile.entity.product.ProductWarehouse
import pl.zallatia.android.wapromobile.entity.sku.PriceForm
import pl.zallatia.android.wapromobile.entity.sku.TradeOperationType
import pl.zallatia.android.wapromobile.repository.DocumentContextType
import pl.zallatia.android.wapromobile.repository.accessDefinition.AccessDefinitionRepository
import pl.zallatia.android.wapromobile.repository.accessDefinition.AccessRange
import pl.zallatia.android.wapromobile.repository.docNumeration.DocNumerationRepository
import pl.zallatia.android.wapromobile.repository.docNumeration.DocumentCategory
import pl.zallatia.android.wapromobile.repository.docNumerationDef.DocNumerationDefRepository
import pl.zallatia.android.wapromobile.repository.document.DocumentRepository
import pl.zallatia.android.wapromobile.utils.Cloner

class DocumentWarehouseBL : Document {

    /**
     * True only while copyFrom runs. It makes setDataAfterSetCustomer skip recalculation when
     * copyFrom itself sets the customer. It is reset at the end of copyFrom only when a non-null
     * id was given.
     */
    private var doCopy: Boolean = false
    /**
     * Document loaded by copyFrom. setDataAfterSetCustomer reuses it to recalculate the copied
     * positions when the customer changes later.
     */
    private var mSourceDocument: Document? = null

    constructor() : super()

    /**
     * Presets the visit date. setHeaderDataForNewDocument then keeps it instead of taking the
     * application's current date time.
     */
    constructor(date: Date) : super() {
        setVisitDate(date)
    }

    @Throws(CloneNotSupportedException::class)
    override fun clone(): Any {

        // Returns the base clone cast to this type, so a caller gets a DocumentWarehouseBL back.
        return super.clone() as DocumentWarehouseBL
    }

    constructor(documentId: Int?,
                type: Int?,
                subType: Int?,
                status: Int?,
                warehouseId: Int?,
                customerId: Int?,
                payerId: Int?,
                userId: Int?,
                number: String?,
                issueDate: Date?,
                sellDate: Date?,
                issuePlace: String?,
                createDate: Date?,
                completionDate: Date?,
                priceForm: Int?,
                discount: Int?,
                priority: Int?,
                paymentFormId: Int?,
                paymentTerm: Int?,
                paymentDate: Date?,
                sourceDocId: Int?,
                sourceDocNumber: String?,
                sourceDocDate: Date?,
                discountVal: BigDecimal?,
                discountMode: Int?,
                discountWorthNet: BigDecimal?,
                discountWorthGross: BigDecimal?,
                worthNet: BigDecimal?,
                worthGross: BigDecimal?,
                worthPayments: BigDecimal?,
                paid: Int?,
                remarks: String?,
                contactId: Int?,
                remoteDelFlag: Int?,
                printCount: Int?,
                docStatusExtId: Int?,
                docStatusExtRemarks: String?,
                numberValue: Int?,
                targetWarehouseId: Int?,
                prevDocumentId: Int?,
                version: Int?,
                deliveryAddressId: Int?,
                attributeValueBinarySignatureCustomerId: Int?,
                attributeValueBinarySignatureUserId: Int?,
                creatorUserId: Int?,
                deliveryFormId:Int?,
                documentDirection:String?,
		createRO:Boolean?) : super(documentId,
                                      type,
                                      subType,
                                      status,
                                      warehouseId,
                                      customerId,
                                      payerId,
                                      userId,
                                      number,
                                      issueDate,
                                      sellDate,
                                      issuePlace,
                                      createDate,
                                      completionDate,
                                      priceForm,
                                      discount,
                                      priority,
                                      paymentFormId,
                                      paymentTerm,
                                      paymentDate,
                                      sourceDocId,
                                      sourceDocNumber,
                                      sourceDocDate,
                                      discountVal,
                                      discountMode,
                                      discountWorthNet,
                                      discountWorthGross,
                                      worthNet,
                                      worthGross,
                                      worthPayments,
                                      paid,
                                      remarks,
                                      contactId,
                                      remoteDelFlag,
                                      printCount,
                                      docStatusExtId,
                                      docStatusExtRemarks,
                                      numberValue,
                                      targetWarehouseId,
                                      prevDocumentId,
                                      version,
                                      deliveryAddressId,
                                      null,
                                      null,
                                      attributeValueBinarySignatureCustomerId,
                                      attributeValueBinarySignatureUserId,
                                      creatorUserId,
                                      deliveryFormId,
                                      documentDirection,
    				      createRO){


        // Applied after the base constructor has stored the type. Only Wz and Mw are marked as
        // changing stock. PZ and PW count as purchases, and every other type, null included,
        // counts as a sale.
        _stockChange = this.type == DocumentType.Wz.value || this.type == DocumentType.Mw.value
        if (this.type == DocumentType.PZ.value || this.type == DocumentType.PW.value)
            tradeOperationType = TradeOperationType.Purchase
        else
            tradeOperationType = TradeOperationType.Sale

    }

    /**
     * Runs after the customer is set. Positions are recalculated only for a copied document that
     * already has details, and only when copyFrom is not running. While copyFrom runs, the details
     * are still being rebuilt from the source.
     */
    override fun setDataAfterSetCustomer() {
        if (isCopyDocument) {
            if (!doCopy && this._documentDetails != null && this._documentDetails.any()) {
                this.mSourceDocument?.let { this.recalculatePosition(it) }
            }
        }
    }

    /**
     * A null type is sent as -1 and a null warehouse as 0, so the numbering definition is looked
     * up for that warehouse and type.
     */
    override fun setDataAfterSetWarehouse() {
        if (DocNumerationDefRepository(null).IsNumberEditable(DocumentCategory.WarehouseDocument, type ?: -1, warehouseId ?: 0))
            setNumberEditable()
    }

    override fun createNewDocument(documentType: Int,
                                   customerId: Int?,
                                   hasCustomerContext: Boolean,
                                   routeId: Int?,
                                   documentsList: List<Document>?,
                                   documentEntity: Document?): Boolean {
        // Starts false. For types that are not checked below, the result of canCreateVisit decides
        // the outcome.
        var result = false

        // Defaults must come before setType, so that the type and the fields set after it are not
        // overwritten by the defaults.
        this.setDefaults()
        this.setType(documentType)

        if (documentType == DocumentType.PZ.value || documentType == DocumentType.PW.value)
            tradeOperationType = TradeOperationType.Purchase
        else
            tradeOperationType = TradeOperationType.Sale

        // A given customer always wins. Without one, only Mw and REM get an explicitly empty
        // customer. Other types keep whatever setDefaults left.
        if (customerId != null) {
            this.setCustomerId(customerId)
        } else {
            if (documentType == DocumentType.Mw.value ||
                    documentType == DocumentType.REM.value) {
                this.setEmptyCustomer()
            }
        }

        this.setHasCustomerContext(hasCustomerContext)

        this.setRouteId(routeId)

        val message = StringBuffer()

        // canCreateVisit writes any refusal reason into message. That text is then copied to the
        // document's message in the else branch below.
        result = super.canCreateVisit(this.getVisitDate(), message)

        if (result) {
            // These five types need both the visit check and the customer blockade check at the
            // visit date before the header is filled.
            if (documentType == DocumentType.Wz.value ||
                    documentType == DocumentType.Mw.value ||
                    documentType == DocumentType.RW.value ||
                    documentType == DocumentType.PZ.value ||
                    documentType == DocumentType.PW.value) {

                if (this.checkCustomerBlockade(this.getVisitDate(), message)) {
                    result = this.doNewWarehouseDocument()
                } else {
                    this.setMessage(message.toString())
                    result = false
                }
            } else if (documentType == DocumentType.Su.value) {
                if (this.checkCustomerBlockade(this.getVisitDate(), message)) {
                    if (!this.doNewWarehouseDocument()) result = false
                } else {
                    this.setMessage(message.toString())
                    result = false
                }
            }
        } else
            this.setMessage(message.toString())

        return result
    }

    /**
     * Fills the header of a new document and reports success. It currently always returns true.
     */
    private fun doNewWarehouseDocument(): Boolean {
        setHeaderDataForNewDocument()
        return true
    }


    override fun setHeaderDataForNewDocument() {
        // The current user is recorded from the application context.
        this.setUserId(ApplicationContext.getInstance().applicationInfo.userId)

        // The visit date falls back to the application's current date time. The issue and create
        // dates are then derived from that visit date. The full issue date is set to the device's
        // current time.
        if (this.getVisitDate() == null)
            setVisitDate(Application.getInstance().application.currentDateTime)
        this.setIssueDate(Cloner.clone(this.getVisitDate()))
        this.setFullIssueDate(Date())
        this.setCreateDate(Cloner.clone(this.getVisitDate()))
        this.setPriceForm(readDefaultPriceForm().value)

        // Starts the DocType_docWh value at -1 for a new document. editDocument later clears it to
        // null for non-Wz documents.
        this.setDocType_docWh(-1)

        // Both stocktaking variants never create an RO document. Otherwise only Wz and RW look at
        // the SettlementOfPackagings parameter, which defaults to 2. A value of 1 turns RO
        // creation on, 3 turns it off, and any other value leaves the current setting unchanged.
        when (Variant.variant) {
            ApplicationVariant.MobileStocktakingSoftlab,
            ApplicationVariant.MobileStocktakingBest ->
                setCreateRO(false)

            else -> {
                val isWzOrRW = this.getType() == DocumentType.Wz.value ||
                        this.getType() == DocumentType.RW.value
                if (isWzOrRW) {
                    if (ParameterManager.getInteger(ParameterType.SettlementOfPackagings, 2) == 1)
                        setCreateRO(true)
                    else if (ParameterManager.getInteger(ParameterType.SettlementOfPackagings, 2) == 3)
                        setCreateRO(false)
                }
            }
        }

        // Worked out again here because setType in createNewDocument may have changed the type
        // since construction.
        _stockChange = this.type == DocumentType.Wz.value || this.type == DocumentType.Mw.value
        // For Mw, the last selected warehouse pair is restored. Element 0 becomes the source
        // warehouse and element 1 the target warehouse.
        if (this.type != null && this.type == DocumentType.Mw.value) {
            val manager = DocumentRepository(null)
            val missingWarehouseAndTargetWarehouseIDs = manager.loadLastSelectedWarehouse()
            this.warehouseId = missingWarehouseAndTargetWarehouseIDs[0]
            this._targetWarehouseId = missingWarehouseAndTargetWarehouseIDs[1]
        }
    }

    /**
     * The extra steps run only when the base save succeeds. The trade document is synchronised
     * first, then RO handling for Wz and RW, then the direction for RO.
     */
    override fun saveDocument(): Boolean {
        var result = super.saveDocument()

        if (result) {
            this.manageTradeDocument()

            if (type == DocumentType.Wz.value || type == DocumentType.RW.value) {
                // bit 1: RO document created, bit 2: RO document updated
                val res = this.manageSingleRODocument(this)
                // Each set bit shows its own long toast, so when both bits are set the user sees
                // two messages.
                if ((res and 1) != 0)
                    Toast.makeText(Application.getInstance().application.applicationContext, "Dokument RO został utworzony", Toast.LENGTH_LONG).show()
                if ((res and 2) != 0)
                    Toast.makeText(Application.getInstance().application.applicationContext, "Dokument RO został zaktualizowany", Toast.LENGTH_LONG).show()
            }
                // Only RO documents get a direction. It is worked out from the details that were
                // just saved.
                if (this.type != null && this.type == DocumentType.RO.value){
                   calculateDocumentDirection()
                }
        }
        return result
    }

     /**
      * Adds up the gross prices of the details, counting type "P" details as negative and every
      * other detail as positive. Details with no gross price are skipped. For example, an "R" line
      * of 10 and a "P" line of 25 give -15, which is below zero, so the direction is "P". A total
      * of exactly zero, including an empty list, gives "R".
      */
     internal fun calculateDocumentDirection(){
        var documentDetailValue = BigDecimal("0.0")
         for (detail in _documentDetails) {
            val grossPrice =  detail.getGrossPrice()
            val docDetails = detail
            val multiplier = if (docDetails.detailType == "P") BigDecimal.valueOf(-1) else BigDecimal.valueOf(1)
            if (grossPrice != null) {
                documentDetailValue = documentDetailValue.add(grossPrice.multiply(multiplier))
            }
        }
        if (documentDetailValue < BigDecimal.ZERO ) {
                documentDirection = "P"
        } else {
                documentDirection = "R"
            }
    }

    /**
     * Copies each pending change of this document's details onto the linked trade document.
     * Nothing happens when no trade document is linked.
     */
    protected override fun manageTradeDocument() {
        if (this._tradeDocument != null) {
            val tradeDocument = _tradeDocument
            // Set before the details are touched, so changes made through the trade document do
            // not start a visit.
            tradeDocument!!.setIsCreateVisit(false)
            for (detail in this._documentDetails) {
                // Unchanged details are skipped. New details are attached to the trade document
                // under its id. Other details are matched against a trade detail.
                if (detail.getState() !== EntityState.Unchanged) {

                    if (detail.getState() === EntityState.New) {
                        detail.setTradeDocumentId(this._tradeDocument!!.getDocumentId())
                        this._tradeDocument!!.addDetail(detail)
                    } else {
                        for (detailFromTrade in this._tradeDocument!!.getDocumentDetailsList()) {
                            // A trade detail matches when it has the same product unique id and
                            // the same detail id. Two null detail ids also count as the same. Only
                            // the first match is updated, and the break stops the search.
                            if (detailFromTrade.getProductUniqueId() == detail.getProductUniqueId()) {
                                var theSame = false

                                when (detail.getDocumentDetailId()) {
                                    null -> {
                                        if (detailFromTrade.getDocumentDetailId() == null)
                                            theSame = true
                                    }
                                    else ->{
                                        if(detailFromTrade.getDocumentDetailId() != null &&
                                                detailFromTrade.getDocumentDetailId() == detail.getDocumentDetailId())
                                        theSame = true
                                    }
                                }

                                if (theSame) {
                                    when (detail.getState()) {
                                        EntityState.Deleted ->
                                            detailFromTrade.setState(EntityState.Deleted)

                                        EntityState.Changed -> {
                                            detailFromTrade.copyValues(detail)
                                            detailFromTrade.setTradeDocumentId(_tradeDocument!!.getDocumentId())

                                            // After the values are copied, a changed quantity of
                                            // zero (or a null quantity, treated as zero) deletes
                                            // the trade detail instead of updating it. For
                                            // example, quantity 0.000 compares equal to zero, so
                                            // the state becomes Deleted.
                                            val quantity = detail.getQuantity() ?: BigDecimal.ZERO
                                            detailFromTrade.setState(if (quantity.compareTo(BigDecimal.ZERO) == 0)
                                                EntityState.Deleted
                                            else
                                                EntityState.Changed)
                                        }

                                        else -> {
                                        }
                                    }
                                    break
                                }
                            }
                        }
                    }

                    // The trade document's value is recalculated after each detail that is not
                    // unchanged, so its totals follow every change made to it.
                    this._tradeDocument!!.calculateValue()
                }
            }

            // A trade document left with no details is marked for deletion rather than kept empty.
            if (!this._tradeDocument!!.hasDetails())
                this._tradeDocument!!.setState(EntityState.Deleted)

        }
    }

    /**
     * Reads and writes the backing field directly, with no extra logic.
     */
    override var deliveryAddressId: Int?
        get() = _deliveryAddressId
        set(value) {
            _deliveryAddressId = value
        }

    /**
     * Documents that do not exist yet, and read-only documents, are left untouched. Otherwise the
     * linked trade document loses the matching details and this document is marked deleted.
     */
    override fun deleteDocument() {
        if (DocumentStatus.getType(this.status ?: -1) !== DocumentStatus.KDocumentNotExists && !isReadOnly) {

            if (this._tradeDocument != null) {
                for (detail in this._documentDetails) {
                    // Matching is by product unique id only. For each of this document's details,
                    // the first trade detail with that product is marked deleted.
                    for (detailTrade in this._tradeDocument!!.getDocumentDetailsList()) {
                        if (detailTrade.getProductUniqueId() == detail.getProductUniqueId()) {
                            detailTrade.setState(EntityState.Deleted)
                            break
                        }
                    }
                }

                this._tradeDocument!!.calculateValue()

                if (!this._tradeDocument!!.hasDetails())
                    this._tradeDocument!!.setState(EntityState.Deleted)
            }

            setState(EntityState.Deleted)
        }
    }

    /**
     * Deletion is refused when the linked trade document has been fiscalised. It is also refused
     * when payments would go beyond the value the trade document keeps after this document's share
     * is removed.
     */
    override fun checkIfCanBeDeleted(): Boolean {
        var result = super.checkIfCanBeDeleted()

        if (result) {
            if (this._tradeDocument != null) {

                if ((_tradeDocument as DocumentTradeBL).ufiskalniono()) {
                    result = false
                    this.setMessage(MessageDocumentIsFicaled)
                } else {

                    // worth is the trade document's gross value minus this document's gross value,
                    // with nulls counted as 0. payment is the trade payments minus worth. For
                    // example, trade gross 100.00, this gross 30.00 and payments 80.00 give worth
                    // 70.00 and payment 10.00, so deletion is blocked.
                    val worth = SysUtils.zaokr((this._tradeDocument!!.getWorthGross()?.toDouble() ?: 0.0) - ((this.worthGross?.toDouble() ?: 0.0)), 2)
                    val payment = SysUtils.zaokr((this._tradeDocument!!.getWorthPayments()?.toDouble() ?: 0.0) - worth, 2)

                    if (payment >= 0.01) {
                        result = false
                        this.setMessage(MessageDocumentIsPayd)
                    }
                }

            }
        }

        return result
    }

    /**
     * Offers number editing only for documents that are not read-only and whose numbering
     * definition allows it. It always returns true.
     */
    override fun editDocument(): Boolean {

        val manager = DocNumerationDefRepository(null)
        if (!this.isReadOnly)
            if (manager.IsNumberEditable(DocumentCategory.WarehouseDocument, this.type ?: -1, this.warehouseId ?: 0))
                this.setNumberEditable()

        // Every type other than Wz has DocType_docWh cleared to null. getBehaviors uses that value
        // for new documents to decide whether the price form is editable.
        if (this.getType() != DocumentType.Wz.value)
            this.setDocType_docWh(null)

        return true
    }

    /**
     * A number is generated only once a warehouse is set. It also needs either a customer or the
     * type REM. Failing that, the type must be Mw. Otherwise the number is left as it is.
     */
    override fun generateDocumentNumber() {
        if ((this._customer != null || this.getType() == DocumentType.REM.value) && this.warehouseId != null) {
            val manager = DocNumerationRepository(null)

            this.setDocNumber(manager.getNumber(
                    this._customer,
                    DocumentCategory.WarehouseDocument,
                    this.type ?: -1,
                    this.warehouseId ?: 0,
                    this.getVisitDate(),
                    null,
                    if (this.type != null && this.type == DocumentType.RO.value) _sourceDocumentNumbers else null
            ))
        } else if (this.getType() == DocumentType.Mw.value && this.warehouseId != null) {
            val manager = DocNumerationRepository(null)

            this.setDocNumber(manager.getNumber(
                    this._customer,
                    DocumentCategory.WarehouseDocument,
                    this.type ?: -1,
                    this.warehouseId ?: 0,
                    this.getVisitDate(),
                    null,
                    if (this.type != null && this.type == DocumentType.RO.value) _sourceDocumentNumbers else null
            ))
        }
    }

    /**
     * Adds two checks to the base header validation. An existing document with a non-cash trade
     * document may not have payments exceeding its gross value. A document without a trade
     * document must pass the customer blockade check at its create date.
     */
    override fun validateDocHeader(): Boolean {
        try {

            var result = super.validateDocHeader()

            if (result) {
                if (DocumentStatus.getType(this.status ?: -1) !== DocumentStatus.KDocumentNotExists) {
                    if (this._tradeDocument != null) {

                        if (!this._tradeDocument!!.isPaidByCash())
                            // For example, payments of 50.00 against a gross value of 49.99 give a
                            // difference of 0.01, which reaches the limit and fails validation.
                            if (SysUtils.zaokr((this._tradeDocument!!.getWorthPayments()?.toDouble() ?: 0.0) - (this.worthGross?.toDouble() ?: 0.0), 2)
                                    >= 0.01) {
                                result = false
                                this.setMessage(FieldMaxValueText)
                            }
                    }

                }
            }

            if (result) {
                if (this._tradeDocument == null) {
                    val message = StringBuffer()
                    if (!this.checkCustomerBlockade(this.createDate, message)){
                        this.setMessage(message.toString())
                        return false
                    }
                }
            }
            return result

        } catch (e: Exception) {
            // Any exception is handed to the shared handler, and validation then reports false
            // instead of passing the exception on.
            ExceptionHandler.handleException(e)
        }

        return false
    }

    /**
     * Builds read-only and required rules for UI properties, depending on the entity state. If no
     * rule is set here, the property falls back to the base class rules.
     */
    override fun getBehaviors(propertyName: String): PropertyBehavior? {
        var behaviors: ArrayList<Behavior>? = null

        // Once the document is no longer new, the header fields that identify it are locked. A
        // read-only document also locks its remarks and issue date. These two name groups do not
        // overlap, so one list never replaces the other.
        if (this.getState() !== EntityState.New) {
            when (propertyName) {
                "DocType_docWh", "PriceForm_docWh", "TargetWarehouseId", "CustomerId", "WarehouseId" -> {
                    behaviors = ArrayList()

                    val behavior = Behavior()
                    behavior.setBehaviorType(BehaviorType.ReadOnly)
                    behavior.setValue(true)

                    behaviors.add(behavior)
                }
            }

            if (this.isReadOnly) {
                if (propertyName == "Remarks" || propertyName == "IssueDate") {
                    behaviors = ArrayList()

                    val behavior = Behavior()
                    behavior.setBehaviorType(BehaviorType.ReadOnly)
                    behavior.setValue(true)

                    behaviors.add(behavior)
                }
            }
        } else {
            if (this.getState() === EntityState.New) {

                when (propertyName) {
                    "PriceForm_docWh" -> {
                        behaviors = ArrayList()

                        val readOnlyBehavior = Behavior()
                        readOnlyBehavior.setBehaviorType(BehaviorType.ReadOnly)

                        val requiredBehavior = Behavior()
                        requiredBehavior.setBehaviorType(BehaviorType.Required)

                        // The price form becomes editable and required only when DocType_docWh
                        // equals the Faktura value. When DocType_docWh is null or anything else,
                        // the price form is read-only and optional.
                        if (this.getDocType_docWh() == null || this.getDocType_docWh() != DocumentType.Faktura.value) {
                            readOnlyBehavior.setValue(true)
                            requiredBehavior.setValue(false)
                        } else {
                            readOnlyBehavior.setValue(false)
                            requiredBehavior.setValue(true)
                        }

                        behaviors.add(readOnlyBehavior)
                        behaviors.add(requiredBehavior)
                    }
                    "WarehouseId" -> {
                        // The warehouse of a copied new document is locked, because copyFrom
                        // checks each copied position against that warehouse.
                        if (this.isCopyDocument) {
                            behaviors = ArrayList()

                            val behavior = Behavior()
                            behavior.setBehaviorType(BehaviorType.ReadOnly)
                            behavior.setValue(true)

                            behaviors.add(behavior)
                        }
                    }
                }
            }
        }

        // RouteKindId is always given a rule here, whatever the state. It is editable only for a
        // new document that has a customer.
        when (propertyName) {
            "RouteKindId" -> {
                behaviors = ArrayList()

                val readOnlyBehavior = Behavior()
                readOnlyBehavior.setBehaviorType(BehaviorType.ReadOnly)

                readOnlyBehavior.setValue(this.getState() !== EntityState.New || this._customer == null || false)

                behaviors.add(readOnlyBehavior)
            }
        }

        return if (behaviors == null)
            super.getBehaviors(propertyName)
        else
            PropertyBehavior(propertyName, behaviors)
    }

    /**
     * Copies the header and positions of another warehouse document into this one. It returns
     * false for a null id, a read-only source warehouse, missing add rights or a position that
     * cannot be copied.
     */
    override fun copyFrom(documentIdCopyFrom: Int?): Boolean {
        var result: Boolean

        // Set before the customer is changed below, so setDataAfterSetCustomer does not
        // recalculate the positions during the copy.
        this.doCopy = true

        if (documentIdCopyFrom != null) {

            result = true
            this.mSourceDocument = Document.find(documentIdCopyFrom, DocumentContextType.WarehouseDocument)

            // The source document's warehouse must not be read-only for the current user. The
            // refusal message is set only when that warehouse can be found.
            if (ResourceAssignment.IsReadOnly(AppCardIdentifier.Warehouse, this.mSourceDocument!!.getWarehouseId() ?: 0)) {
                result = false
                val warehouse = Warehouse.find(this.mSourceDocument!!.getWarehouseId() ?: 0)
                if (warehouse != null) {
                    this.setMessage("Nie masz uprawnień do wystawiania dokumentów z magazynu ${warehouse.name}")
                }
            } else {

                val accessDefinitionManager = AccessDefinitionRepository(null)

                val message = StringBuffer()

                // The user needs add rights for the source document's type. Otherwise the reason
                // collected in message is shown.
                val access = accessDefinitionManager.CheckAccessDefinition(
                        DocumentType.getType(this.mSourceDocument!!.getType() ?:-1),
                        AccessRange.KDodawanie,
                        null,
                        message)

                if (access) {
                    // The header is copied before any position is checked. If a position fails
                    // later, these header values and the cleared detail list stay in place.
                    this.setCreateDate(Date())

                    this.setType(this.mSourceDocument!!.getType())
                    this.setSubType(this.mSourceDocument!!.getSubType())
                    this.setDiscountMode(Cloner.clone(this.mSourceDocument!!.getDiscountMode()))
                    this.warehouseId = Cloner.clone(this.mSourceDocument!!.getWarehouseId())
                    this.setCustomerId(Cloner.clone(this.mSourceDocument!!.getCustomerId()))
                    this.setDiscount(Cloner.clone(this.mSourceDocument!!.getDiscount()))

                    this.setPriceForm(Cloner.clone(this.mSourceDocument!!.getPriceForm()))

                    if (this.mSourceDocument!!.getDocumentDetailsList() != null) {
                        this.clearDocumentDetailsList()

                        val notFoundedPositions = java.util.ArrayList<DocumentDetail>()
                        var skippedBlockedPositions = false

                        for (detail in this.mSourceDocument!!.getDocumentDetailsList()) {

                            val pw = ProductWarehouse.find(detail.getProductUniqueId())

                            // Every position's product warehouse entry must exist and belong to
                            // this document's warehouse. The first one that does not stops the
                            // copy with a message.
                            if (pw == null || pw.getWarehouseId() != this.getWarehouseId()) {
                                this.setMessage("Ten dokument nie może być skopiowany.")
                                result = false
                                break
                            } else {
                                val newDetail = DocumentWarehouseDetail(detail.getProductUniqueId(), null)
                                newDetail.initialize(this, this.getVisitDate(), false)
                                newDetail.setUnitId(Cloner.clone(detail.getUnitId()))
                                newDetail.setUserQuantity(Cloner.clone(detail.getUserQuantity()))
                                // The price is copied in the form the document uses. Net is used
                                // only for KNetto; any other price form, or none, copies the gross
                                // price.
                                if (this.getPriceForm() == null || this.getPriceForm() != PriceForm.KNetto.value)
                                    newDetail.setGrossPrice(Cloner.clone(detail.getGrossPrice()))
                                else
                                    newDetail.setNetPrice(Cloner.clone(detail.getNetPrice()))

                                newDetail.setDiscount(Cloner.clone(detail.getDiscount()))

                                val product = newDetail.getProductWarehouse().getProduct()
                                // Products with a warehouse lock are left out without failing the
                                // copy. The user is told once, after the loop.
                                if (product != null && product.getWarehouseLock() == true) {
                                    skippedBlockedPositions = true
                                } else {
                                    notFoundedPositions.add(newDetail)
                                }
                            }
                        }

                        // details are added only when every position could be copied
                        if (result)
                            this.addAllDetails(notFoundedPositions)

                        if (skippedBlockedPositions)
                            Toast.makeText(Application.getInstance().application.applicationContext, "Pominięto zablokowane artykuły.", Toast.LENGTH_LONG).show()

                    }

                } else {
                    this.setMessage(message.toString())
                    result = false
                }

            }

            this.doCopy = false

        } else
            result = false

        return result
    }

    /**
     * Warehouse documents never ask the extra question.
     */
    override fun askExtraQuestion(): Boolean {
        return false
    }

    companion object {

        private val FieldMaxValueText = "Wartość wpłat nie może przekraczać wartości dokumentu."
        private val MessageDocumentIsFicaled = "Dokument został ufiskalniony. Usuwanie zabronione."
        private val MessageDocumentIsPayd = "Dokumentu nie można skasować, ponieważ zostanie przekroczona wartość wpłat."

        /**
         * Looks the document up in the warehouse document context.
         */
        fun find(documentId: Int): Document? {
            return Document.find(documentId, DocumentContextType.WarehouseDocument)
        }

    }
}
