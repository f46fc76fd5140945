/*
 * Implements the order-type document (ZamowienieOdb, ZamowienieDost and Offer) on top of Document:
 * creating a new order, copying it from another document or an order proposal, numbering,
 * validating and saving it. The usual flow is createNewDocument or copyFrom filling the header,
 * then setDataAfterSetCustomer and setDataAfterSetWarehouse adjusting dependent data, then
 * validateDocHeader, and finally saveDocument. saveDocument also builds a cash document for any
 * prepayment and keeps its status in step with the order. Private state ties the copy path to
 * later steps: mSourceDocument and doCopy are read by setDataAfterSetCustomer, and
 * _initialCustomerId is read by generateDocumentNumber.
 */
package pl.zallatia.android.wapromobile.entity.document

import ZallaTia.Common.ApplicationContext
import ZallaTia.Common.Entity.EntityState
import ZallaTia.Common.Validation.Behavior
import ZallaTia.Common.Validation.BehaviorType
import ZallaTia.Common.Validation.PropertyBehavior

import android.content.Context
import android.widget.Toast

import java.math.BigDecimal
import java.util.Calendar
import java.util.Date

import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.activity.document.DocumentAccess
import pl.zallatia.android.wapromobile.cacheddictionary.ParameterManager
import pl.zallatia.android.wapromobile.entity.customer.Customer
import pl.zallatia.android.wapromobile.entity.dictionary.ResourceAssignment
import pl.zallatia.android.wapromobile.entity.dictionary.Warehouse
import pl.zallatia.android.wapromobile.entity.parameter.ParameterType
import pl.zallatia.android.wapromobile.entity.product.ProductWarehouse
import pl.zallatia.android.wapromobile.entity.sku.PriceForm
import pl.zallatia.android.wapromobile.entity.sku.TradeOperationType
import pl.zallatia.android.wapromobile.repository.DocumentContextType
import pl.zallatia.android.wapromobile.repository.accessDefinition.AccessCode
import pl.zallatia.android.wapromobile.repository.accessDefinition.AccessDefinitionRepository
import pl.zallatia.android.wapromobile.repository.accessDefinition.AccessMsg
import pl.zallatia.android.wapromobile.repository.accessDefinition.AccessRange
import pl.zallatia.android.wapromobile.repository.docNumeration.DocNumerationRepository
import pl.zallatia.android.wapromobile.repository.docNumeration.DocumentCategory
import pl.zallatia.android.wapromobile.repository.docNumerationDef.DocNumerationDefRepository
import pl.zallatia.android.wapromobile.repository.document.DocumentRepository
import pl.zallatia.android.wapromobile.utils.Cloner

/**
 * The tradeOperationType rule is repeated in the full constructor, editDocument and
 * createNewDocument: Sale for ZamowienieOdb and Offer, Purchase for every other type.
 */
class DocumentOrderBL : Document {

    /// <summary>
    /// Constructor
    /// </summary>
    constructor() {}

    /// <summary>
    /// Konstruktor
    /// Przy użyciu tego supruktora można tworzyć dokument.
    /// utworzony w ten sposób obiekt nie jest nadawany danym.
    /// </summary>
    /// <param name="date">data utworzenia dokumentu</param>
    constructor(date: Date) : super() {
        // Only visitDate is set here; setHeaderDataForNewDocument keeps a non-null visitDate
        // instead of replacing it with the current time, so this constructor creates a document
        // for a given day.
        visitDate = date
    }

    /// <summary>
    /// Konstruktor.
    /// służy do tworzenia obiektu na podstawie danych przekazanych jako parametry.
    /// </summary>
    constructor(
        documentId: Int?, companyId: Int?, userId: Int?, branchId: Int?, employeeId: Int?,
        projectId: Int?, kindId: Int?, statusId: Int?, number: String?, createDate: Date?,
        visitDate: Date?, remarks: String?, issueDate: Date?, completionDate: Date?,
        typeId: Int?, subTypeId: Int?, priorityId: Int?, reservationId: Int?,
        autoReservationId: Int?, fullIssueDate: Date?,
        priceFormId: Int?, sourceDocNumber: String?, deliveryDate: Date?,
        discount: BigDecimal?, discountModeId: Int?, worthNet: BigDecimal?, worthGross: BigDecimal?, currentPayAmount: BigDecimal?,
        worthPayments: BigDecimal?, paymentTerm: BigDecimal?, paymentFormId: Int?, docNumberSuffix: String?,
        signatureText: String?, numberValue: Int?, ownerUserId: Int?, addressId: Int?, contactId: Int?,
        comment: String?, statusDetailId: Int?,
        targetWarehouseId: Int?, prevDocumentId: Int?, version: Int?, currencySymbol: String?, currencyWorthNet: BigDecimal?,
        currencyWorthGross: BigDecimal?, currencyConverter: BigDecimal?, childDocId: Int?, childDocNumber: String?, deliveryAddressId: Int?,
        deliveryNumber: String?, shippingCompanyId: Int?, attributeValueBinarySignatureCustomerId: Int?,
        attributeValueBinarySignatureUserId: Int?, creatorUserId: Int?,
        deliveryFormId: Int?
    ) : super(
        documentId, companyId, userId, branchId, employeeId, projectId, kindId, statusId, number,
        createDate, visitDate, remarks, issueDate, completionDate, typeId,
        subTypeId, priorityId, reservationId, autoReservationId, fullIssueDate, priceFormId,
        sourceDocNumber, deliveryDate, discount, discountModeId,
        worthNet, worthGross, currentPayAmount, worthPayments, paymentTerm, paymentFormId,
        docNumberSuffix, signatureText, numberValue, ownerUserId, addressId,
        contactId, comment, statusDetailId, targetWarehouseId, prevDocumentId,
        version, currencySymbol, currencyWorthNet, currencyWorthGross, currencyConverter, childDocId, childDocNumber,
        deliveryAddressId, deliveryNumber, shippingCompanyId, attributeValueBinarySignatureCustomerId, attributeValueBinarySignatureUserId, creatorUserId,
        deliveryFormId, null, null
    ) {
        // A null status is mapped through -1, so a document without a status is never treated as
        // postponed.
        _isPostponeDocument = DocumentStatus.getType(status ?: -1) === DocumentStatus.KPostponed

        // The discount is rounded to two places and "." is swapped for ",", so if roundToText
        // returns "12.50" the stored text is "12,50"; a null result becomes an empty string.
        _discountText =
            DocumentMath.roundToText(this.discount, 2)
                .orEmpty()
                .replace(".", ",")

        // The reservation flag is true only for ZamowienieOdb, the same rule
        // setHeaderDataForNewDocument applies to new documents.
        _reservedChange = type == DocumentType.ZamowienieOdb.value

        // Any type other than ZamowienieOdb or Offer, including a null type, falls into the
        // Purchase branch.
        if (type == DocumentType.ZamowienieOdb.value || type == DocumentType.Offer.value)
            tradeOperationType = TradeOperationType.Sale
        else
            tradeOperationType = TradeOperationType.Purchase
    }

