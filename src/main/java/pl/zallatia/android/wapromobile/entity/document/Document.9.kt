package pl.zallatia.android.wapromobile.entity.document

import ZallaTia.Common.Entity.EntityIdentity
import ZallaTia.Common.Entity.EntityState
import ZallaTia.Common.Logger
import android.widget.Toast
import java.math.BigDecimal
import java.math.MathContext
import java.util.Date
import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.cacheddictionary.ParameterManager
import pl.zallatia.android.wapromobile.entity.BasePersistanceEntityElement
import pl.zallatia.android.wapromobile.entity.customer.Customer
import pl.zallatia.android.wapromobile.entity.customer.CustomerBlockade
import pl.zallatia.android.wapromobile.entity.parameter.ParameterType
import pl.zallatia.android.wapromobile.entity.sku.PriceForm
import pl.zallatia.android.wapromobile.repository.DocumentContextType
import pl.zallatia.android.wapromobile.repository.accessDefinition.AccessDefinitionRepository
import pl.zallatia.android.wapromobile.repository.accessDefinition.AccessRange
import pl.zallatia.android.wapromobile.repository.docNumeration.DocumentNumber
import pl.zallatia.android.wapromobile.repository.document.DocumentRepository
import pl.zallatia.android.wapromobile.utils.preferences.AppConfigurationPref

abstract class Document : BasePersistanceEntityElement(), Cloneable, Comparable<Document> {

    companion object {

        @JvmStatic
        fun find(documentId: Int): Document? {
            // Looks the document up without a repository context.
            return find(documentId, DocumentContextType.NoContext)
        }

        @JvmStatic
        fun findBySourceDocNumber(number: String?): Document? {
            return DocumentRepository(null).findBySourceDocNumber(number) as Document?
        }

        @JvmStatic
        fun find(documentId: Int, documentContext: DocumentContextType?): Document? {
            return DocumentRepository(null)
                .find(EntityIdentity("DocumentId", documentId), documentContext) as Document?
        }
    }

    private var _DocType_docWh: Int? = null

    private var _priceForm_docWh: Int? = null

    private var _verificationEnded: Boolean? = null

    /* POLE POMOCNICZE*/

    private var _createAdditionalDocumentsAfterVerification: Int? =
            DocumentType.InvalidDocType.value

    private var _wzWithoutTradeDocument: Boolean? = null

    private lateinit var _documentDetails: List<DocumentDetail>

    /*OBIEKT powiązany*/
    private lateinit var _warehouseDocuments: List<Document>

    private val FieldReadOnlyMessage: String

    private var _message: String? = null

    private var _documentId: Int? = null

    private var _type: Int? = null

    private var _priceForm: Int? = null

    private var _paymentTerm: Int? = null

    private var _worthGross: BigDecimal? = null

    private var _worthPayments: BigDecimal? = null

    private var _customer: Customer? = null

