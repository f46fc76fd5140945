/*
 * Wraps a Bill that belongs to a trade document, copies the document's figures into the bill, and
 * creates, updates or deletes the cash documents (KP or KW) that settle it. The Document
 * constructor builds or reuses the bill and decides whether it is paid. updateFinancialDocument
 * then takes one of three paths, chosen by the document status and payment form, using repository
 * counts of the KP documents linked to the bill's id. Payments are applied to the bill, the stored
 * document or both, depending on the path. The companion sums open amounts per customer for income
 * or outcome bills.
 */
package pl.zallatia.android.wapromobile.entity.document

import ZallaTia.Common.ApplicationContext
import ZallaTia.Common.Entity.EntityElement
import ZallaTia.Common.Entity.EntityIdentity
import ZallaTia.Common.Entity.EntityState
import ZallaTia.Common.Exception.LibraryException

import android.widget.Toast

import java.math.BigDecimal
import java.util.ArrayList
import java.util.Date

import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.SysUtils
import pl.zallatia.android.wapromobile.repository.document.BillRepository
import pl.zallatia.android.wapromobile.repository.document.FinancialDocDetailRepository
import pl.zallatia.android.wapromobile.repository.document.FinancialDocumentRepository
import pl.zallatia.android.wapromobile.utils.Cloner

/**
 * The no-argument constructor leaves bill and the base document null, and updateFinancialDocument
 * dereferences bill with !! on its paths, so a usable instance needs bill set by one of the
 * secondary constructors.
 */
class BillBL @Throws(Exception::class) constructor() {
    var bill: Bill? = null
        private set
    var isSelected: Boolean = false
    /**
     * Set only by the Document constructor; updateFinancialDocument reads the customer, dates and
     * currency from it and mirrors payments onto it.
     */
    private var _baseDocument: Document? = null

    @Throws(Exception::class)
    constructor(aBill: Bill?) : this() {
        bill = aBill
    }

    /**
     * When aBaseDocument is null the safe calls lead into the first branch, so a blank income bill
     * with null links is created.
     */
    @Throws(Exception::class)
    constructor(aBaseDocument: Document?) : this() {
        isSelected = false
        _baseDocument = aBaseDocument
        if (aBaseDocument?.bill == null) {
            bill = Bill()
            bill?.type = BillType.KBillTypeIncome.getValue()
            bill?.payerId = aBaseDocument?.payerId
            bill?.customerId = aBaseDocument?.customerId
            bill?.documentId = aBaseDocument?.documentId
            // A new bill takes its user from the application-wide context, not from the document.
            bill?.userId = ApplicationContext.getInstance().applicationInfo.userId
            bill?.createDate = Cloner.clone(aBaseDocument?.createDate)
        } else {
            bill = aBaseDocument?.bill
        }
        // These copies run for both a new and an existing bill, so the bill always takes the
        // document's current number, dates, amounts and currency.
        bill?.number = aBaseDocument?.number
        bill?.issueDate = Cloner.clone(aBaseDocument?.issueDate)
        bill?.paymentDate = Cloner.clone(aBaseDocument?.paymentDate)
        bill?.worthGross = Cloner.clone(aBaseDocument?.worthGross)
        bill?.currPayAmount = Cloner.clone(aBaseDocument?.currentPayAmount)
        bill?.currencyWorthGross = Cloner.clone(aBaseDocument?.currencyWorthGross)
        bill?.currentPayCurrencyAmount = Cloner.clone(aBaseDocument?.currentPayCurrencyAmount)
        bill?.currencyWorthPayments = Cloner.clone(aBaseDocument?.currentPayCurrencyAmount)
        bill?.currencySymbol = Cloner.clone(aBaseDocument?.currencySymbol)
        bill?.currencyConverter = Cloner.clone(aBaseDocument?.currencyConverter)
        // rozliczenie jest zapłacone, gdy do zapłaty zostało mniej niż 0.01
        val ciag = SysUtils.zaokr((bill?.worthPayments?.toDouble() ?: 0.0) + (bill?.currPayAmount?.toDouble() ?: 0.0), 2)
        // The bill counts as paid when prior payments plus the current payment leave a remainder
        // strictly between -0.01 and 0.01; a small overpayment also counts, while a remainder of
        // 0.02 leaves it unpaid.
        val reszta = SysUtils.zaokr((bill?.worthGross?.toDouble() ?: 0.0) - ciag, 2)
        if (Math.abs(reszta) < 0.01)
            bill?.isPaid = true
        else
            bill?.isPaid = false
    }