    ///<summary> 
    /// Kopiuje obiekt DocumentOrder
    /// </summary>
    /// <returns>Skopiowany obiekt</returns>
    public override fun clone(): Any {
        // The cast throws ClassCastException if super.clone ever returns an object that is not a
        // DocumentOrderBL.
        return super.clone() as DocumentOrderBL
    }

    /// <summary>
    /// Inicjalizuje dokument w trybie edycji
    /// </summary>
    public override fun editDocument(): Boolean {
        // Each time edit mode starts the prepayment is reset to zero, so a saved order never
        // reopens with an amount that would create a second cash document.
        currentPayAmount = BigDecimal("0.0")

        if (type == DocumentType.ZamowienieOdb.value || type == DocumentType.Offer.value)
            tradeOperationType = TradeOperationType.Sale
        else
            tradeOperationType = TradeOperationType.Purchase

        getBehaviors("CurrentPayAmount")
        getBehaviors("CustomerId")
        getBehaviors("WarehouseId")
        getBehaviors("AutoReservation")

        // The extra header fields are looked up only when the document is read-only; getBehaviors
        // returns ReadOnly for them only in that state.
        if (isReadOnly) {
            getBehaviors("IssueDate")
            getBehaviors("CompletionDate")
            getBehaviors("SourceDocNumber")
            getBehaviors("Remarks")
            getBehaviors("Discount")
            getBehaviors("DiscountMode")

            if (type == DocumentType.ZamowienieOdb.value)
                getBehaviors("Priority")

            getBehaviors("WorthNet")
            getBehaviors("WorthGross")
        }

        return true
    }

    /// <summary>
    /// Zapisuje dokument i zarządza powiązanym dokumentem kasowym.
    /// </summary>
    /// <returns>Wynik zapisu dokumentu bazowego.</returns>
    public override fun saveDocument(): Boolean {
        // If the base save fails, the method returns false before any cash document or
        // order-proposal change takes place.
        if (super.saveDocument()) {
            // For a new non-Offer order the prepayment entered by the user is copied into
            // worthPayments; for an Offer worthPayments is left unchanged.
            if (state == EntityState.New) {
                if (type != DocumentType.Offer.value)
                    worthPayments = Cloner.clone(currentPayAmount)
            }
        } else {
            return false
        }

        // The cash document is handled after the base save succeeds, so a failed save never
        // creates a Kp or Kw.
        manageFinancialDocument()
        val orderProducer = docOrderProducer
        // If the order came from an order proposal, that proposal's status is set to 1 once this
        // order saves; with no proposal linked nothing is changed.
        orderProducer?.status = 1
        return true
    }


    /// <summary>
    /// Metoda zarządza dodaniem do bazy dokumentu fakturowego
    /// </summary>
    protected override fun manageTradeDocument() {
        // Jeżeli istnieje już dokument handlowy, to nie zmieniamy nic
        if (_tradeDocument == null) {
            // Sprawdzamy czy trzeba dodać dokument fakutrowy
            val typeAfterVerification = createAdditionalDocumentsAfterVerification
            // An invoice is added only when no trade document is attached yet, the verification
            // result asks for a Faktura, and the user may create one; if any check fails nothing
            // happens.
            if (typeAfterVerification != null && typeAfterVerification == DocumentType.Faktura.value
                && DocumentAccess.canCreateNewDocument(DocumentType.Faktura.value, StringBuffer())
            ) {
                // The invoice is dated with the current time, not with this order's visit date.
                var doc = DocumentTradeBL(Date())

                // Tworzymy nowy dokument
                doc.createNewDocument(DocumentType.Faktura.value, customerId, false, null, null, null)
                // The invoice is created without a customer context and without a visit of its
                // own.
                doc.setIsCreateVisit(false)

                // The invoice is linked to this one order only, through connectOrderDocuments,
                // before it is saved and persisted.
                var list: MutableList<Document> = ArrayList<Document>()
                list.add(this)

                // Ustawiamy dane na dokumencie
                doc.connectOrderDocuments(list, null)

                doc.saveDocument()
                doc.persist()
            }

        }
    }