    /*Sprawdza czy kontrahent nie ma banowanych należnosci , wartości dokumentu przekraczają limity itd*/
    fun checkCustomerBlockade(currDate: Date?, message: StringBuffer): Boolean {

        // A missing customer skips every check below, so the method returns true with an empty
        // message.
        val customerMissing = this._customer == null
        var result = true

        // sprawdzenie blokady obrotu magazynowego
        if (!customerMissing) {
            if (_customer!!.isWarehouseLock == true) {
                result = false
                message.append("Tego dokumentu nie można wystawić z powodu " + "istniejącej blokady obrotu magazynowego kontrahenta.")
            }
        }


        // dokumenty, dla których nie sprawdza się należności
        val isTradeDoc = result && !customerMissing
                && (if (DocumentType.getType(this._type?:-1) == DocumentType.Offer) true else (if (DocumentType.getType(this._type?:-1) == DocumentType.ZamowienieOdb) !ParameterManager.getBoolean(ParameterType.BlockOrderFromBlockedCustomer) else false))

        if (result && !customerMissing && !isTradeDoc) {
            val customerBlockade = CustomerBlockade.getCustomerBlockade(
                _customer!!.saleLock
                        ?: 0
            )

            when (customerBlockade) {
                CustomerBlockade.BlockAll -> {
                    // sprzedaż zablokowana bez warunków
                    result = false
                    message.append("Tego dokumentu nie można wystawić ponieważ sprzedaż dla kontrahenta została zablokowana.")
                }

                CustomerBlockade.BlockOverdue, CustomerBlockade.BlockOverdueOverLimit -> {
                    // sprawdź przeterminowane należności
                    val overdueWorth = _customer!!.calcOverdueWorth(currDate)

                    if (customerBlockade == (CustomerBlockade.BlockOverdue)) {
                        if (overdueWorth > BigDecimal.ZERO) {
                            result = false
                            message.append("Przekroczono limit kupiecki.\nSprzedaż zablokowana.")
                        }
                    } else {
                        // przeterminowane należności ponad limit kupiecki
                        if (overdueWorth > (_customer!!.tradeCredit ?: BigDecimal.ZERO)) {
                            result = false
                            message.append("Przekroczono limit kupiecki.\nSprzedaż zablokowana.")
                        }
                    }
                }

                CustomerBlockade.BlockAllOverLimit, CustomerBlockade.BlockOverLimitOrOverdue -> {
                    // sprawdź limit

                    var paymentValue = BigDecimal.ZERO
                    val wPaymentTerm = _paymentTerm ?: 0
                    val wTypeDocument = DocumentType.getType(
                        this._type
                                ?: -1
                    )

                    // wartość dokumentów magazynowych
                    val wWarehouseWorth: BigDecimal = calcWarhehouseDocumentsWorth()

                    // docelowy limit kupiecki
                    var limit =   _customer!!.tradeCredit.safeBigDecimal()

                    // The unpaid document value counts towards the limit only with a payment term
                    // above zero or for the listed warehouse types. Otherwise only overdue and
                    // warehouse worth count.
                    if ( wPaymentTerm > 0
                        || (wTypeDocument == DocumentType.Wz
                                || wTypeDocument == DocumentType.RW
                                || wTypeDocument == DocumentType.PW
                                || wTypeDocument == DocumentType.PZ
                                || wTypeDocument == DocumentType.Su
                                || wTypeDocument == DocumentType.Mw)
                    ) {

                        paymentValue =
                            (this._worthGross ?: BigDecimal.ZERO).subtract(_worthPayments ?: BigDecimal.ZERO, MathContext.DECIMAL128)
                    }

                    // Example: gross 1000, payments 200, overdue 300, warehouse 500 gives 800 +
                    // 300 + 500 = 1600. Against a limit of 1500 this blocks the sale. Sums use
                    // DECIMAL128, which rounds to 34 significant digits.
                    val blockValue = paymentValue.add(calcOverdueWorth(),MathContext.DECIMAL128)
                        .add(wWarehouseWorth,MathContext.DECIMAL128)

                    // Reaching the limit exactly already blocks the sale, since the test is >=.
                    if (customerBlockade == (CustomerBlockade.BlockAllOverLimit)) {
                        // sprawdz limit
                        if (blockValue >= limit) {
                            result = false
                            message.append("Przekroczono limit kupiecki.\nSprzedaż zablokowana.")
                        }
                    } else {
                        // sprawdz limit ALBO przeterminowane należności

                        if (blockValue >= limit) {
                            result = false
                            // An exact tie adds the zero-limit line. With a null trade credit the
                            // limit is zero, so a zero block value lands here.
                            if (blockValue.compareTo(limit) == 0) {
                                message.append("Przekroczono limit kupiecki.\nSprzedaż zablokowana.\nZerowa wartość limitu kupieckiego.")
                            } else {
                                message.append("Przekroczono limit kupiecki.\nSprzedaż zablokowana.")
                            }

                        } else if (_customer!!.calcOverdueWorth(currDate) > BigDecimal.ZERO) {
                            result = false
                            message.append("Przekroczono limit kupiecki.\nSprzedaż zablokowana.")
                        }
                    }
                }

                else -> {}
            }
        }

        return result
    }