    /**
     * A null bill or bill id is looked up as id 0; updateFinancialDocument calls this with Kp to
     * decide between updating, creating or removing a cash document.
     */
    @Throws(Exception::class)
    fun getFinancialDocumentsCount(aDocType: DocumentType?): Int {
        val financialDocumentRepository = FinancialDocumentRepository(null)
        val billId = bill?.billId ?: 0
        return financialDocumentRepository.getFinancialDocumentsCount(aDocType, billId)
    }

    /**
     * Queries the repository on every read with the bill id, or 0 when there is none; nothing is
     * cached.
     */
    val financialDocumentId: Int
        @Throws(Exception::class)
        get() {
            val financialDocDetailRepository = FinancialDocDetailRepository(null)
            val billId = bill?.billId ?: 0
            return financialDocDetailRepository.getFinancialDocumentId(billId)
        }

    /**
     * The branches are tested in order and only the first match runs, so a not-yet-existing
     * document goes down the first path even when it is paid by cash.
     */
    @Throws(Exception::class)
    fun updateFinancialDocument(status: DocumentStatus?, routeId: Int?) {

        // A KP is created here only for a positive current payment; a null or zero amount creates
        // nothing.
        if (status == DocumentStatus.KDocumentNotExists) {
            if ((bill!!.currPayAmount?.toDouble() ?: 0.0) > 0) {
                // Toast.show needs a thread with a Looper, so this path has to run on such a
                // thread.
                Toast.makeText(Application.getInstance().application, Application.getInstance().application.resources.getString(R.string.createKPMessage), Toast.LENGTH_SHORT).show()
                val financialDocumentHandler = FinancialDocumentBL(_baseDocument?.customerId
                        ?: 0, DocumentType.Kp, Cloner.clone(_baseDocument?.createDate), routeId)
                financialDocumentHandler.setIsCreateVisit(false)
                financialDocumentHandler.currencySymbol = _baseDocument?.currencySymbol
                financialDocumentHandler.currencyConverter = _baseDocument?.currencyConverter ?: BigDecimal.ONE
                financialDocumentHandler.currencyAmount = _baseDocument?.currentPayCurrencyAmount
                        ?: BigDecimal.ZERO
                // A one-element list, so the new cash document covers only this bill.
                val billList: List<Bill> = ArrayList()
                (billList as ArrayList<Bill>).add(bill!!)
                bill?.addFinancialDocument(financialDocumentHandler.createFinancialDocument(billList, false))
                // On this path the payment goes only to the base document, not to the bill; a null
                // current amount is applied as zero.
                if (_baseDocument != null) {
                    val aPaymentAmount = if (bill!!.currPayAmount != null) Cloner.clone(bill?.currPayAmount) else BigDecimal.ZERO
                    _baseDocument!!.AddPayment(aPaymentAmount)
                }
            }
        } else if (_baseDocument?.isPaidByCash() == true) {
            // The sign of this amount later selects KP or KW, and an absolute value below 0.01
            // counts as nothing left to pay.
            val amountToPay = SysUtils.zaokr(bill!!.WorthToPay(), 2)
            val count = getFinancialDocumentsCount(DocumentType.Kp)
            // With exactly one stored KP it is updated in place; a count above one matches neither
            // test and changes nothing.
            if (1 == count) {
                if (Math.abs(amountToPay) >= 0.01 && bill!!.financialDocument.size > 0) {
                    val financialDocumentBL = bill!!.financialDocument[0] as FinancialDocumentBL
                    financialDocumentBL.updateFinancialDocument(bill!!)
                    // The list is cleared and the updated document added back, so the bill ends up
                    // holding only that one.
                    bill!!.clearFinancialDocumentList()
                    bill!!.addFinancialDocument(financialDocumentBL as FinancialDocument)
                    // The same current amount is added to the bill and to the base document, with
                    // null taken as zero.
                    val aPaymentAmount = if (bill!!.currPayAmount != null) Cloner.clone(bill?.currPayAmount) else BigDecimal.ZERO
                    bill!!.AddPayment(aPaymentAmount)
                    val payAmount = if (bill!!.currPayAmount != null) Cloner.clone(bill?.currPayAmount) else BigDecimal.ZERO
                    if (_baseDocument != null)
                        _baseDocument!!.AddPayment(payAmount)
                }
            } else if (0 == count) { // kp nie ma - wiec sprawdzamy, czy dla faktury całościowej zaplata jest wieksza niz 0
                // For a positive document total a KP is made only when the bill allows automatic
                // creation; it is created even if nothing is left to pay, but payments are added
                // only when the remainder is at least 0.01.
                if ((_baseDocument?.worthGross?.toDouble() ?: 0.0) > 0.0) {
                    if (bill!!.isAutomaticCreateNewKP) {
                        val financialDocumentHandler = FinancialDocumentBL(_baseDocument!!.customerId
                                ?: 0, DocumentType.Kp, _baseDocument?.createDate, routeId)
                        financialDocumentHandler.setIsCreateVisit(false)
                        financialDocumentHandler.currencySymbol = _baseDocument?.currencySymbol
                        financialDocumentHandler.currencyConverter = _baseDocument?.currencyConverter ?: BigDecimal.ONE
                        financialDocumentHandler.currencyAmount = _baseDocument?.currentPayCurrencyAmount
                                ?: BigDecimal.ZERO
                        val billList: List<Bill> = ArrayList()
                        (billList as ArrayList<Bill>).add(bill!!)
                        bill?.addFinancialDocument(financialDocumentHandler.createFinancialDocument(billList, false))

                        if (Math.abs(amountToPay) >= 0.01) {
                            val aPaymentAmount = Cloner.clone(bill?.currPayAmount)
                            bill!!.AddPayment(aPaymentAmount)
                            val payAmount = if (bill!!.currPayAmount != null) Cloner.clone(bill?.currPayAmount) else BigDecimal.ZERO
                            if (_baseDocument != null)
                                _baseDocument!!.AddPayment(payAmount)
                        }
                    }
                } else {
                    // dla faktury całościowej zaplata wynosi 0 lub mniej
                    if (Math.abs(amountToPay) >= 0.01) {
                        // tworzymy dok. KP lub KW
                        val financialDocumentHandler = FinancialDocumentBL(_baseDocument!!.customerId
                                ?: 0, if (amountToPay > 0) DocumentType.Kp else DocumentType.Kw, _baseDocument?.createDate, routeId)
                        // The handler above is a KP when amountToPay is positive and a KW when it
                        // is negative, so 25.00 gives a KP and -25.00 a KW.
                        financialDocumentHandler.setIsCreateVisit(false)
                        financialDocumentHandler.currencySymbol = _baseDocument?.currencySymbol
                        financialDocumentHandler.currencyConverter = _baseDocument?.currencyConverter ?: BigDecimal.ONE
                        financialDocumentHandler.currencyAmount = _baseDocument?.currentPayCurrencyAmount
                                ?: BigDecimal.ZERO
                        val billList: List<Bill> = ArrayList()
                        (billList as ArrayList<Bill>).add(bill!!)
                        bill?.addFinancialDocument(financialDocumentHandler.createFinancialDocument(billList, false))
                        val aPaymentAmount = Cloner.clone(bill?.currPayAmount)
                        bill!!.AddPayment(aPaymentAmount)
                        val payAmount = if (bill!!.currPayAmount != null) Cloner.clone(bill?.currPayAmount) else BigDecimal.ZERO
                        if (_baseDocument != null)
                            _baseDocument!!.AddPayment(payAmount)
                    }
                }
            }
        } else if (status == DocumentStatus.KNew && _baseDocument?.type == DocumentType.Faktura.getValue() && !_baseDocument?.isPaidByCash()!!) {
            // Undoes a cash settlement: it runs only when payments were recorded and exactly one
            // KP is stored for the bill.
            if ((bill!!.worthPayments?.toDouble() ?: 0.0) > 0.0 && getFinancialDocumentsCount(DocumentType.Kp) == 1) {
                // The first loaded document is taken; otherwise its id is read and it is found by
                // identity, and a missing id or a result of another type leaves fd null.
                val fd: FinancialDocumentBL?
                if (bill!!.financialDocument.size > 0) {
                    fd = bill!!.financialDocument[0] as FinancialDocumentBL
                } else {
                    val fdId: Int = financialDocumentId
                    if (fdId > 0) {
                        val fdRepository: FinancialDocumentRepository = FinancialDocumentRepository(null)
                        val fdIdentity = EntityIdentity("FinDocId", fdId )
                        val element: EntityElement? = fdRepository.find(fdIdentity)
                        fd = if (element is FinancialDocumentBL) element else null
                    } else {
                        fd = null
                    }
                }
                // Usuwanie dokumentu finansowego
                fd?.setState(EntityState.Deleted)
                // The state is set to Deleted before persist is called; with fd null both calls
                // are skipped, but the payment fields below are still reset.
                fd?.persist()
                // usuwanie płatności
                bill!!.clearFinancialDocumentList()
                bill!!.worthPayments = BigDecimal.ZERO
                bill!!.isPaid = false
                bill!!.currPayAmount = BigDecimal.ZERO
                _baseDocument!!.worthPayments = BigDecimal.ZERO
                // Both the bill and the document go back to unpaid with zero payments.
                _baseDocument!!.paid = 0
            }
        }
    }