    /// <summary>
    /// Ustawia flagę dokumentu jako usunięty. Zmienia stan dokumentu.
    /// </summary>
    public override fun deleteDocument() {
        // Deleting only changes the entity state; a document that does not exist yet, or a
        // read-only one, is left as it is without any message.
        if (status != DocumentStatus.KDocumentNotExists.value && !isReadOnly) {
            state = EntityState.Deleted
        }
    }

    /// <summary>
    /// Ustawia domyślne dane podczas tworzenia nowego dokumentu
    /// </summary>
    public override fun setHeaderDataForNewDocument() {
        // The document always belongs to the user currently logged in, whatever userId it had
        // before.
        userId = ApplicationContext.getInstance().applicationInfo.userId
        _reservedChange = (type == DocumentType.ZamowienieOdb.value)

        // A visitDate set earlier, for example by the Date constructor, is kept; only a missing
        // one becomes the application's current date and time.
        if (visitDate == null) {
            visitDate = Application.getInstance().application.getCurrentDateTime()
        }

        // issueDate and createDate follow visitDate, while fullIssueDate is the real current time,
        // so a document created for an earlier day has fullIssueDate later than issueDate.
        issueDate = Cloner.clone(visitDate)
        fullIssueDate = Date()
        createDate = Cloner.clone(visitDate)

        // The completion date comes from initCompletionDate and is copied, so later changes to it
        // do not touch the value that method returned.
        completionDate = Cloner.clone(initCompletionDate())
        getBehaviors("AutoReservation")

        val defaultPriceForme = readDefaultPriceForm()
        priceForm = defaultPriceForme.value
    }

    /// <summary>
    /// Tworzenie nowego dokumentu
    /// </summary>
    /// <param name="documentType">Jeden z typów dokumentów zamówienia</param>
    /// <param name="customerId">W przypadku tworzenia dokumentu w trakcie wizyty u klienta, należy przekazać Id tego klienta, w innych przypadkach takie ID można przekazać opcjonalnie.</param>
    /// <param name="hasCustomerContext">Czy dany obiekt ma kontekst klienta (czy dotyczy wizyty)</param>
    /// <param name="routeId">Trasa</param>
    /// <returns>Czy udało się (nie udało się) utworzyć dokument</returns>
    public override fun createNewDocument(
        documentType: Int,
        customerId: Int?,
        hasCustomerContext: Boolean,
        routeId: Int?,
        documentsList: List<pl.zallatia.android.wapromobile.entity.document.Document>?,
        documentEntity: Document?
    ): Boolean {
        // setDefaults runs first so that the type, customer and route set below are not
        // overwritten by it.
        setDefaults()

        type = documentType

        // A null customerId leaves any customer that is already set in place.
        if (customerId != null)
            this.customerId = customerId

        this.setHasCustomerContext(hasCustomerContext)
        this.routeId = routeId

        val message: StringBuffer = StringBuffer()

        // Permission to create the visit is checked before the document type is considered; if it
        // fails, the message is stored and false is returned.
        val canCreateVisit = super.canCreateVisit(visitDate, message)

        if (canCreateVisit) {
            if (documentType == DocumentType.ZamowienieOdb.value) {
                // Only ZamowienieOdb also checks for a customer blockade on the visit date; a
                // blocked customer stops creation and the blockade message is stored.
                if (checkCustomerBlockade(visitDate, message)) {
                    // Pobieramy domyślne parametry rezerwacji
                    autoReservation = ParameterManager.getInteger(ParameterType.AutoOrderReservation)
                    priority = DocumentPriority.KPriorityMedium.value
                    tradeOperationType = TradeOperationType.Sale

                    return doNewOrder()
                } else {
                    this.message = message.toString()
                    return false
                }
            } else if (documentType == DocumentType.ZamowienieDost.value) {
                //Zamówienie dostawcy
                tradeOperationType = TradeOperationType.Purchase
                return doNewOrder()
            } else if (documentType == DocumentType.Offer.value) {
                // Oferta
                tradeOperationType = TradeOperationType.Sale
                return doNewOrder()
            } else {
                // For any other type the method returns true but does not fill header data,
                // because doNewOrder is not called.
                return canCreateVisit
            }
        } else {
            // Użytkownik nie ma uprawnień do tworzenia dokumentu
            this.message = message.toString()
            return canCreateVisit
        }
    }

    /// <summary>
    /// Metoda udostępniana przez dziedziczące obiekty do wykonywania szczegółów tworzenia obiektu
    /// </summary>
    private fun doNewOrder(): Boolean {
        // Header data is filled only after the type and trade direction are set, because
        // setHeaderDataForNewDocument reads the type to set the reservation flag.
        setHeaderDataForNewDocument()

        return true
    }