    /*WARTOŚĆ DOKUMENTÓW POWIĄZANYCH*/
    fun calcWarhehouseDocumentsWorth(): BigDecimal {

        // This must be assigned before the call, or Kotlin throws
        // UninitializedPropertyAccessException.
        val notDeleletedWarehouseDocuments =
            _warehouseDocuments
        val documentRepository = DocumentRepository(null)

        var wIds = ""

        // Builds a comma-separated id list such as "12,15". Documents without an id are skipped,
        // and an empty list gives "".
        for (warehouseDocument in notDeleletedWarehouseDocuments) {
            val documentId = warehouseDocument.documentId
            if (documentId != null) {
                wIds += (if (wIds.length > 0) "," else "") + documentId
            }
        }

        return documentRepository.calcWarhehouseDocumentsWorth(this, wIds)
    }



    fun calcOverdueWorth(): BigDecimal {
        return DocumentRepository(null).calcOverdueWorth(this)
    }


    open fun checkIfCanBeDeleted(): Boolean {

        // The read-only check runs first, so the access definition is queried only for editable
        // documents.
        if (isReadOnly) {
            setMessage(FieldReadOnlyMessage)
            return false
        }
        val message = StringBuffer();


        val accessDefinitionRepository = AccessDefinitionRepository(null)


        // On refusal the access check fills the buffer, and that text becomes the document
        // message.
        if (!accessDefinitionRepository.CheckAccessDefinition(DocumentType.getType(this.type
            ?: -1), AccessRange.KUsuwanie, null, message)
        ) {
            setMessage(message.toString())
            return false
        }
        return true
    }

    /*Ustawia wartość i numer dokumentu */
    fun setDocNumber(docNumber: DocumentNumber) {
        this.number = docNumber.number
        this.numberValue = docNumber.nextNumber
    }


    // odczytaj ostatnio wybrana i zapamietana forme platnosci
    internal fun readDefaultPriceForm(): PriceForm {

        var result = PriceForm.KNetto;


        val wAppCfg: AppConfigurationPref = Application.instance.application.appConfigurationPrefs

        when (DocumentType.getType(this._type ?: -1)) {
            // Each type has its own stored key. A missing key falls back to the current default,
            // and a stored value that maps to no price form falls back to net.
            DocumentType.Faktura -> result = PriceForm.getPriceForm(wAppCfg.getValue("FV_DefPriceForm", result.value))
                ?: PriceForm.KNetto
            DocumentType.Paragon -> result = PriceForm.getPriceForm(wAppCfg.getValue("PA_DefPriceForm", result.value))
                ?: PriceForm.KNetto
            DocumentType.Su -> result = PriceForm.getPriceForm(wAppCfg.getValue("SU_DefPriceForm", result.value))
                ?: PriceForm.KNetto
            DocumentType.Wz -> result = PriceForm.getPriceForm(wAppCfg.getValue("WZ_DefPriceForm", result.value))
                ?: PriceForm.KNetto
            DocumentType.Mw -> result = PriceForm.getPriceForm(wAppCfg.getValue("MW_DefPriceForm", result.value))
                ?: PriceForm.KNetto
            DocumentType.ZamowienieDost -> result = PriceForm.getPriceForm(wAppCfg.getValue("ZD_DefPriceForm", result.value))
                ?: PriceForm.KNetto
            DocumentType.ZamowienieOdb -> result = PriceForm.getPriceForm(wAppCfg.getValue("ZO_DefPriceForm", result.value))
                ?: PriceForm.KNetto
            else -> {}
        }

        return result;
    }

