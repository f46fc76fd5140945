/*
 * Holds the business logic of a financial document: it fills header data, checks the header and
 * positions before saving, controls deletion and numbering, and reports which fields the UI may
 * edit. A new document is built by setDefaults and setType, then checked by canCreateVisit against
 * the visit date, and only then given its dates, till and number settings. Details can be made
 * from bills, and the document totals are then summed from the details that are not marked
 * Deleted. The entity state (New or not) decides which fields getBehaviors reports as read-only.
 */
package pl.zallatia.android.wapromobile.entity.document

import ZallaTia.Common.ApplicationContext
import ZallaTia.Common.ApplicationInfo
import ZallaTia.Common.Entity.EntityState
import ZallaTia.Common.Validation.Behavior
import ZallaTia.Common.Validation.BehaviorType
import ZallaTia.Common.Validation.PropertyBehavior

import android.content.res.Resources

import java.math.BigDecimal
import java.math.MathContext
import java.util.Date

import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.cacheddictionary.CachedDictionaryManager
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.dictionary.Company
import pl.zallatia.android.wapromobile.repository.accessDefinition.AccessDefinitionRepository
import pl.zallatia.android.wapromobile.repository.accessDefinition.AccessRange
import pl.zallatia.android.wapromobile.repository.datarepository.dictionary.TillRepository
import pl.zallatia.android.wapromobile.repository.docNumeration.DocNumerationRepository
import pl.zallatia.android.wapromobile.repository.docNumeration.DocumentCategory
import pl.zallatia.android.wapromobile.utils.Cloner

@Suppress("IMPLICIT_CAST_TO_ANY")
class FinancialDocumentBL : FinancialDocument {

    //region [ Private Consts ]

    private val res: Resources = Application.getInstance().application.resources
    private val FieldNumberLabel = "Prosz\u0119 poda\u0107 numer dokumentu."
    private val FieldTillLabel = "Prosz\u0119 okre\u015bli\u0107 kas\u0119."
    private val FieldCountLabel = "Aby przej\u015b\u0107 dalej musisz doda\u0107 pozycje."
    private val FieldReadOnlyLabel = "Dokument zablokowany. Usuwanie zabronione."

    //endregion Private Consts

    //region [ Constructor ]

    constructor(aCustomerId: Int, aType: DocumentType, aIssueDate: Date?, routeId: Int?) : super() {

        // setDefaults runs first, so the type, dates, till, customer and route set after it take
        // precedence over whatever it assigns.
        setDefaults()
        setType(aType.value)
        setIssueDate(Cloner.clone(aIssueDate))
        // Issue and create dates both come from aIssueDate, while fullIssueDate holds the moment
        // of construction.
        setCreateDate(Cloner.clone(aIssueDate))
        fullIssueDate = Date()

        val applicationInfo = ApplicationContext.getInstance().applicationInfo

        val userId = applicationInfo.userId

        val company = CachedDictionaryManager.getInstance()
            .getFirstDictionaryElement(EntityType.Company) as? Company

        // The till is the company's default till when the first cached Company exists; otherwise
        // it is the user's till, where 0 means none and becomes null. setHeaderDataForNewDocument
        // repeats this choice, so any change has to be made in both places.
        if(company != null)
            setTillId(Cloner.clone(company.getDefaultTillId()))
        else{
            val tillRepo = TillRepository(null)

            val tillId = tillRepo.getTillIdForUser(userId)

            if(tillId != 0)
                setTillId(Cloner.clone(tillId))
            else
                setTillId(null)
        }

        setCustomerId(aCustomerId)
        setRouteId(routeId)

    }

    /**
     * Passes every stored field straight to the base class, with no defaults and no till lookup.
     */
    constructor(
        finDocId: Int?,
        type: Int?,
        status: Int?,
        customerId: Int?,
        payerId: Int?,
        userId: Int?,
        tillId: Int?,
        number: String?,
        issueDate: Date?,
        createDate: Date?,
        amount: BigDecimal?,
        remarks: String?,
        remoteDelFlag: Int?,
        printCount: Int?,
        numberValue: Int?,
        currencyAmount: BigDecimal?,
        currencySymbol: String?,
        currencyConverter: BigDecimal?,
        attributeValueBinarySignatureCustomerId: Int?,
        attributeValueBinarySignatureUserId: Int?
    ) : super(
        finDocId,
        type,
        status,
        customerId,
        payerId,
        userId,
        tillId,
        number,
        issueDate,
        createDate,
        amount,
        remarks,
        remoteDelFlag,
        printCount,
        numberValue,
        currencyAmount,
        currencySymbol,
        currencyConverter,
        attributeValueBinarySignatureCustomerId,
        attributeValueBinarySignatureUserId
    )