    /// <summary>
    /// Kopiuje dane nagłówka z zamówienia dostawcy
    /// </summary>
    /// <param name="orderProducerDocumentId">DocumentId dokumentu zamówienia dostawcy</param>
    /// <returns>Czy udało się skopiować dane czy nie</returns>
    fun copyFromOrderProducer(orderProducerDocumentId: Int): Boolean {
        // The result of the lookup is stored even when it is null, so a failed lookup also clears
        // any proposal linked earlier.
        var _docOrderProducer = DocumentOrderProducer.find(orderProducerDocumentId)
        docOrderProducer = _docOrderProducer

        if (_docOrderProducer == null)
            return false

        // Nie ma dostępu do tego magazynu
        val warehouseId = _docOrderProducer.warehouseId

        if (warehouseId != null) {
            // A read-only warehouse on the proposal blocks the copy; the message is set only if
            // the warehouse record is found, otherwise false is returned with no message.
            if (ResourceAssignment.IsReadOnly(AppCardIdentifier.Warehouse, warehouseId)) {
                var warehouse = Warehouse.find(warehouseId)

                if (warehouse != null)
                    message = "Nie masz uprawnień do wystawiania dokumentów z magazynu ${warehouse.name}"

                return false
            }
        }

        // Sprawdzamy uprawnienia na dodawanie
        val accessDefRepo = AccessDefinitionRepository(null)
        val accessDefMsg: StringBuffer = StringBuffer()

        val accessType: AccessCode = AccessCode.KAccZamOdb
        val accessMode: AccessRange = AccessRange.KDodawanie

        // Copying needs the right to add KAccZamOdb documents; if that right is missing, the
        // access message from the repository becomes this document's message.
        if (accessDefRepo.CheckAccessDefinition(accessType, accessMode, null, accessDefMsg)) {
            // A document copied from a proposal always has auto-reservation set to 1, and its
            // issue date becomes the proposal's order date.
            autoReservation = 1
            this.warehouseId = _docOrderProducer.warehouseId
            issueDate = _docOrderProducer!!.orderDate

            fullIssueDate = Date()
            remarks = _docOrderProducer.remarks

            return true
        } else {
            message = accessDefMsg.toString()
            // Nie ma dostępu do zamówienia odbiorcy
            return false
        }
    }

    /// <summary>
    /// Kopiuje pozycje z zamówienia dostawcy
    /// </summary>
    private fun loadDetailsFromOrderProducer() {
        // The current lines are cleared before anything is added, so if the proposal has no detail
        // list the document ends up with no lines.
        clearDocumentDetailsList()

        var productWarehouse: ProductWarehouse?

        var orderDetails: MutableList<DocumentOrderDetail> = ArrayList<DocumentOrderDetail>()

        // Obsługa zamawiania propozycji zamówienia odbiorcy
        if (docOrderProducer != null) {
            val detailList = docOrderProducer?.detailList

            if (detailList != null) {
                for (detail: DocumentOrderProducerDetail in detailList) {
                    productWarehouse = ProductWarehouse.find(detail.productUniqueId)

                    // Only proposal lines whose product is stocked in this document's warehouse
                    // are taken; other lines are dropped without a message.
                    if (productWarehouse != null && productWarehouse.warehouseId == warehouseId) {

                        val docDetail =
                            DocumentOrderDetail(detail.productUniqueId, null)
                        docDetail.initialize(this, this.visitDate, false)
                        docDetail.unitId = detail.unitId
                        docDetail.userQuantity = detail.quantity

                        orderDetails.add(docDetail)
                    }
                }

                // All kept lines are added in one call after the loop, not one at a time.
                addAllDetails(orderDetails)
            }
        }
    }

    /// <summary>
    /// Określa, które pola formularza są edytowalne w zależności od stanu obiektu.
    /// </summary>
    /// <param name="propertyName">nazwa pola formularza</param>
    override fun getBehaviors(propertyName: String): PropertyBehavior? {
        var behaviorProp: PropertyBehavior

        val behaviors = ArrayList<Behavior>()
        var behavior: Behavior

        // For a saved or edited document the customer, warehouse, prepayment and both worth fields
        // cannot be edited.
        if (state != EntityState.New) {
            when (propertyName) {
                "CurrentPayAmount", "WorthNet", "CustomerId", "WorthGross", "WarehouseId" -> {

                    behavior = Behavior()
                    behavior.behaviorType = BehaviorType.ReadOnly
                    behavior.value = java.lang.Boolean.valueOf(true)

                    behaviors.add(behavior)
                }
            }

            // On a read-only document the date, remarks, discount and priority fields also become
            // ReadOnly; the list is cleared first so only one ReadOnly behavior remains.
            if (isReadOnly) {
                when (propertyName) {
                    "IssueDate", "CompletionDate", "SourceDocNumber", "Remarks", "Discount", "DiscountMode", "Priority" -> {
                        behaviors.clear()
                        behavior = Behavior()

                        behavior.behaviorType = BehaviorType.ReadOnly
                        behavior.value = java.lang.Boolean.valueOf(true)

                        behaviors.add(behavior)
                    }
                }
            }
        } else {
            //Kopiowanie
            if (propertyName == "WarehouseId" && isCopyDocument) {
                // For a new document, the warehouse is locked only when it is being copied from
                // another document.
                behaviors.clear()
                behavior = Behavior()

                behavior.behaviorType = BehaviorType.ReadOnly
                behavior.value = java.lang.Boolean.valueOf(true)

                behaviors.add(behavior)
            }
        }

        // AutoReservation is always ReadOnly, whatever the state; this replaces any behavior set
        // above.
        if (propertyName == "AutoReservation") {
            behaviors.clear()

            behavior = Behavior()
            behavior.behaviorType = BehaviorType.ReadOnly
            behavior.value = java.lang.Boolean.valueOf(true)

            behaviors.add(behavior)
        } else if (propertyName == "RouteKindId") {
            // RouteKindId has two behaviors, built from the current values on each call.
            behaviors.clear()

            behavior = Behavior()
            behavior.behaviorType = BehaviorType.Required
            // The route kind is required only while it is empty and a customer id is set; for
            // example routeKindId null and customerId 10 gives true.
            behavior.value = java.lang.Boolean.valueOf(routeKindId == null && customerId != null)

            behaviors.add(behavior)

            behavior = Behavior()
            // Editable only for a new document with a customer set
            behavior.behaviorType = BehaviorType.ReadOnly
            // The field can be edited only while the document is New and a customer object is
            // loaded; any other case gives true.
            behavior.value =
                java.lang.Boolean.valueOf(state != EntityState.New || _customer == null)

            behaviors.add(behavior)
        }

        // If this class adds no behavior for the property, the base class decides.
        if (behaviors.isEmpty()) {
            return super.getBehaviors(propertyName);
        }
        behaviorProp = PropertyBehavior(propertyName, behaviors);

        return behaviorProp
    }