    private fun saveDefaultPriceForm() {

        try {

            var key = ""

            val wAppCfg: AppConfigurationPref = Application.instance.application.appConfigurationPrefs

            val currentPriceForm = priceForm
            if (currentPriceForm != null) {
                val value: Int = currentPriceForm

                when (DocumentType.getType(this._type ?: -1)) {
                    DocumentType.Faktura -> key = "FV_DefPriceForm"
                    DocumentType.Paragon -> key = "PA_DefPriceForm"
                    DocumentType.Su -> key = "SU_DefPriceForm"
                    DocumentType.Wz -> key = "WZ_DefPriceForm"
                    DocumentType.Mw -> key = "MW_DefPriceForm"
                    DocumentType.ZamowienieDost -> key = "ZD_DefPriceForm"
                    DocumentType.ZamowienieOdb -> key = "ZO_DefPriceForm"
                    else -> {}
                }

                // Types without a key store nothing, but the preferences are still saved.
                if (!key.isEmpty()) {
                    wAppCfg.setValue(key, value)
                }
                wAppCfg.Save()
            }
        } catch (ex: Exception) {
            val message = "Błąd w trakcie zapisu domyślnej formy płatności ${ex.message}"
            Logger.logMessage(Logger.LogType.Error, "Document/saveDefaultPriceForm ${message}");

            val toast = Toast.makeText(
                Application.instance.application.applicationContext,
                message,
                Toast.LENGTH_LONG
            )
            toast.show()
        }
    }


    fun getMessage(): String? {
        return _message
    }

    fun setMessage(message: String) {
        _message = message
    }

    /**
     * Forma ceny
     */
    var priceForm_docWh: Int?

        get() {
            _priceForm_docWh = this.priceForm;
            return _priceForm_docWh
        }
        set(value) {

            // This flag holds true when the new value equals the current one, so the recalculation
            // and warning below run only on a real change. _priceForm must be non-null here, or
            // the !! throws.
            val changed = _priceForm!! == value

            _priceForm_docWh = value


            if (!changed) {

                priceForm = value
                showWarningRecalculateValues()
            }

            onPropertyChange("PriceForm_docWh", _priceForm_docWh)
            modified()
        }


    private fun showWarningRecalculateValues() {

        val toast = Toast.makeText(
            Application.instance.application.applicationContext,
            "Uwaga! Nastąpiło przeliczenie pozycji dokumentu wg. wybranego algorytmu.",
            Toast.LENGTH_LONG
        )
        toast.show()
    }

    var docType_docWh: Int?
        get() = this._DocType_docWh
        set(value) {

            val isChanged: Boolean

            // Null to null is no change, null to a value or a value to null is a change, and
            // otherwise the two values are compared.
            if (_DocType_docWh == null) {

                isChanged = value != null

            } else if (value != null) {

                isChanged = _DocType_docWh != value

            } else {

                isChanged = true
            }

            this._DocType_docWh = value

            handleDocTypem_docWhChange(isChanged);

            onPropertyChange("DocType_docWh", _DocType_docWh)
            modified()
        }

    private fun handleDocTypem_docWhChange(isChanged: Boolean) {

        // Defaults are applied only to new documents, and only when the type was set to a real
        // value. A receipt defaults to gross, every other type to net. Behaviours are refreshed
        // even when nothing changed.
        if (this.state == EntityState.New && docType_docWh != null && isChanged) {
            if (_DocType_docWh != null && _DocType_docWh != -1) {
                if (_DocType_docWh == DocumentType.Paragon.value) {
                    priceForm_docWh = PriceForm.KBrutto.value
                } else {
                    priceForm_docWh = PriceForm.KNetto.value
                }
            }
        }

        val behaviors = this.getBehaviors("PriceForm_docWh")
        onPropertyBehaviorChange(behaviors)

    }

    var verificationEnded: Boolean?
        get() = this._verificationEnded
        set(value) {

            this._verificationEnded = value
        }

    // czy automatycznie generowac dokumenty po weryfikacji
    var createAdditionalDocumentsAfterVerification: Int?
        get() = this._createAdditionalDocumentsAfterVerification
                ?: DocumentType.InvalidDocType.value
        set(value) {

            this._createAdditionalDocumentsAfterVerification = value
        }

    // cecha WZ czy wystawiac go bez dokumentu handlowego
    var wzWithoutTradeDocument: Boolean?
        get() = this._wzWithoutTradeDocument
        set(value) {

            _wzWithoutTradeDocument = value
        }