    /**
     * Sets only the visit date, which createNewDocument later checks and uses for the header
     * dates.
     */
    constructor(date: Date?) : super() {
        setVisitDate(date)
    }

    //endregion Constructor

    //region [ Menage ]

    override fun createNewDocument(documentType: Int, routeId: Int): Boolean {

        setDefaults()
        setType(documentType)

        // A routeId of -1 or less leaves the route as setDefaults left it.
        if (routeId > -1)
            setRouteId(routeId)

        val validState = StringBuffer()

        // canCreateVisit writes its reason into validState; on failure the header stays unfilled
        // and that reason becomes the message.
        val isOk = super.canCreateVisit(visitDate, validState)

        if (isOk) {
            setHeaderDataForNewDocument()
        } else {
            setMessage(validState.toString())
        }

        return isOk
    }

    override fun setHeaderDataForNewDocument() {

        // Without a visit date, the application's current date and time is used, and the issue and
        // create dates follow it.
        if (_visitDate == null) {
            setVisitDate(Application.getInstance().application.currentDateTime)
        }
        setIssueDate(Cloner.clone(visitDate))
        fullIssueDate = Date()
        setCreateDate(Cloner.clone(visitDate))

        val applicationInfo: ApplicationInfo = ApplicationContext.getInstance().applicationInfo

        val userId = applicationInfo.userId

        val company = CachedDictionaryManager.getInstance()
            .getFirstDictionaryElement(EntityType.Company) as? Company

        if(company != null)
            setTillId(Cloner.clone(company.getDefaultTillId()))
        else{
            val tillRepo = TillRepository(null)

            val tillId = tillRepo.getTillIdForUser(userId)

            if(tillId != 0)
                setTillId(Cloner.clone(tillId))
            else
                setTillId(null)
        }

        if (ifNumberEditable()) {
            SetNumberEditable()
        }

    }

    override fun saveDocument() {

        super.saveDocument()
    }

    override fun validateDocHeader(): Boolean {

        val message : String

        // The number is checked before the till, so only the first failure is put into the
        // message.
        if (number.isNullOrEmpty()) {
            message = res.getString(R.string.FieldNumberLabel)
            setMessage(message)
            return false
        }

        // A till of -1 counts as missing, just like null.
        if (tillId == null || tillId == -1) {
            message = res.getString(R.string.FieldTillLabel)
            setMessage(message)
            return false
        }

        return true
    }

    override fun validateDocPosition(): Boolean {

        val message : String

        var cnt = 0
        // Only details not marked Deleted count; three details that are all deleted give 0, and
        // validation fails.
        for (detail in documentDetailsList) {
            if (detail.getState() != EntityState.Deleted)
                cnt++
        }

        if (cnt== 0) {
            message = res.getString(R.string.FieldCountLabel)
            setMessage(message)
            return false
        }

        return true
    }

    override fun deleteDocument() {

        val value = getStatus()
        val kDocumentNotExists = DocumentStatus.KDocumentNotExists.value

        // A null status counts as an existing document. A read-only document, or one whose status
        // is KDocumentNotExists, is left unchanged without any message.
        if ((value == null || value != kDocumentNotExists) && isReadOnly() == false) {
            setState(EntityState.Deleted)
        }
    }

    override fun editDocument() {

        if (ifNumberEditable()) {
            SetNumberEditable()
        }

        getBehaviors("TillId")
    }

    override fun generateDocumentNumber() {
        val docNumerationRepository = DocNumerationRepository(null)

        // The number depends on customer, type (null becomes 0), till and issue date, so these
        // must be set before this call.
        val newDocNumber = docNumerationRepository.getNumber(customer, DocumentCategory.FinancialDocument, type ?: 0,
            tillId, issueDate, null, null
        )

        setDocNumber(newDocNumber)
    }

    override fun checkIfCanBeDeleted(): Boolean {

        // The read-only check comes first, so no repository lookup is made for a locked document.
        if(isReadOnly())
        {
            setMessage(res.getString(R.string.FieldReadOnlyLabel))
            return false
        }

        val accessDefinitionRepository = AccessDefinitionRepository(null)

        val validState = StringBuffer()
        // A null type becomes 0, which getType turns into InvalidDocType for the access check.
        val isOk = accessDefinitionRepository.CheckAccessDefinition(
            DocumentType.getType(type ?: 0),
            AccessRange.KUsuwanie,
            null, validState
        )

        if(!isOk)
            setMessage(validState.toString())

        return isOk
    }