    /// <summary>
    /// Generuje numer dokumentu w zależności od rodzaju dokumentu
    /// </summary>  
    protected override fun generateDocumentNumber() {
        // No number is generated until both the customer and the warehouse are known.
        if (customerId == null || warehouseId == null)
            return

        var substNumber: Int? = null

        var date: Date = Date()
        var repo: DocNumerationRepository = DocNumerationRepository(null)
        //1. Tworzenie numerów (bez) kontynuowania
        val type = DocumentType.getType(type ?: -1)
        // Only offers have special numbering: either they continue an earlier offer's number or
        // they restart at version 1; for other types substNumber stays null.
        if (type == DocumentType.Offer) {
            var docNumerationRepo: DocNumerationDefRepository = DocNumerationDefRepository(null)
            var category: DocumentCategory = DocumentCategory.Order
            var orderType: Int = -1

            orderType = this.type ?: -1

            var numerationDef =
                docNumerationRepo.getNumerationDef(category, orderType, warehouseId ?: 0)
            var documentNumberTemplate = numerationDef.templateMask.orEmpty()

            // An offer can continue its number only when the numeration template for this
            // warehouse contains "&".
            if (isOfferContinue && documentNumberTemplate.contains("&")) {
                // A continued offer keeps its number only while its customer is the one copied
                // from the source offer, or if none was recorded; in that case the number comes
                // from setContinueOfferNumber and the repository numbering is skipped.
                if (_initialCustomerId == null || _initialCustomerId == customerId) {
                    setContinueOfferNumber()
                    return
                } else {
                    // If the customer has changed since the copy, for example from 5 to 7,
                    // continuation is turned off, numbering restarts at version 1, and the user is
                    // shown a toast.
                    setIsOfferContinue(false)

                    substNumber = 1
                    version = 1

                    cannotContinueOffer()
                }
            } else {
                // Without "&" in the template, continuation is always turned off, even if it was
                // requested.
                substNumber = 1
                version = 1

                setIsOfferContinue(false)
            }
        }
        //2. Data wystawienia i stan docelowy (warehouse i  customer) tylko przy generowaniu
        if (visitDate != null && isDateNotOlderThan100Years(visitDate!!)) {
            // visitDate is used as the numbering date only when it is not more than 100 years old;
            // otherwise the current time is used.
            date = visitDate ?: Date()
        }

        var category: DocumentCategory = DocumentCategory.Order
        var orderType: Int = -1

        orderType = this.type ?: -1
        // The repository builds the number from the customer, order category, document type,
        // warehouse (0 if null), date and substNumber.
        setDocNumber(repo.getNumber(
            _customer,
            category,
            orderType,
            warehouseId ?: 0,
            date,
            substNumber,
            null
        ))
    }

    private fun cannotContinueOffer() {
        // The toast uses the application context, so it can be shown even without an activity
        // reference.
        Toast.makeText(
            Application.getInstance().application.applicationContext,
            CannotContinueOfferMsg,
            Toast.LENGTH_LONG
        ).show()
    }

    private fun setContinueOfferNumber() {
        val documentRepository = DocumentRepository(null)

        // numberValue identifies the offer being continued; copyFrom sets it from the source offer
        // when continuation is on.
        val number: Int? = numberValue
        val orderType: Int = if (type != null) type ?: -1 else -1

        val continueOfferDocNumber = documentRepository.getNewContinueOfferDocumentNumber(
            number,
            orderType,
            warehouseId ?: 0
        )

        // The repository returns a pair: the first item is the document number text and the second
        // is the version.
        version = continueOfferDocNumber.second

        this.number = continueOfferDocNumber.first
    }

    /// <summary>
    /// Ustawienie dodatkowych informacji przy zmianie klienta
    /// </summary>
    protected override fun setDataAfterSetCustomer() {
        // Without a loaded customer object, nothing here changes.
        val customer: Customer = this._customer ?: return

        // A copied document keeps the discount taken from its source; only other documents take
        // the customer's default discount.
        if (!isCopyDocument) {
            discount = Cloner.clone(customer.defDiscount)//Rabat dokumentu
        }

        val detailsList: MutableList<DocumentDetail>? = _documentDetails

        // When a copied document with lines gets a customer after the copy has finished, its lines
        // are recalculated against the source; if no source is stored, the method returns here and
        // the payment form below is not set.
        if (isCopyDocument && !doCopy && detailsList != null && detailsList.isNotEmpty()) {
            recalculatePosition(mSourceDocument ?: return)
        }

        // Ustawiamy formę płatności dla klienta
        val defaultPaymentForm = Cloner.clone(customer.defPaymentFormId)

        // Jeśli udało się pobrać poprawną wartość, to jej używamy
        if (defaultPaymentForm != null && defaultPaymentForm > 0) {
            // A payment form already chosen is kept; only an empty one takes the customer's
            // default. paymentTerm is still replaced with the customer's term whenever the default
            // form is positive, so a form of 3 with a term of 14 on a document that has form 2
            // keeps form 2 and gets term 14.
            if (paymentFormId == null)
                paymentFormId = defaultPaymentForm

            paymentTerm = Cloner.clone(customer.termReceivables)
        }
    }

