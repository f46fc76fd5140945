/*
 * Collects a payment's document number, amount and method in a one-step wizard and stores it
 * through PaymentRepository. onCreate reads DocumentId and Amount from the container data and
 * looks up the document's number and currency. This happens before the step's controls are built,
 * because they use these as initial values and in the amount label. save checks the amount,
 * converts it to minor units, and either records cash at once or hands a card payment to
 * CardPayment. CardPayment's callbacks record the outcome later.
 */
package pl.zallatia.android.wapromobile.activity.payment

import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Controls.ComboBox.ComboBox
import ZallaTia.Controls.TextBox.NumericTextBox
import ZallaTia.Controls.TextBox.TextBox

import android.os.Bundle

import java.math.BigDecimal
import java.util.Date

import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.WaproMobileApplication
import pl.zallatia.android.wapromobile.activity.BaseEditActivity
import pl.zallatia.android.wapromobile.activity.EditWizard
import pl.zallatia.android.wapromobile.activity.WindowType
import pl.zallatia.android.wapromobile.control.WizardHelper
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.document.Document
import pl.zallatia.android.wapromobile.entity.document.Payment
import pl.zallatia.android.wapromobile.repository.document.PaymentRepository
import pl.zallatia.android.wapromobile.utils.manager.RenbeZaManager

/**
 * Records a payment of a document (DocumentId, Type and Amount of the Document entity in the
 * container data) or, without one, of an amount typed in. Cash is recorded at once as paid; a card
 * payment goes through the RenbeZa payment app and is recorded paid or, when the app declines,
 * failed. Amounts are stored in minor units (grosze), as the payment app takes them.
 */
class PaymentEditActivity : BaseEditActivity() {
    /**
     * This stays null when the payment is not tied to a document, and it is stored with the
     * payment as it is.
     */
    private var _documentId: Int? = null
    private var _documentNumber: String? = null
    private var _currencySymbol: String = DefaultCurrency
    private var _amount: BigDecimal? = null
    private var _numberTextBox: TextBox? = null
    private var _amountTextBox: NumericTextBox? = null
    private var _methodComboBox: ComboBox? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setWindowTitle(Title)
        val wizard = EditWizard.create(this) { save() }
        try {
            val data = (application as WaproMobileApplication).getContainerData(WindowType.PaymentEdit.value) as EntityData?
            val entity = Entity(EntityType.Document.value)
            if (data != null) {
                _documentId = data.getValue(entity, "DocumentId") as Int?
                _amount = data.getValue(entity, "Amount")?.toString()?.replace(',', '.')?.replace(" ", "")?.toBigDecimalOrNull()
            }
            _documentId?.let { id ->
                Document.find(id)?.let {
                    _documentNumber = it.number
                    // An empty symbol on the document keeps DefaultCurrency.
                    if (it.currencySymbol.isNotEmpty()) _currencySymbol = it.currencySymbol
                }
            }
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
        EditWizard.addStep(this, wizard, Title) { panel ->
            _numberTextBox = WizardHelper.addTextBoxControl(this, panel, 1, null, null, DocumentLabel, false, _documentId == null, false)
                .also { box -> _documentNumber?.let { box.setText(it) } }
            _amountTextBox = WizardHelper.addNumericTextBoxControl(this, panel, 2, null, null, "$AmountLabel [$_currencySymbol]", true, 2, true, true)
                .also { box ->
                    box.setHardRequired(true)
                    // A hard-required amount box is prefilled with the passed amount when it
                    // parsed.
                    _amount?.let { box.setBigDecimalValue(it) }
                }
            _methodComboBox = WizardHelper.addComboBoxControl(this, panel, 3, null, null, MethodLabel,
                arrayOf(CashText, CardText), arrayOf(MethodCash, MethodCard), true, false, true)
                .also { it.setSelectedValue(MethodCash) }
        }
    }

    private fun save() {
        try {
            val amount = _amountTextBox?.getBigDecimalValue()
            // A null, zero or negative amount is refused with a dialog, and the editor stays open.
            if (amount == null || amount.signum() <= 0) {
                showMessageDialog(resources.getString(R.string.AttensionDialogTitle), WrongAmountMessage)
                return
            }
            // The amount in minor units is rounded half up. For example, 12.345 becomes 1234.5 and
            // then 1235, and 10 becomes 1000.
            val minorUnits = amount.movePointRight(2).setScale(0, java.math.RoundingMode.HALF_UP).toInt()
            // A typed number wins. A blank box falls back to the document's number, which may also
            // be null.
            val number = _numberTextBox?.text?.toString()?.trim()?.ifEmpty { null } ?: _documentNumber
            if (_methodComboBox?.getSelectedValue() == MethodCard) {
                // Nothing is recorded here; the payment is recorded only from CardPayment's
                // callbacks, so the editor stays open until one of them runs.
                CardPayment(number, minorUnits).startTransaction(_currencySymbol, minorUnits.toLong())
            } else {
                record(number, minorUnits, StatusPaid)
                finish()
            }
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
    }

    /**
     * Each call inserts a new row with a fresh id from the repository and the current time.
     */
    private fun record(number: String?, minorUnits: Int, status: Int) {
        val repository = PaymentRepository(null)
        repository.insertEntity(Payment(repository.getNewId(), _documentId, number, minorUnits, _currencySymbol, status, Date()))
    }

    /** One card payment: the result of the payment app is recorded, a paid one also closes the editor. */
    private inner class CardPayment(private val _number: String?, private val _minorUnits: Int) : RenbeZaManager(this@PaymentEditActivity) {
        /**
         * Recording and closing go through runOnUiThread, whatever thread calls back.
         */
        override fun makeOnSuccess() {
            runOnUiThread {
                try {
                    record(_number, _minorUnits, StatusPaid)
                    finish()
                } catch (e: Exception) {
                    ExceptionHandler.handleException(e)
                }
            }
        }

        /**
         * The base failure handling runs first. The payment is still recorded, with StatusFailed,
         * and the editor is not closed.
         */
        override fun makeOnFailure(msg: String) {
            runOnUiThread {
                try {
                    super.makeOnFailure(msg)
                    record(_number, _minorUnits, StatusFailed)
                } catch (e: Exception) {
                    ExceptionHandler.handleException(e)
                }
            }
        }
    }

    companion object {
        private const val Title = "Płatność"
        private const val DocumentLabel = "Dokument"
        private const val AmountLabel = "Kwota"
        private const val MethodLabel = "Sposób zapłaty"
        private const val CashText = "Gotówka"
        private const val CardText = "Karta płatnicza"
        private const val WrongAmountMessage = "Kwota płatności musi być większa od zera."
        private const val DefaultCurrency = "PLN"
        /**
         * Values behind the method combo's items; save compares the selection with MethodCard.
         */
        private const val MethodCash = 1
        private const val MethodCard = 2
        /**
         * The status stored with each recorded payment.
         */
        private const val StatusPaid = 1
        private const val StatusFailed = 0
    }
}