    override fun getBehaviors(propertyName: String): PropertyBehavior? {

        val state : EntityState= getState()

        var behaviors : ArrayList<Behavior>? = null

        // A saved document locks CustomerId and TillId. A New one locks Number unless
        // ifNumberEditable allows editing. Any other name keeps behaviors null.
        when {
            state != EntityState.New
            -> behaviors = when(propertyName){

                ("CustomerId")
                -> {
                    val behavior = Behavior()
                    behavior.setBehaviorType(BehaviorType.ReadOnly)
                    behavior.setValue(true)
                    arrayListOf(behavior)
                }

                ("TillId")
                -> {
                    val behavior = Behavior()
                    behavior.setBehaviorType(BehaviorType.ReadOnly)
                    behavior.setValue(true)
                    arrayListOf(behavior)
                }
                else -> behaviors
            }

            state == EntityState.New
            -> behaviors = when(propertyName){

                ("Number")
                -> {
                    val behavior = Behavior()
                    behavior.setBehaviorType(BehaviorType.ReadOnly)

                    if(ifNumberEditable())
                        behavior.setValue(false)
                    else
                        behavior.setValue(true)

                    arrayListOf(behavior)
                }
                else -> behaviors
            }
        }

        when {

            // RouteKindId is decided in every state and overrides the branch above.
            propertyName == "RouteKindId"
            -> {
                behaviors = arrayListOf()
                val behavior = Behavior()
                behavior.setBehaviorType(BehaviorType.ReadOnly)
                // It is editable only while New with a customer and no route detail; for example,
                // a New document with a customer and a route detail stays read-only.
                behavior.setValue(state != EntityState.New || _customer == null || _routeDetail != null)
                behaviors.add(behavior)
            }
        }

        // With no rule of its own, for example TillId on a New document, the base class decides.
        return if(behaviors == null)
            super.getBehaviors(propertyName)
        else
            PropertyBehavior(propertyName, behaviors)
    }

    /**
     * Setting a customer or a warehouse changes nothing else on this document.
     */
    override fun setDataAfterSetCustomer() {
    }

    override fun setDataAfterSetWarehouse() {
    }

    //endregion Menage

    //region [ Calculation ]

    fun createFinancialDocument(bills: List<Bill>, loadBill: Boolean): FinancialDocument {

        for (bill in bills) {

            // Each bill gives one detail in the document's currency, which is PLN when no symbol
            // is set.
            val detBL: FinancialDocumentDetailBL =
                FinancialDocumentDetailBL(currencySymbol ?: "PLN", currencyConverter)
            val finDetBL: FinancialDocumentDetail = detBL.createDetail(bill, loadBill)

            if (loadBill) {

                val billWorthGross = bill.worthGross

                // With loadBill, the detail holds what is still owed, at DECIMAL128: worth 100.00
                // with payments of 30.00 gives 70.00; a null worthGross gives a null amount.
                finDetBL.setAmount(
                    billWorthGross?.subtract(bill.worthPayments, MathContext.DECIMAL128)
                )

                // The currency amount is set only for non-PLN documents, by the same subtraction
                // on the currency values.
                if (!(FinancialDocument.isPLN(getCurrencySymbol())))
                    finDetBL.setCurrencyAmount(
                        bill.currencyWorthGross?.subtract(
                            bill.currencyWorthPayments,
                            MathContext.DECIMAL128
                        )
                    )

            }

            addDetail(finDetBL)

        }

        // Returns this same document, now holding the added details.
        return this
    }

    fun updateFinancialDocument(aBill: Bill) {

        var currAmount: BigDecimal = BigDecimal.ZERO
        var docAmount: BigDecimal = BigDecimal.ZERO

        for (detail in documentDetailsList) {

            val currBillId = detail.billId

            if (currBillId != null) {
                // Every detail for this bill takes the bill's full gross worth, not the remaining
                // amount that createFinancialDocument used.
                if (currBillId == aBill.billId) {
                    detail.amount = Cloner.clone(aBill.worthGross)
                }
            }

            // Totals are summed over every detail not marked Deleted. Details
            // without a billId keep their amount but still count.
            if (detail.getState() != EntityState.Deleted) {
                // Example: details of 50 (this bill), 20 (deleted) and 30 (no bill); with the bill
                // updated to 60, the document amount becomes 90.
                docAmount = docAmount.add(detail.amount, MathContext.DECIMAL128)
                currAmount = currAmount.add(detail.currencyAmount, MathContext.DECIMAL128)
            }

        }

        // The currency total is stored for PLN documents too.
        setCurrencyAmount(currAmount)
        amount = docAmount
    }

    //endregion Calculation

}