    /// <summary>
    /// Ustawienie dodatkowych informacji przy zmianie magazynu
    /// </summary>
    override fun setDataAfterSetWarehouse() {
        val _numerationService = DocNumerationDefRepository(null)
        val _category: DocumentCategory = DocumentCategory.Order
        val _orderType = type ?: -1

        // Whether the number can be edited depends on the numeration definition for this document
        // type and the new warehouse (0 if null).
        if (_numerationService.IsNumberEditable(_category, _orderType, warehouseId ?: 0)) {
            setNumberEditable();
        }

        // Pozycje z zamowienia dostawcy
        if (docOrderProducer != null) {
            // Proposal lines are loaded again each time the warehouse changes, so only products
            // stocked in the new warehouse remain.
            loadDetailsFromOrderProducer()
        }
    }


    /// <summary>
    /// Sprawdza czy nagłówek dokumentu jest poprawny.
    /// </summary>
    override fun validateDocHeader(): Boolean {
        // The base header checks run first; if they fail, false is returned before any
        // order-specific check.
        if (super.validateDocHeader()) {
            val completionDate: Date? = completionDate

            if (completionDate != null) {
                // A completion date earlier than the issue date is reset to the issue date and
                // false is returned, so the next validation passes this check.
                if (completionDate < issueDate) {
                    this.message = FieldCompletionDateLabel
                    this.completionDate = Cloner.clone(issueDate)

                    return false
                }
            }
        } else {
            return false
        }

        // A null prepayment counts as zero, so no cash-document permission is needed.
        val tempAmount: BigDecimal = this.currentPayAmount ?: BigDecimal.ZERO

        // Only do this if there is something to do
        if (tempAmount > BigDecimal.ZERO) {
            var docType: DocumentType

            // A ZamowienieOdb prepayment needs the right to add Kp; any other order type needs the
            // right to add Kw.
            if (type == DocumentType.ZamowienieOdb.value)
                docType = DocumentType.Kp
            else
                docType = DocumentType.Kw

            // Check to see if user is allowed to create a document of this type
            val accessDefRepo = AccessDefinitionRepository(null)
            // The access check is run with KAccessMsgDontShow, and the fixed FieldZaliczkaLabel
            // text becomes the message instead.
            if (!accessDefRepo.CheckAccessDefinition(
                    docType,
                    AccessRange.KDodawanie,
                    AccessMsg.KAccessMsgDontShow,
                    null
                )
            ) {
                this.message = FieldZaliczkaLabel
                return false
            }
        }

        // A prepayment larger than the gross worth is reduced to it; with worthGross 100 and
        // currentPayAmount 120 the amount becomes 100 and false is returned, so the next
        // validation passes this check.
        if ((this.worthGross ?: BigDecimal.ZERO) < (this.currentPayAmount ?: BigDecimal.ZERO)) {
            this.message = FieldCurrPayAmountLabel

            this.currentPayAmount = Cloner.clone(this.worthGross)

            return false
        }

        // Sprawdzenie blokady klienta
        val date = Cloner.clone(visitDate)
        val msg: StringBuffer = StringBuffer()
        // The customer blockade is checked last, on a copy of visitDate; a blocked customer fails
        // validation with the blockade message.
        if (!checkCustomerBlockade(date, msg)) {

            this.message = msg.toString()
            return false;
        }

        return true;
    }

    /// <summary>
    /// Metoda zarządza powstaniem dokumentu kasowego (jeśli istnieje kwota przedpłaty) i jego statusem
    /// </summary>
    private fun manageFinancialDocument() {
        var amount = Cloner.clone(currentPayAmount)

        // A cash document is created only once, for a new order with a positive prepayment; saving
        // again, or saving a document that is no longer New, does not create another.
        if (state == EntityState.New && _financialDocument == null && amount != null && amount > BigDecimal.ZERO) {
            // ZamowienieOdb produces a Kp, and every other order type produces a Kw.
            val fdType =
                if (DocumentType.getType(type ?: -1) == DocumentType.ZamowienieOdb) DocumentType.Kp else DocumentType.Kw

            val message =
                if (DocumentType.getType(type ?: -1) == DocumentType.ZamowienieOdb) Application.getInstance().application.getResources()
                    .getString(R.string.createKPMessage)
                else Application.getInstance().application.getString(R.string.createKWMessage)

            // Dodajemy komunikat o utworzeniu gotówkowego

            Toast.makeText(Application.getInstance().application as Context, message, 0).show()

            // The cash document uses the order's createDate, customer (0 if none) and route, is
            // created without its own visit, and gets one line whose amount is the prepayment and
            // whose title is the order number.
            val date = Cloner.clone(createDate)

            // Tworzymy nowy dokument
            _financialDocument = FinancialDocumentBL(customerId ?: 0, fdType, date, _routeId)
            _financialDocument!!.setIsCreateVisit(false)

            // Tworzymy pozycję dokumentu
            val fdDetail = FinancialDocumentDetail()

            fdDetail.amount = amount
            fdDetail.title = number

            _financialDocument!!.addDetail(fdDetail)
        }

        // Manage status financial document
        if (_financialDocument != null) {
            val orderStatus = status

            // Status is copied only while both documents are KNew or KPostponed; for example a
            // postponed order changes a new cash document to postponed, but a cash document in any
            // other status is left alone.
            if ((orderStatus == DocumentStatus.KNew.value || orderStatus == DocumentStatus.KPostponed.value) &&
                (_financialDocument!!.status == DocumentStatus.KNew.value || _financialDocument!!.status == DocumentStatus.KPostponed.value)
            ) {
                // Set financial document status
                if (_financialDocument!!.status != orderStatus) {
                    _financialDocument!!.status = orderStatus
                }
            }
        }
    }