    /*METODY*/
    // zwraca informacje czy dokument ma wlaściwy status do weryfikacji i czy jego typ jest obslużony podczas weryfikacji
    fun isDocumentForVerify(): Boolean {
        // REM and unlisted types are never verified. Listed types qualify only with status
        // KReceivedForEdit.
        val type = DocumentType.getType(this.type ?: -1);

        if (type != DocumentType.REM) {

            if (type == DocumentType.ZamowienieOdb
                || type == DocumentType.ZamowienieDost
                || type == DocumentType.Offer
                || type == DocumentType.Wz
                || type == DocumentType.PZ
                || type == DocumentType.Mw
                || type == DocumentType.MP
                || type == DocumentType.RW
                || type == DocumentType.PW
            ) {


                val docStatus = DocumentStatus.getType(this.status ?: -1)

                if (docStatus != DocumentStatus.KReceivedForEdit) return false
                return true
            }

        }
        return false
    }

    fun hasDetails(): Boolean {

        val type = DocumentType.getType(this.type ?: -1)
        val isRem = type == DocumentType.REM

        // Deleted details never count. For REM or a verifiable document any remaining detail
        // counts, otherwise only a non-zero quantity does.
        for (documentDetail in _documentDetails) {

            if (documentDetail.state != EntityState.Deleted) {

                if (isRem || isDocumentForVerify() || (documentDetail.userQuantity.safeBigDecimal().compareTo(BigDecimal.ZERO) != 0)) {
                    return true
                }

            }
        }
        return false
    }

    // pozycje z zerową ilością (indeks katalogowy lub identyfikator towaru)
    fun zeroQuantityPositions(): List<String> {
        val result = mutableListOf<String>()


        val type = DocumentType.getType(this.type ?: -1)
        val isRem = type == DocumentType.REM

        // REM documents never report zero-quantity positions.
        if (isRem) return result

        _documentDetails.forEach {

            // Details in state New are skipped here.
            if (it.state != EntityState.New) {
                if (it.userQuantity.safeBigDecimal().compareTo(BigDecimal.ZERO) == 0) {

                    // Falls back to the product id when there is no product or no catalog index.
                    result.add(it.productOpt?.catalogIndex ?: "${it.productUniqueId}")
                }
            }

        }
        return result
    }

    // sprawdz czy istnieja pozycje dokumentu dla tego samego indeksu
    fun hasDuplicatedDetails(): Boolean {
        // Compares each pair twice, so cost grows with the square of the detail count. The
        // identity check keeps a detail from matching itself. Deleted and zero-quantity details
        // are ignored.
        for (documentDetail in _documentDetails) {


            if (documentDetail.state != EntityState.Deleted && documentDetail.userQuantity.safeBigDecimal().compareTo(BigDecimal.ZERO) != 0) {
                for (detail in _documentDetails) {

                    if (detail.state != EntityState.Deleted && detail.userQuantity.safeBigDecimal().compareTo(BigDecimal.ZERO) != 0 && documentDetail !== detail) {
                        if (documentDetail.productUniqueId == detail.productUniqueId) {
                            return true
                        }
                    }
                }
            }
        }
        return false
    }

    /*
       zwraca informacje czy w pozycjach istnieje powiazanie z dokumentem handlowym
    */
    fun isConnectedToTradeDocument(): Boolean {
        // Deleted details count too, and any single linked detail is enough.
        for (documentDetail in _documentDetails) {
            if (documentDetail.tradeDocumentId != null) {
                return true
            }
        }
        return false
    }

    // zwraca true jeżeli istnieje powiązany dokument handlowy
    fun ifExistsRelatedTradeDocument(): Boolean {

        return DocumentRepository(null).ifExistsTradeDocument(this._documentId)
    }

    // zwraca true jeżeli istnieje powiązany dokument magazynowy
    fun ifExistsRelatedWarehouseDocument(): Boolean {

        return DocumentRepository(null).ifExistsWarehouseDocument(this._documentId)
    }

    private fun BigDecimal?.safeBigDecimal(): BigDecimal {
        return this ?: BigDecimal.ZERO
    }

    private fun BigDecimal?.safeConversionRate(): BigDecimal {
        // Null or zero maps to one, so a division by the rate cannot fail on zero.
        if (this == null || this.compareTo(BigDecimal.ZERO) == 0) return BigDecimal.ONE
        return this
    }

 }