    companion object {

        /**
         * Returns two values: the open total of the customer's income bills and the part of it
         * already past its payment date.
         */
        @JvmStatic
        @Throws(LibraryException::class, Exception::class)
        fun totalReceivables(_customerId: Int?): Array<BigDecimal> {
            return countTotal(_customerId, BillType.KBillTypeIncome)
        }

        /**
         * Same two values as totalReceivables, but for outcome bills.
         */
        @JvmStatic
        @Throws(LibraryException::class, Exception::class)
        fun totalLiabilities(_customerId: Int?): Array<BigDecimal> {
            return countTotal(_customerId, BillType.KBillTypeOutcome)
        }

        @Throws(LibraryException::class, Exception::class)
        private fun countTotal(_customerId: Int?, type: BillType): Array<BigDecimal> {
            val totalPriceSum: BigDecimal

            val billRepository = BillRepository(null)
            val bills: List<Bill>
            bills = billRepository.getBillList(_customerId, type)
            var totalPrice: BigDecimal = BigDecimal.ZERO
            var priceDue: BigDecimal = BigDecimal.ZERO
            for (bill in bills) {
                totalPrice = totalPrice.add(BigDecimal.valueOf(bill.WorthToPay()))
                val now = Date()
                // A bill with no payment date is never counted as overdue; the current time is
                // taken again for each bill.
                if (bill.paymentDate != null && bill.paymentDate!!.before(now)) {
                    priceDue = priceDue.add(BigDecimal.valueOf(bill.WorthToPay()))
                }
            }
            totalPriceSum = totalPrice
            return arrayOf(totalPriceSum, priceDue)
        }
    }

}