    /// <summary>
    /// Method handles order document copy logic
    /// </summary>
    /// <param name="documentIdCopyFrom">Document id for source document</param>
    /// <returns>Status of operation</returns>
    override fun copyFrom(documentIdCopyFrom: Int?): Boolean {
        // doCopy stays true while the header is copied, so setDataAfterSetCustomer does not
        // recalculate lines in the middle of the copy; it is reset before the method returns after
        // an access decision.
        doCopy = true
        if (documentIdCopyFrom != null) {
            val sourceDocument: Document? = find(documentIdCopyFrom)
            // The source is stored even when it is null, which replaces any source stored by an
            // earlier copy.
            mSourceDocument = sourceDocument
            if (sourceDocument == null)
                return false

            var accessGranted: Boolean

            val repository = AccessDefinitionRepository(null)
            val message: StringBuffer = StringBuffer()

            // Check warehouse access
            if (ResourceAssignment.IsReadOnly(
                    AppCardIdentifier.Warehouse,
                    sourceDocument.warehouseId ?: 0
                )
            ) {
                // A read-only warehouse on the source refuses the copy; the message is set only if
                // the warehouse record is found.
                accessGranted = false
                var warehouse = Warehouse.find(sourceDocument.warehouseId ?: 0)

                if (warehouse != null)
                    this.message = "Nie masz uprawnień do wystawiania dokumentów z magazynu ${warehouse.name}"
            } else if (repository.CheckAccessDefinition(
                    DocumentType.getType(sourceDocument.type ?: -1),
                    AccessRange.KDodawanie,
                    null,
                    message
                )
            ) {
                // Permission is checked for the source document's own type, so copying a Kw-type
                // order needs Kw add rights, for example.
                accessGranted = true
                this.createDate = Date()

                this.type = sourceDocument.type
                this.subType = sourceDocument.subType
                this.discountMode = Cloner.clone(sourceDocument.discountMode)

                // A copied offer points back to its source, and when continuation is on it also
                // takes the source's numberValue, which setContinueOfferNumber uses later.
                if (sourceDocument.type == DocumentType.Offer.value) {
                    prevDocumentId = documentIdCopyFrom
                    if (isOfferContinue) {
                        numberValue = sourceDocument.numberValue
                    }
                }

                this.warehouseId = Cloner.clone(sourceDocument.warehouseId)
                this.customerId = Cloner.clone(sourceDocument.customerId)
                // The source customer is recorded so that generateDocumentNumber can tell if the
                // customer is changed after the copy.
                _initialCustomerId = Cloner.clone(sourceDocument.customerId)

                this.discount = Cloner.clone(sourceDocument.discount)
                this.priceForm = Cloner.clone(sourceDocument.priceForm)
                this.autoReservation = Cloner.clone(sourceDocument.autoReservation)
                // The completion date is reset to this document's visit date and is not taken from
                // the source.
                this.completionDate = Cloner.clone(visitDate)

                this.discount = sourceDocument.discount
                this.discountMode = sourceDocument.discountMode

                // Lines are copied only when the source has a detail list; the current lines are
                // cleared first.
                if (sourceDocument.documentDetailsList != null) {
                    clearDocumentDetailsList()

                    var orderDetails: MutableList<DocumentOrderDetail> =
                        ArrayList<DocumentOrderDetail>()
                    var isPermissionBlocked: Boolean = false

                    for (detail in sourceDocument.documentDetailsList) {
                        var productWarehouse = ProductWarehouse.find(detail.productUniqueId)

                        // Each copied line is rebuilt from its product and is kept only if that
                        // product is stocked in this document's warehouse.
                        if (productWarehouse != null && productWarehouse.warehouseId == warehouseId) {
                            val orderDetail = DocumentOrderDetail(detail.productUniqueId, null)
                            orderDetail.initialize(this, this.visitDate, false)
                            orderDetail.unitId = Cloner.clone(detail.unitId)

                            val quantity =
                                Cloner.clone(detail.userQuantity) ?: BigDecimal.ZERO
                            orderDetail.userQuantity = quantity

                            // Only the price for the document's price form is copied: the net
                            // price for KNetto, and the gross price otherwise.
                            if (priceForm == PriceForm.KNetto.value)
                                orderDetail.netPrice = Cloner.clone(detail.netPrice)
                            else
                                orderDetail.grossPrice =
                                    Cloner.clone(detail.grossPrice)

                            orderDetail.discount = Cloner.clone(detail.discount)

                            // Lines whose product has warehouseLock are skipped, and the user is
                            // told after the loop; for example a 3-line source with one locked
                            // product gives 2 lines and a toast.
                            if (orderDetail.productWarehouse?.product?.warehouseLock == true) {
                                isPermissionBlocked = true
                            } else {
                                orderDetails.add(orderDetail)
                            }
                        } else {
                            // A single product that is not stocked in this warehouse stops the
                            // whole copy: the method returns false and no lines are added, even
                            // ones that were accepted earlier.
                            accessGranted = false
                            this.message = "Ten dokument nie może być skopiowany."
                            break
                        }
                    }

                    // Accepted lines are added in one call, only if the copy was not stopped.
                    if (accessGranted) {
                        addAllDetails(orderDetails)
                    }

                    if (isPermissionBlocked) {
                        // informujemy o odrzuceniu zablokowanych artyków
                        Toast.makeText(
                            Application.getInstance().application.applicationContext,
                            "Pominięto zablokowane artykuły.",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            } else {
                accessGranted = false
                this.message = message.toString()
            }

            doCopy = false
            return accessGranted
        }

        return false
    }

    /// <summary>
    /// Metoda odpowdzialna za weryfikację, czy dany dokument może zostać usunięty.
    /// </summary>
    /// <returns>Jeżeli dokument może zostać usunięty zwracany jest true, w przeciwnym razie false</returns>
    override fun checkIfCanBeDeleted(): Boolean {
        // Deletion rules are those of the base Document; orders add no rule of their own.
        return super.checkIfCanBeDeleted()
    }

    /// <summary>
    /// Dokument zamówienia nie zadaje dodatkowego pytania
    /// </summary>
    override fun askExtraQuestion(): Boolean {
        // Order documents never ask the extra question that the base flow can ask.
        return false;
    }

    /// <summary>
    /// Pomoc w dopisaniu dokumentów oferty
    /// </summary>
    /// <param name="documentsList">Dokumenty oferty</param>
    /// <param name="context">Kontekst, do wyświetlania komunikatów</param>
    fun connectOfferDocuments(documentsList: List<Document>, context: Context?) {
        // The list must not be empty, because its first document supplies the warehouse and
        // prevDocumentId; an empty list throws IndexOutOfBoundsException.
        val firstElement = documentsList[0]

        this.warehouseId = Cloner.clone(firstElement.warehouseId)
        prevDocumentId = Cloner.clone(firstElement.documentId)

        // Counts lines left out because their quantity is zero; a null quantity throws because of
        // the !! check.
        var excludedCount: Int = 0

        // Kopiowanie pozycji
        for (doc in documentsList) {
            for (detail in doc.documentDetailsList) {
                var currentDetailClone: DocumentDetail =
                    detail.clone() as pl.zallatia.android.wapromobile.entity.document.DocumentDetail

                // compareTo is used instead of equals, so a zero written with any scale, such as
                // 0.00, counts as zero.
                if (currentDetailClone.quantity!!.compareTo(BigDecimal.valueOf(0)) != 0) {
                    currentDetailClone.state = EntityState.New

                    // The cloned line is marked New and its document ids are cleared, so it is no
                    // longer tied to the source document's row.
                    currentDetailClone.documentDetailId = null
                    currentDetailClone.orderDocumentId = null
                    currentDetailClone.tradeDocumentId = null

                    addDetail(currentDetailClone)
                } else {
                    excludedCount++
                }
            }
        }

        // The user is shown how many lines were skipped; for example one zero-quantity line among
        // five gives "Pominięte pozycje: 1" and four added lines.
        if (excludedCount > 0) {
            val message = String.format(ExcludedItem, excludedCount)
            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * The constant strings here are the user messages that the validation and copy methods store
     * in message or show in a toast.
     */
    companion object {
        private const val CannotContinueOfferMsg =
            "Uwaga! Po zmianie kontrahenta niemożliwa jest kontynuacja oferty."
        private const val FieldCompletionDateLabel =
            "Data realizacji zamówienia nie może być wcześniejsza niż data przyjęcia zamówienia. Daty zostaną wyrównane."
        private const val FieldCurrPayAmountLabel =
            "Wartość zaliczki nie może przekraczać wartości zamówienia. Zaliczka zostanie wyrównana do wartości zamówienia."
        private const val FieldZaliczkaLabel =
            "Zaliczka nie może być zarejestrowana ponieważ nie masz przyznanych uprawnień do wystawiania dokumentów kasowych"
        private const val ExcludedItem = "Pominięte pozycje: %d"

        /**
         * Loads a stored document in the OrderDocument context through the base Document.find.
         */
        fun find(documentId: Int) = Document.find(documentId, DocumentContextType.OrderDocument)

        /**
         * Guards against visit dates too far in the past, which generateDocumentNumber then
         * replaces with the current time when building a number.
         */
        private fun isDateNotOlderThan100Years(date: Date): Boolean {
            val tempCalendar = Calendar.getInstance()
            // The cutoff is the current moment minus 100 years.
            tempCalendar.add(Calendar.YEAR, -100)
            // A date exactly on the cutoff still counts as not older, because only dates strictly
            // before it fail.
            return !date.before(tempCalendar.time)
        }
    }

    /**
     * Reads and writes the backing _deliveryAddressId field directly, with no other side effect.
     */
    override var deliveryAddressId: Int?
        get() = _deliveryAddressId
        set(value) {
            _deliveryAddressId = value
        }

    /**
     * The customer id for the signature assignment is kept in _signatureAssignmentCustomerId and
     * is read and written as it is, with no checks.
     */
    override fun getSignatureAssignmentCustomerId(): Int? = _signatureAssignmentCustomerId

    override fun setSignatureAssignmentCustomerId(signatureAssignmentCustomerId: Int?) {
        _signatureAssignmentCustomerId = signatureAssignmentCustomerId
    }

    /**
     * Source document of the last copyFrom call; setDataAfterSetCustomer recalculates lines
     * against it.
     */
    private var mSourceDocument: Document? = null
    /**
     * Customer of the copied source document; generateDocumentNumber compares it with the current
     * customer to decide whether an offer can continue.
     */
    private var _initialCustomerId: Int? = null
    /**
     * True only while copyFrom copies the header, which stops setDataAfterSetCustomer from
     * recalculating lines during the copy.
     */
    private var doCopy: Boolean = false
}
