/*
 * Lets the user edit one position of a trade document in an Android activity. The document and the
 * position come from the application's container data, or are rebuilt from saved instance state.
 * The screen works on a working copy of the position, either cloned or newly created by the
 * factory, and string-named bindings link that copy to the quantity, price, discount and remark
 * controls. On save, a new copy is handed back through the container, while an existing position
 * has the copy's values written into it. onCreate must run its steps in order: load the entities,
 * build the views, bind them, then enable or disable controls. Feedback between fields is avoided
 * by the position's value-change callback and by the isUpdating flags, which let programmatic
 * writes into paired PLN and currency fields pass without re-triggering each other.
 */
package pl.zallatia.android.wapromobile.activity.document

import ZallaTia.Common.Color.ColorManager
import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Entity.EntityIdentity
import ZallaTia.Common.Entity.EntityState
import ZallaTia.Common.Entity.OnValueChange
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Common.Exception.LibraryException
import ZallaTia.Common.SpannableTextUtils
import ZallaTia.Common.Validation.Binding
import ZallaTia.Common.ValueFormatter
import ZallaTia.Controls.BackgroundFactory
import ZallaTia.Controls.BackgroundStyle
import ZallaTia.Controls.Buttons.Bottom.BottomButtonStyle
import ZallaTia.Controls.Buttons.Bottom.BottomButtonsFactory
import ZallaTia.Controls.Buttons.Bottom.TextBottomButtons
import ZallaTia.Controls.Buttons.ButtonStyle
import ZallaTia.Controls.Buttons.ImageButton
import ZallaTia.Controls.ComboBox.ComboBox
import ZallaTia.Controls.ComboBox.ComboBoxStyle
import ZallaTia.Controls.DatePicker.DatePickerView
import ZallaTia.Controls.DisplayMeasure
import ZallaTia.Controls.IApplication
import ZallaTia.Controls.Label
import ZallaTia.Controls.Panel
import ZallaTia.Controls.ScrollPanel
import ZallaTia.Controls.Section
import ZallaTia.Controls.Tab.Tab
import ZallaTia.Controls.Tab.TabPage
import ZallaTia.Controls.Tab.TabsStyle
import ZallaTia.Controls.TextBox.NumericTextBox
import ZallaTia.Controls.TextBox.OnTextChanged
import ZallaTia.Controls.TextBox.Style
import ZallaTia.Controls.TextBox.TextBox

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.Selection
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Date

import kotlin.jvm.JvmStatic

import pl.zallatia.android.opt.domain.model.DocumentDetailAttributeService
import pl.zallatia.android.opt.presentation.control.DocumentDetailAttributeView
import pl.zallatia.android.opt.presentation.control.DocumentDetailListComponent
import pl.zallatia.android.wapromobile.ApplicationVariant
import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.SysUtils
import pl.zallatia.android.wapromobile.Variant
import pl.zallatia.android.wapromobile.WaproDictionary
import pl.zallatia.android.wapromobile.WaproMobileApplication
import pl.zallatia.android.wapromobile.activity.BaseActivity
import pl.zallatia.android.wapromobile.activity.WindowType
import pl.zallatia.android.wapromobile.activity.product.price.PriceChooseListener
import pl.zallatia.android.wapromobile.cacheddictionary.ParameterManager
import pl.zallatia.android.wapromobile.control.WizardHelper
import pl.zallatia.android.wapromobile.entity.BasePersistanceEntityElement
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.attributes.Attribute
import pl.zallatia.android.wapromobile.entity.attributes.AttributeValue
import pl.zallatia.android.wapromobile.entity.document.AppCardIdentifier
import pl.zallatia.android.wapromobile.entity.document.Document
import pl.zallatia.android.wapromobile.entity.document.DocumentDetail
import pl.zallatia.android.wapromobile.entity.document.DocumentDetailFactory
import pl.zallatia.android.wapromobile.entity.document.DocumentStatus
import pl.zallatia.android.wapromobile.entity.document.DocumentType
import pl.zallatia.android.wapromobile.entity.document.HdrDiscountMode
import pl.zallatia.android.wapromobile.entity.favourite.FavouriteMode
import pl.zallatia.android.wapromobile.entity.parameter.ParameterType
import pl.zallatia.android.wapromobile.entity.product.Product
import pl.zallatia.android.wapromobile.entity.sku.TradeOperationType
import pl.zallatia.android.wapromobile.repository.RepositoryType
import pl.zallatia.android.wapromobile.repository.attributes.AttributeRepository
import pl.zallatia.android.wapromobile.repository.favourite.FavouriteHelper
import pl.zallatia.android.wapromobile.repository.favourite.FavouriteProductRepository

/**
 * Every view is built in code, not inflated from a layout. Most view fields stay null when their
 * branch is not built, which is why nearly every access goes through a safe call.
 */
class DocumentDetailEditActivity : BaseActivity() {

    /**
     * Comes from the container value "ProductUniqueId" or from the saved bundle. It feeds the
     * factory when a new position is created, the duplicate action, the history request and
     * onSaveInstanceState.
     */
    private var _productUniqueId: Int? = null

    /**
     * _originalDocumentDetail is the position held by the document, or DocumentDetail.EMPTY when a
     * new one is being added. _documentDetail is the working copy the controls edit, and it is
     * written back only in saveDocumentDetail.
     */
    private var _document: Document? = null
    private var _originalDocumentDetail: DocumentDetail? = null
    private var _documentDetail: DocumentDetail? = null
    private var _product: Product? = null

    private var _productNameLabel: Label? = null
    private var _productIndexLabel: Label? = null
    /**
     * The quantity and price boxes are NumericTextBox instances bound to BigDecimal properties of
     * _documentDetail. _reservedEdit exists only when the position allows reserved changes. The
     * four *CurEdit boxes exist only for documents in a currency other than PLN.
     */
    private var _quantityEdit: NumericTextBox? = null
    private var _reservedEdit: NumericTextBox? = null
    private var _priceNetEdit: NumericTextBox? = null
    private var _priceNetCurEdit: NumericTextBox? = null
    private var _priceGrossEdit: NumericTextBox? = null
    private var _priceGrossCurEdit: NumericTextBox? = null
    private var _discountEdit: NumericTextBox? = null
    private var _priceDiscountLabel: Label? = null
    private var _discountCombo: ComboBox? = null
    private var _priceNetDiscountEdit: NumericTextBox? = null
    private var _priceNetCurDiscountEdit: NumericTextBox? = null
    private var _priceGrossCurDiscountEdit: NumericTextBox? = null
    private var _priceGrossDiscountEdit: NumericTextBox? = null
    private var _priceTagLabel: Label? = null
    private var _remarksEdit: TextBox? = null
    private var _worthLabel: Label? = null
    private var _serialNumEdit: TextBox? = null
    /**
     * Serial number and expiry date controls are created only for PW and PZ documents. useBarcode
     * and the bindings therefore do nothing for other types.
     */
    private var _expDatePicker: DatePickerView? = null
    private var _priceTypeCombo: ComboBox? = null
    /**
     * Set only when the attribute tab is built. While it is null, saveDocumentDetail skips
     * attribute validation entirely.
     */
    private var documentDetailAttributeView: DocumentDetailAttributeView? = null
    /**
     * Starts at 2 and is overwritten in onCreate from ParameterType.QuantityDecPlaces. It must be
     * read before detailsScrollPanel, which applies it as the quantity precision, with 2 as the
     * fallback when it is null.
     */
    private var _quantityDecPlaces: Int? = 2
    /**
     * List position passed in by the caller under "Position", or -1 when absent. It is echoed back
     * unchanged in the save and back results so the caller can find the row.
     */
    private var _selectedPosition = -1

    /**
     * Registered on the working position and also fired by hand from the net and gross listeners.
     * It first reapplies the document-level discount, using mode 0 when there is no document, then
     * redraws the worth label, then recomputes the currency fields. The header discount must be
     * applied before the worth label reads the all-discount worth values.
     */
    private val _onValueChange = OnValueChange {
        _documentDetail?.setHeaderDiscount(
            HdrDiscountMode.getType(_document?.discountMode ?: 0),
            _document?.discount
        )
        updateDetailInfo()
        syncCurFieldsWithDocument()
    }

    /**
     * Fired by the position when its unit changes. The price-list combo is rebuilt from the
     * current position and product warehouse, so the prices it lists match the new unit.
     */
    private val _onUnitIdChanged = OnValueChange {
        refreshPriceTypeCombo()
    }

    /**
     * The quantity box has select-all-on-focus turned off, so a tap selects all of its text
     * through this listener instead.
     */
    private val _quantityClickListener = View.OnClickListener { _quantityEdit?.selectAll() }

    /**
     * Finishes without calling setResult, so the caller receives the activity's default cancelled
     * result and the working copy is dropped.
     */
    private val _cancelButtonListener = View.OnClickListener { finish() }

    /**
     * Keeps reserved from exceeding quantity. Commas are turned into dots first, so "2,5" is read
     * as 2.5. Empty or non-numeric text is ignored. For example, with quantity 5 and a typed
     * reserved of 7, the box is reset to 5. If setting the float fails, the box falls back to "0".
     */
    private val onReservedTextChanged = OnTextChanged { s ->
        val value = s!!.trim().replace(',', '.')
        if (value.isEmpty() || !SysUtils.isNumeric(value)) return@OnTextChanged
        val reservedQty = value.toFloat()
        val reserved = _reservedEdit ?: return@OnTextChanged
        val quantity = _quantityEdit ?: return@OnTextChanged
        if (reservedQty > quantity.floatValue) {
            try {
                reserved.setFloatValue(quantity.floatValue)
            } catch (_: Exception) {
                reserved.setText("0")
            }
        }
    }

    /**
     * Reacts to each quantity edit. Empty or non-numeric text zeroes the reserved box. When
     * AutoOrderReservation is 1 (the default), reserved is overwritten with the new quantity; that
     * write re-enters onReservedTextChanged, which leaves it alone because the two values are
     * equal.
     */
    private val onQuantityTextChanged = OnTextChanged { s ->
        val value = s!!.trim().replace(',', '.')
        if (value.isEmpty() || !SysUtils.isNumeric(value)) {
            _reservedEdit?.setText("0")
            return@OnTextChanged
        }
        val quantity = value.toFloat()
        val previousQuantity = _documentDetail?.previousQuantity
        val reserved = _reservedEdit
        if (reserved != null && quantity != reserved.floatValue) {
            if (ParameterManager.getInteger(ParameterType.AutoOrderReservation, 1) == 1) {
                try {
                    reserved.setFloatValue(quantity)
                } catch (_: Exception) {
                    reserved.setText("0")
                }
            }
        }
        // The product warning toast appears only when the position's previousQuantity is zero and
        // the new quantity is not. For example, going from 0 to 3 shows it, but typing 0 does not.
        // It also requires showWarning and a non-blank warning text after trimming.
        if (previousQuantity != null && previousQuantity.toFloat() == 0.0f && quantity != 0.0f) {
            if (_product?.showWarning == true) {
                val warning = _product?.warning?.trim().orEmpty()
                if (warning.isNotEmpty()) {
                    try {
                        // The same text gets three spans over its full length: normal style, white
                        // colour and 1.4 times the size. Any failure while building or showing the
                        // toast is passed to ExceptionHandler instead of escaping the text
                        // listener.
                        val spannableString = SpannableString(warning)
                        spannableString.setSpan(
                            StyleSpan(Typeface.NORMAL),
                            0,
                            spannableString.length,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        spannableString.setSpan(
                            ForegroundColorSpan(Color.WHITE),
                            0,
                            spannableString.length,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        spannableString.setSpan(
                            RelativeSizeSpan(1.4f),
                            0,
                            spannableString.length,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        Toast.makeText(applicationContext, spannableString, Toast.LENGTH_LONG).show()
                    } catch (e: Exception) {
                        ExceptionHandler.handleException(e)
                    }
                }
            }
        }
    }

    /**
     * Guards for programmatic writes. While isUpdatingNetPrice or isUpdatingGrossPrice is true,
     * the PLN and currency price listeners return at once, so a computed value does not tag the
     * price as modified or convert back into the field it came from.
     */
    private var isUpdatingNetPrice = false
    private var isUpdatingGrossPrice = false
    private var isUpdatingNetDiscount = false
    private var isUpdatingGrossDiscount = false

    /**
     * Runs only when the document has a non-empty currency symbol other than "PLN". All four
     * guards are raised around the writes, so the currency listeners see isUpdatingNetPrice or
     * isUpdatingGrossPrice and do not convert back to PLN.
     */
    private fun syncCurFieldsWithDocument() {
        val currencySymbol = _document?.currencySymbol
        if (!currencySymbol.isNullOrEmpty() && currencySymbol != "PLN") {
            isUpdatingNetPrice = true
            isUpdatingGrossPrice = true
            isUpdatingNetDiscount = true
            isUpdatingGrossDiscount = true
            updateCurField(_priceNetEdit, _priceNetCurEdit)
            updateCurField(_priceGrossEdit, _priceGrossCurEdit)
            updateCurField(_priceNetDiscountEdit, _priceNetCurDiscountEdit)
            updateCurField(_priceGrossDiscountEdit, _priceGrossCurDiscountEdit)
            isUpdatingNetPrice = false
            isUpdatingGrossPrice = false
            isUpdatingNetDiscount = false
            isUpdatingGrossDiscount = false
        }
    }

    /**
     * Converts one PLN box into its currency box: empty text becomes "0", commas become dots, the
     * value is divided by the document's converter and rounded to 2 places HALF_UP. For example,
     * "12,30" with converter 4.1 gives 3.0, written as "3,0". When the converter is missing or
     * zero, the result is infinite or NaN, round throws NumberFormatException, and the currency
     * box is left unchanged.
     */
    private fun updateCurField(plnEdit: NumericTextBox?, curEdit: NumericTextBox?) {
        if (plnEdit == null || curEdit == null) return
        val plnValue = plnEdit.text.toString()
        val plnValueStr = if (plnValue.isEmpty()) "0" else plnValue.replace(",", ".")
        try {
            val plnValueDouble = plnValueStr.toDouble()
            val currencyConverter = _document?.currencyConverter?.toDouble() ?: 0.0
            val curValue = round(plnValueDouble / currencyConverter, 2)
            curEdit.setText(curValue.toString().replace(".", ","))
        } catch (_: NumberFormatException) {
        }
    }

    /**
     * Rebuilds the price-type combo's source data from the position and its product warehouse,
     * then reloads it synchronously. The price index is applied both before and after the manager
     * refresh, so the combo shows the position's index whatever state the refresh leaves it in.
     * Finally the combo's caption is reset to the literal "Cennik".
     */
    private fun refreshPriceTypeCombo() {
        if (_priceTypeCombo == null) return

        val productWarehouseEntity = Entity(EntityType.ProductWarehouse.value)
        val documentDetailEntity = Entity(EntityType.DocumentDetail.value)

        val entityData = EntityData()
        entityData.addEntityElement(productWarehouseEntity, _documentDetail?.productWarehouse)
        entityData.addEntityElement(documentDetailEntity, _documentDetail)

        val priceIndex = _documentDetail?.priceIndex
        _priceTypeCombo?.setSelectedValue(priceIndex)

        _priceTypeCombo?.manager?.refresh(entityData)
        _priceTypeCombo?.setSelectedValue(priceIndex)
        _priceTypeCombo?.setText("Cennik")
    }

    /**
     * For non-PLN documents, this refills the four currency boxes from their PLN boxes after the
     * bindings have filled the PLN side. Unlike updateCurField, an empty PLN box is skipped rather
     * than treated as zero.
     */
    override fun onResume() {
        super.onResume()
        val currencySymbol = _document?.currencySymbol
        if (!currencySymbol.isNullOrEmpty() && currencySymbol != "PLN") {
            // While this flag is set, the two editable currency listeners return before tagging
            // the price "m". Restoring the fields on resume therefore does not mark the price as
            // changed.
            isUpdatingOnResume = true
            val currencyConverter = _document?.currencyConverter?.toDouble() ?: 0.0

            _priceNetEdit?.text?.takeIf { it.isNotEmpty() && _priceNetCurEdit != null }?.let { editable ->
                val plnValue = editable.toString().replace(",", ".").toDouble()
                val curValue = round(plnValue / currencyConverter, 2)
                _priceNetCurEdit?.setText(curValue.toString().replace(".", ","))
            }

            _priceGrossEdit?.text?.takeIf { it.isNotEmpty() && _priceGrossCurEdit != null }?.let { editable ->
                val plnValue = editable.toString().replace(",", ".").toDouble()
                val curValue = round(plnValue / currencyConverter, 2)
                _priceGrossCurEdit?.setText(curValue.toString().replace(".", ","))
            }

            _priceNetDiscountEdit?.text?.takeIf { it.isNotEmpty() && _priceNetCurDiscountEdit != null }?.let { editable ->
                val plnValue = editable.toString().replace(",", ".").toDouble()
                val curValue = round(plnValue / currencyConverter, 2)
                _priceNetCurDiscountEdit?.setText(curValue.toString().replace(".", ","))
            }

            _priceGrossDiscountEdit?.text?.takeIf { it.isNotEmpty() && _priceGrossCurDiscountEdit != null }?.let { editable ->
                val plnValue = editable.toString().replace(",", ".").toDouble()
                val curValue = round(plnValue / currencyConverter, 2)
                _priceGrossCurDiscountEdit?.setText(curValue.toString().replace(".", ","))
            }
            isUpdatingOnResume = false
        }
    }

    /**
     * Read only by the net and gross currency listeners created in detailsScrollPanel.
     */
    private var isUpdatingOnResume = false

    /**
     * The order of steps matters. getDocumentDetail must fill _document and _documentDetail first,
     * because detailsScrollPanel branches on them for the product icon, the reserved box, the
     * currency rows and the PW/PZ fields. fillDocumentDetail needs those controls to exist before
     * it can bind them. enableControls runs last so its enabled states are applied after building
     * and binding. Exceptions are only reported, so the activity stays open even if setup failed
     * halfway.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        _selectedPosition = intent.getExtras()?.getInt("Position", -1) ?: -1

        setWindowTitle(resources.getString(R.string.PosDetailsTitle))
        setDisplayHomeAsUpEnabled(true)
        try {
            _quantityDecPlaces = ParameterManager.getInteger(ParameterType.QuantityDecPlaces)
            getDocumentDetail(savedInstanceState)
            createContentView()
            fillDocumentDetail()
            enableControls()
        } catch (e: LibraryException) {
            ExceptionHandler.handleException(e)
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
        showKeyboard(false)
    }

    /**
     * Looks up the attribute definitions for an attribute card through a repository built with a
     * null argument. The identity is keyed by "AppCardId" and the card's value.
     */
    private fun GetAttributes(appCardId: AppCardIdentifier): List<Attribute> {
        val repository = AttributeRepository(null)
        val identity = EntityIdentity("AppCardId", appCardId.value)
        return repository.getAttributeList(identity)
    }

    /**
     * Saves in stages. Each attribute service is validated first; the first failure shows a
     * warning dialog and returns with nothing saved. Next, the attribute values are stored on the
     * working copy. Then a new position is handed to the document editor through the container, or
     * an existing one receives the copy's values. Finally the result intent is set and the
     * activity finishes.
     */
    protected fun saveDocumentDetail() {
        try {
            documentDetailAttributeView?.let { attributeView ->
                val attributeServiceList = attributeView.getAttributeServiceList() ?: emptyList()
                attributeServiceList.forEach { service ->
                    if (!service.validate()) {
                        showMessageDialog(
                            WaproDictionary.WarningDialogTitle,
                            service.message,
                            null,
                            WaproDictionary.BackButtonText,
                            null
                        )
                        return
                    }
                }
                updateAttributeValueList(attributeServiceList)
            }

            // A position is treated as new only when the original is the EMPTY sentinel. A null
            // original counts as existing, and the else branch then copies nothing because of the
            // safe calls.
            val isNewDetail = _originalDocumentDetail?.sameAs(DocumentDetail.EMPTY) == true
            if (isNewDetail) {
                val application = getApplication() as WaproMobileApplication
                val entityData = EntityData()
                val entity = Entity(EntityType.DocumentDetail.value)
                val documentDetail = _documentDetail ?: return
                entityData.addEntityElement(entity, documentDetail)
                // A new position is not added to the document here. It is placed in the container
                // under WindowType.DocumentEdit for the document editor to take when it receives
                // AddDocumentDetail = true.
                application.addContainerData(WindowType.DocumentEdit.value, entityData)
            } else {
                val documentDetail = _documentDetail ?: return
                // Values and state are copied onto the object the document already holds, so the
                // document's list keeps the same instance. calculateValue then refreshes the
                // document totals from it.
                _originalDocumentDetail?.copyValues(documentDetail)
                _originalDocumentDetail?.setState(documentDetail.state)
                _document?.calculateValue()
            }

            val resultIntent = Intent()
            resultIntent.putExtra("Position", _selectedPosition)
            resultIntent.putExtra("AddDocumentDetail", isNewDetail)
            setResult(Activity.RESULT_OK, resultIntent)
            finish()
        } catch (e: CloneNotSupportedException) {
            ExceptionHandler.handleException(e)
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
    }

    /**
     * Collects the attribute values worth storing and skips any still in state New whose value is
     * null. For example, three services with one new, empty value give a list of two. If every
     * value is skipped, the list stays null and null is passed on, not an empty list.
     */
    private fun updateAttributeValueList(serviceList: List<DocumentDetailAttributeService>) {
        var attributeValueList: MutableList<AttributeValue>? = null

        serviceList.forEach { service ->
            if (service.attributeValue.state == EntityState.New &&
                service.attributeValue.value == null) {
                return@forEach
            }

            if (attributeValueList == null) {
                attributeValueList = mutableListOf()
            }
            attributeValueList?.add(service.attributeValue)
        }

        _documentDetail?.setDocAttributeValueList(attributeValueList)
    }

    /**
     * Builds the worth line as a chain of formatted pieces: a description, the net caption, the
     * net value after all discounts in "C" format, a currency suffix, then the same three for
     * gross. Descriptions use style 0 and values style 1. The label may be built but never
     * attached to the screen; it is still updated.
     */
    private fun updateDetailInfo() {
        _worthLabel?.let { label ->
            val netPos = SpannableTextUtils.createFormatedText(
                resources.getString(R.string.PosPrice),
                Color.BLACK,
                DefaultLabelSize,
                TextDescriptionStyle
            )
            val net = SpannableTextUtils.createFormatedText(
                resources.getString(R.string.nettoDS),
                Color.BLACK,
                DefaultLabelSize,
                TextDescriptionStyle
            )
            val worthNet = SpannableTextUtils.createFormatedText(
                ValueFormatter.formatBigDecimalValue(_documentDetail?.worthNetAllDiscounts, "C"),
                Color.BLACK,
                DefaultLabelSize,
                TextValueStyle
            )
            val z1 = SpannableTextUtils.createFormatedText(
                " z\u0142",
                Color.BLACK,
                DefaultLabelSize,
                TextDescriptionStyle
            )
            val gross = SpannableTextUtils.createFormatedText(
                resources.getString(R.string.bruttoDS),
                Color.BLACK,
                DefaultLabelSize,
                TextDescriptionStyle
            )
            val worthGross = SpannableTextUtils.createFormatedText(
                ValueFormatter.formatBigDecimalValue(_documentDetail?.worthGrossAllDiscounts, "C"),
                Color.BLACK,
                DefaultLabelSize,
                TextValueStyle
            )
            val z2 = SpannableTextUtils.createFormatedText(
                " z\u0142",
                Color.BLACK,
                DefaultLabelSize,
                TextDescriptionStyle
            )

            val worthText = SpannableStringBuilder()
            worthText.append(netPos)
            worthText.append(net)
            worthText.append(worthNet)
            worthText.append(z1)
            worthText.append(gross)
            worthText.append(worthGross)
            worthText.append(z2)
            label.setTextValue(worthText)
        }
    }

    /**
     * Fills the product header (name, catalog index and trade index, with empty strings for
     * missing parts), optionally marks the favourite star, and binds each editable control to a
     * property of the working copy. Property names are passed as strings, so they must match what
     * Binding resolves on DocumentDetail and on each control.
     */
    private fun fillDocumentDetail() {
        val documentDetail = _documentDetail
        if (documentDetail == null) return
        val product = documentDetail.productWarehouse.product
        val fullName = product?.fullNameWithParameterCheck.orEmpty()
        val productName = SpannableTextUtils.createFormatedText(
            fullName,
            DefaultLabelColor,
            ProductNameLabelSize,
            TextValueStyle
        )

        val catalogIndexDescription = SpannableTextUtils.createFormatedText(
            resources.getString(R.string.indKattxt),
            DefaultLabelColor,
            DefaultLabelSize,
            TextDescriptionStyle
        )
        val catalogIndexValue = SpannableTextUtils.createFormatedText(
            "${product?.catalogIndex.orEmpty()}\n",
            DefaultLabelColor,
            DefaultLabelSize,
            TextValueStyle
        )

        val tradeIndexTag = SpannableTextUtils.createFormatedText(
            resources.getString(R.string.indHandlowytxt),
            DefaultLabelColor,
            DefaultLabelSize,
            TextDescriptionStyle
        )
        val tradeIndexValue = SpannableTextUtils.createFormatedText(
            product?.tradeIndex.orEmpty(),
            DefaultLabelColor,
            DefaultLabelSize,
            TextValueStyle
        )

        _productNameLabel?.setTextValue(productName)

        // The favourite star is checked only in the MobileTrader variant while favourites are not
        // disabled. The lookup uses product id 0 when there is no product, plus the current user,
        // the document's customer and the document type.
        if (Variant.getVariant() == ApplicationVariant.MobileTrader &&
            FavouriteHelper.getCurrentMode() != FavouriteMode.DISABLED) {
            try {
                val productId = product?.productId ?: 0
                val userId = FavouriteHelper.getCurrentUserId()
                val customerId = _document?.customerId
                val documentType = _document?.type
                val favRepo = FavouriteProductRepository()
                if (favRepo.isFavourite(productId, userId, customerId, documentType)) {
                    // The padding is set only when the star is shown. Clearing the drawables in
                    // the else branch removes a star left from an earlier state.
                    _productNameLabel?.setCompoundDrawablePadding(8)
                    _productNameLabel?.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.ico_favourite_star, 0, 0, 0
                    )
                } else {
                    _productNameLabel?.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                }
            } catch (e: Exception) {
                ExceptionHandler.handleException(e)
            }
        }

        val indexText = SpannableStringBuilder()
        indexText.append(catalogIndexDescription)
        indexText.append(catalogIndexValue)
        indexText.append(tradeIndexTag)
        indexText.append(tradeIndexValue)
        _productIndexLabel?.setTextValue(indexText)

        // Quantity
        var binding = Binding(documentDetail, _quantityEdit, "UserQuantity", "BigDecimalValue")
        _quantityEdit?.addBinding(binding)

        // Net price
        binding = Binding(documentDetail, _priceNetEdit, "NetPrice", "BigDecimalValue")
        _priceNetEdit?.addBinding(binding)

        // Gross price
        binding = Binding(documentDetail, _priceGrossEdit, "GrossPrice", "BigDecimalValue")
        _priceGrossEdit?.addBinding(binding)

        // Discount
        binding = Binding(documentDetail, _discountEdit, "Discount", "BigDecimalValue")
        _discountEdit?.addBinding(binding)

        // Net price discount
        binding = Binding(documentDetail, _priceNetDiscountEdit, "NetPriceDiscount", "BigDecimalValue")
        _priceNetDiscountEdit?.addBinding(binding)

        // Gross price discount
        binding = Binding(documentDetail, _priceGrossDiscountEdit, "GrossPriceDiscount", "BigDecimalValue")
        _priceGrossDiscountEdit?.addBinding(binding)

        // PZ, PW
        val type = _document?.type
        if (type == DocumentType.PW.value || type == DocumentType.PZ.value) {
            var b = Binding(documentDetail, _serialNumEdit, "SerialNum", "TextValue")
            _serialNumEdit?.addBinding(b)

            b = Binding(documentDetail, _expDatePicker, "ExpDate", "Date")
            _expDatePicker?.addBinding(b)
        }

        // Remarks
        binding = Binding(documentDetail, _remarksEdit, "Remarks", "TextValue")
        _remarksEdit?.addBinding(binding)

        // DiscountLabel
        binding = Binding(documentDetail, _priceDiscountLabel, "DiscountLabel", "TextValue")
        _priceDiscountLabel?.addBinding(binding)

        // Reserved
        _reservedEdit?.let { reservedEdit ->
            binding = Binding(documentDetail, reservedEdit, "UserReserved", "BigDecimalValue")
            reservedEdit.addBinding(binding)
        }

        // Called after the bindings so the worth line is drawn for the values the position holds
        // on open, before any edit fires _onValueChange.
        updateDetailInfo()
    }

    /**
     * Loads the document and position from one of two sources. The usual source is the container
     * under WindowType.DocumentDetailEdit. The fallback is the saved bundle after the process was
     * recreated. In both cases an EMPTY original produces a new position from the factory, and
     * anything else is cloned so edits can be thrown away. Any exception is reported and the
     * activity finishes.
     */
    private fun getDocumentDetail(savedInstanceState: Bundle?) {
        try {
            var entity: Entity
            val application = getApplication() as WaproMobileApplication
            val entityData = application.getContainerData(WindowType.DocumentDetailEdit.value) as EntityData?

            if (entityData != null) {
                entity = Entity(EntityType.DocumentDetail.value)
                _originalDocumentDetail = (entityData.getFirstElement(entity)) as DocumentDetail?
                entity = Entity(EntityType.Document.value)
                _document = (entityData.getFirstElement(entity)) as Document?
                entity = Entity(EntityType.DocumentDetail.value)
                // The product id is read from the position entity's data collection, not from the
                // position object. The factory needs it when the original is EMPTY.
                _productUniqueId = entityData.getEntityValueFromDataCollection("ProductUniqueId", entity) as Int?

                _originalDocumentDetail?.let {
                    if (it.sameAs(DocumentDetail.EMPTY)) {
                        val detailFactory = DocumentDetailFactory()
                        _documentDetail = detailFactory.createDocumentDetail(_document?.type, _productUniqueId, null)
                        // Auto reservation is decided once here from AutoOrderReservation (default
                        // 1). enableControls later disables the reserved box when this is on.
                        _documentDetail?.setisAutoReservation(ParameterManager.getInteger(ParameterType.AutoOrderReservation, 1) == 1)
                        // Without a document this returns from getDocumentDetail before the
                        // value-change and unit callbacks are attached. _product is then also left
                        // unset.
                        val document = _document ?: return
                        _documentDetail?.initialize(document, Date(), false)
                    } else {
                        _documentDetail = _originalDocumentDetail?.clone() as DocumentDetail?
                    }
                    // The callbacks are attached to the working copy only, never to the original.
                    // The state is copied from the original, so a cloned or new copy reports the
                    // same persistence state the original had.
                    _documentDetail?.setValueChanged(_onValueChange)
                    _documentDetail?.setOnUnitIdChanged(_onUnitIdChanged)
                    _documentDetail?.setState(_originalDocumentDetail?.state)
                    _product = _documentDetail?.getProductWarehouse()?.product
                }
            } else {
                // This path is used only when the container has no data and the bundle holds a
                // document id. The document is reloaded by id. The original then starts as EMPTY
                // and is replaced by the listed position whose id matches a saved detail id above
                // 0. A saved 0, or an id no longer in the list, leads to a new position.
                if (savedInstanceState != null && savedInstanceState.containsKey(KEY_DOCUMENT_ID)) {
                    val documentId = savedInstanceState.getInt(KEY_DOCUMENT_ID)
                    val documentDetailId = savedInstanceState.getInt(KEY_DOCUMENT_DETAIL_ID, 0)
                    _productUniqueId = savedInstanceState.getInt(KEY_PRODUCT_UNIQUE_ID, 0)
                    _document = Document.find(documentId)
                    _document?.let {
                        _originalDocumentDetail = DocumentDetail.EMPTY
                        if (documentDetailId > 0) {
                            val list = it.getDocumentDetailsList()
                            if (list != null) {
                                for (detail in list) {
                                    if (detail.documentDetailId == documentDetailId) {
                                        _originalDocumentDetail = detail
                                        break
                                    }
                                }
                            }
                        }
                    }

                    // Same construction as the container branch. If Document.find returned null,
                    // the original stays null, nothing is built, and the screen opens with no
                    // bound values.
                    _originalDocumentDetail?.let {
                        if (it.sameAs(DocumentDetail.EMPTY)) {
                            val detailFactory = DocumentDetailFactory()
                            _documentDetail = detailFactory.createDocumentDetail(_document?.type, _productUniqueId, null)
                            _documentDetail?.setisAutoReservation(ParameterManager.getInteger(ParameterType.AutoOrderReservation, 1) == 1)
                            val document = _document ?: return
                            _documentDetail?.initialize(document, Date(), false)
                        } else {
                            _documentDetail = _originalDocumentDetail?.clone() as DocumentDetail?
                        }
                        _documentDetail?.setValueChanged(_onValueChange)
                        _documentDetail?.setOnUnitIdChanged(_onUnitIdChanged)
                        _documentDetail?.setState(_originalDocumentDetail?.state)
                        _product = _documentDetail?.getProductWarehouse()?.product
                    }
                }
            }
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
            finish()
        }
    }

    /**
     * Saves enough ids to rebuild the screen in getDocumentDetail: the document id, the position
     * id (0 for a new EMPTY position, so a new one is created again) and the product id when
     * known. Nothing is saved when the document has no id, and the working copy's unsaved edits
     * are never stored.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        val document = _document
        if (document != null && document.getDocumentId() != null) {
            val documentId = document.getDocumentId()
            outState.putInt(KEY_DOCUMENT_ID, documentId ?: 0)

            val originalDetail = _originalDocumentDetail
            val id = if (originalDetail != null && !originalDetail.sameAs(DocumentDetail.EMPTY)) {
                originalDetail.getDocumentDetailId()
            } else {
                0
            }
            outState.putInt(KEY_DOCUMENT_DETAIL_ID, id ?: 0)
            _productUniqueId?.let { uniqueId ->
                outState.putInt(KEY_PRODUCT_UNIQUE_ID, uniqueId)
            }
        }
    }

    /**
     * Builds the whole details page in code. It has a product header with a type icon button, a
     * quantity section (quantity, optional reserved, unit, worth line), a price section with an
     * optional currency block and a price tag, and an info section with PW/PZ serial and expiry
     * fields plus remarks. Relative placement depends on the panel ids in the companion object.
     */
    private fun detailsScrollPanel(): ScrollPanel {
        // Scroll panel
        val scrollPanel = ScrollPanel(this)
        scrollPanel.setLayoutParams(
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT,
                1.0f
            )
        )
        scrollPanel.setPadding(0, 0, 0, 0)

        // Main layout panel
        val mainLayout = LinearLayout(this)
        mainLayout.setOrientation(LinearLayout.VERTICAL)
        mainLayout.setLayoutParams(
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        )
        mainLayout.setPadding(0, 0, 0, 0)
        scrollPanel.addView(mainLayout)

        // Layout params
        val labelLayoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )

        // One LayoutParams instance is shared by every small edit box and combo that uses it. A
        // change to it affects all of them.
        val editLayoutParams = LinearLayout.LayoutParams(_editFieldWidth, _editFieldHeight)

        var panel: Panel
        var panel1: Panel
        var panel2: Panel
        var panel3: Panel
        var label: Label
        var panelSection: Section
        var relativeLayout: RelativeLayout
        var innerRelativeLayout: RelativeLayout
        var linearLayout: LinearLayout
        var bsButton: ImageButton

        // Product name, index
        relativeLayout = RelativeLayout(this)
        relativeLayout.setLayoutParams(
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        )
        relativeLayout.setPadding(LeftRightPadding, TopBottomPadding, LeftRightPadding, TopBottomPadding)
        mainLayout.addView(relativeLayout)

        panel = Panel(this)
        panel.setId(PRODUCT_NAME_PANEL_ID)
        panel.setOrientation(LinearLayout.VERTICAL)
        panel.setPadding(EditLeftPadding, 0, EditRightPadding, EditBottomPadding)

        var contentParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        contentParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)
        contentParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        panel.setLayoutParams(contentParams)
        relativeLayout.addView(panel)

        _productNameLabel = Label(this)
        _productNameLabel?.setLayoutParams(labelLayoutParams)
        _productNameLabel?.setTextSize(ProductNameLabelSize)
        _productNameLabel?.setTextColor(DefaultLabelColor)
        panel.addView(_productNameLabel)

        _productIndexLabel = Label(this)
        _productIndexLabel?.setLayoutParams(labelLayoutParams)
        _productIndexLabel?.setTextSize(DefaultLabelSize)
        _productIndexLabel?.setTextColor(DefaultLabelColor)
        panel.addView(_productIndexLabel)

        bsButton = ImageButton(this)
        bsButton.setId(PRODUCT_IMAGE_BUTTON_ID)
        val buttonParams = RelativeLayout.LayoutParams(_productImageButtonWidth, _productImageButtonHeight)
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        bsButton.setLayoutParams(buttonParams)

        // contentParams is the object already given to the name panel, so adding the rule here
        // still keeps the name text to the left of the image button.
        contentParams.addRule(RelativeLayout.LEFT_OF, PRODUCT_IMAGE_BUTTON_ID)

        bsButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE)
        // Icon by product type: 0 - product, 1 - service, 2 - bundle, 5 - deposit
        when (_product?.productType) {
            0 -> {
                bsButton.setImageDrawable(
                    ColorManager.setTint(
                        ResourcesCompat.getDrawable(resources, R.drawable.ico_header_product, null)
                            ?.mutate(),
                        Color.WHITE
                    )
                )
            }

            1 -> {
                bsButton.setImageDrawable(
                    ColorManager.setTint(
                        ResourcesCompat.getDrawable(resources, R.drawable.ico_header_services, null)
                            ?.mutate(),
                        Color.WHITE
                    )
                )
            }

            2 -> {
                bsButton.setImageDrawable(
                    ColorManager.setTint(
                        ResourcesCompat.getDrawable(resources, R.drawable.ico_header_packages, null)
                            ?.mutate(),
                        Color.WHITE
                    )
                )
            }

            5 -> {
                bsButton.setImageDrawable(
                    ColorManager.setTint(
                        ResourcesCompat.getDrawable(resources, R.drawable.depositbottle, null)
                            ?.mutate(),
                        Color.WHITE
                    )
                )
            }
        }

        // Opens the product card for this position; see showProductCard for the data handed over.
        bsButton.setOnClickListener { showProductCard() }
        relativeLayout.addView(bsButton)

        // Quantity
        panelSection = Section(this)
        panelSection.setId(SECTION_QUANTITY_ID)
        panelSection.setOrientation(LinearLayout.VERTICAL)
        panelSection.setLayoutParams(
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        )
        panelSection.setHeaderStyle(BackgroundStyle.WaproGray)
        panelSection.setHeaderText(resources.getString(R.string.ColumnDetailQuantity))
        mainLayout.addView(panelSection)

        // Inner panel (for section contents)
        linearLayout = LinearLayout(this)
        linearLayout.setLayoutParams(
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        )
        linearLayout.setOrientation(LinearLayout.VERTICAL)
        linearLayout.setPadding(
            InnerPanelLeftPadding,
            InnerPanelLeftPadding,
            InnerPanelLeftPadding,
            InnerPanelLeftPadding
        )
        panelSection.addView(linearLayout)

        // Inner content panel
        panel2 = Panel(this)
        panel2.setId(QUANTITY_PANEL_ID)
        panel2.setOrientation(LinearLayout.VERTICAL)
        panel2.setLayoutParams(
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        )
        panel2.setBackground(
            BackgroundFactory.createBackgroundDrawable(this, BackgroundStyle.YellowBackground, 0)
        )
        panel2.setPadding(2, 3, 2, 3)
        linearLayout.addView(panel2)

        val panelQuantity = Panel(this)
        panelQuantity.setOrientation(LinearLayout.HORIZONTAL)
        panelQuantity.setLayoutParams(
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        )
        panelQuantity.setGravity(Gravity.CENTER_HORIZONTAL)
        panelQuantity.setPadding(0, 3, 0, 0)
        panel2.addView(panelQuantity)

        val quantityPanel = Panel(this)
        quantityPanel.setOrientation(LinearLayout.VERTICAL)
        quantityPanel.setLayoutParams(
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        )
        quantityPanel.setPadding(
            3,
            InnerPanelTopPadding,
            3,
            InnerPanelBottomPadding
        )
        panelQuantity.addView(quantityPanel)

        label = Label(this)
        label.setLayoutParams(labelLayoutParams)
        label.setGravity(Gravity.CENTER_HORIZONTAL)
        label.setText("Ilość")
        label.setTextSize(DefaultLabelSize)
        label.setTextColor(DefaultLabelColor)
        quantityPanel.addView(label)

        _quantityEdit = NumericTextBox(this)
        _quantityEdit?.setIsDecimal(true)
        if (_documentDetail?.canAddMinus() == true) _quantityEdit?.setOnlyNatural(true)
        _quantityEdit?.setGravity(Gravity.CENTER_VERTICAL or Gravity.END)
        _quantityEdit?.setStyle(Style.Mini)
        _quantityEdit?.setLayoutParams(editLayoutParams)
        // Select-all-on-focus is off for quantity only; _quantityClickListener selects the text on
        // a tap instead.
        _quantityEdit?.setSelectAllOnFocus(false)
        _quantityEdit?.setPadding(EditLeftPadding, EditTopPadding, EditRightPadding, EditBottomPadding)
        _quantityEdit?.setOnClickListener(_quantityClickListener)

        _quantityEdit?.setPrecision(_quantityDecPlaces ?: 2)
        _quantityEdit?.setTrimTrailingZeros(true)
        _quantityEdit?.setOnTextChanged(onQuantityTextChanged)
        quantityPanel.addView(_quantityEdit)

        // Reserved
        if (_documentDetail?.isReservedChange == true) {
            val reservedPanel = Panel(this)
            reservedPanel.setOrientation(LinearLayout.VERTICAL)
            reservedPanel.setLayoutParams(
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
            )
            reservedPanel.setPadding(
                3,
                InnerPanelTopPadding,
                3,
                InnerPanelBottomPadding
            )
            panelQuantity.addView(reservedPanel)

            label = Label(this)
            label.setLayoutParams(labelLayoutParams)
            label.setGravity(Gravity.CENTER_HORIZONTAL)
            label.setText(resources.getString(R.string.reserv))
            label.setTextSize(DefaultLabelSize)
            label.setTextColor(DefaultLabelColor)
            reservedPanel.addView(label)

            _reservedEdit = NumericTextBox(this)
            _reservedEdit?.setIsDecimal(true)
            _reservedEdit?.setOnlyNatural(true)
            _reservedEdit?.setGravity(Gravity.CENTER_VERTICAL or Gravity.END)
            _reservedEdit?.setStyle(Style.Mini)
            _reservedEdit?.setLayoutParams(editLayoutParams)
            _reservedEdit?.setSelectAllOnFocus(true)
            _reservedEdit?.setPadding(EditLeftPadding, EditTopPadding, EditRightPadding, EditBottomPadding)
            _reservedEdit?.setOnTextChanged(onReservedTextChanged)
            reservedPanel.addView(_reservedEdit)
        }

        val unitPanel = Panel(this)
        unitPanel.setOrientation(LinearLayout.VERTICAL)
        unitPanel.setLayoutParams(
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        )
        unitPanel.setPadding(
            3,
            InnerPanelTopPadding,
            3,
            InnerPanelBottomPadding
        )
        panelQuantity.addView(unitPanel)

        label = Label(this)
        label.setLayoutParams(labelLayoutParams)
        label.setGravity(Gravity.CENTER_HORIZONTAL)
        label.setText(resources.getString(R.string.UnitTxt))
        label.setTextSize(DefaultLabelSize)
        label.setTextColor(DefaultLabelColor)
        unitPanel.addView(label)

        // Picks the unit list from DetailSaveMode, the trade operation and correction status. Mode
        // 1 or 4 with Sale gives ProductUnitSale, and mode 1 or 5 with Purchase gives
        // ProductUnitPurchase. A correction (status KReceivedForEdit) always gives
        // ProductUnitForWerify. Any other mix keeps ProductUnitList; for example, mode 4 with
        // Purchase keeps the full list.
        val detailSaveMode =
            ParameterManager.getInteger(ParameterType.DetailSaveMode)
        var unitRepositoryType = RepositoryType.ProductUnitList
        val isCorrection = _document?.status == DocumentStatus.KReceivedForEdit.value
        val tradeOperationType = _documentDetail?.tradeOperationType
        if (!isCorrection && detailSaveMode == 1 && tradeOperationType == TradeOperationType.Sale) {
            unitRepositoryType = RepositoryType.ProductUnitSale
        } else if (!isCorrection && detailSaveMode == 1 && tradeOperationType == TradeOperationType.Purchase) {
            unitRepositoryType = RepositoryType.ProductUnitPurchase
        } else if (!isCorrection && detailSaveMode == 4 && tradeOperationType == TradeOperationType.Sale) {
            unitRepositoryType = RepositoryType.ProductUnitSale
        } else if (!isCorrection && detailSaveMode == 5 && tradeOperationType == TradeOperationType.Purchase) {
            unitRepositoryType = RepositoryType.ProductUnitPurchase
        } else if (isCorrection) {
            unitRepositoryType = RepositoryType.ProductUnitForWerify
        }

        // The unit repository receives the position's ProductUniqueId, so it lists units for this
        // product only.
        val productWarehouseEntity = Entity(EntityType.ProductWarehouse.value)
        val entityData = EntityData()
        entityData.setValue(
            productWarehouseEntity,
            "ProductUniqueId",
            _documentDetail?.productUniqueId
        )

        val unitId = WizardHelper.addRepositoryComboBoxControl(
            this,
            null,
            0,
            _documentDetail as BasePersistanceEntityElement?,
            "UnitId",
            unitRepositoryType,
            resources.getString(R.string.UnitTxt),
            "UnitName",
            "UnitId",
            false,
            entityData,
            true
        )
        unitId.setGravity(Gravity.CENTER_HORIZONTAL)
        unitId.setBackgroundStyle(ComboBoxStyle.Button)
        unitId.setEnableClear(false)
        // -0x1 is the ARGB int 0xFFFFFFFF, opaque white, drawn on the button-style combo.
        unitId.setTextColor(-0x1)
        unitId.setLayoutParams(editLayoutParams)
        unitId.setPadding(EditLeftPadding, EditTopPadding, EditRightPadding, EditBottomPadding)
        unitPanel.addView(unitId)
        // Operator precedence makes this (mode 0 or 2 and not a correction) or (a correction and
        // CanChangeUnitWhileWerify is 1). For example, mode 1 outside a correction leaves the unit
        // fixed.
        val isEnabled =
            (detailSaveMode == 0 || detailSaveMode == 2) && !isCorrection || isCorrection && ParameterManager.getInteger(
                ParameterType.CanChangeUnitWhileWerify
            ) == 1
        unitId.setEnabled(isEnabled)

        // Worth

        panel3 = Panel(this)
        panel3.setOrientation(LinearLayout.HORIZONTAL)
        panel3.setLayoutParams(
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        )
        panel3.setPadding(LeftRightPadding, TopBottomPadding, LeftRightPadding, TopBottomPadding)
        panel2.addView(panel3)

        // 4 - price section hidden, 2 - net prices only, 3 - gross prices only
        var showPriceViewOnDocumentDetail: Int? = null
        // If the parameter lookup throws, the value stays null. None of the 2, 3 or 4 branches
        // below then match, so the whole price area stays visible.
        try {
            showPriceViewOnDocumentDetail =
                ParameterManager.getInteger(
                    ParameterType.ShowPriceViewOnDocumentDetail,
                    4
                )
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        val showPriceViewOnDocumentDetailKG =
            showPriceViewOnDocumentDetail == 4

        _worthLabel = Label(this)
        _worthLabel?.setLayoutParams(
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        )
        _worthLabel?.setGravity(Gravity.CENTER)
        // The worth label is always created, so updateDetailInfo can write to it, but it is
        // attached only for non-REM documents whose price view is not hidden.
        if ((DocumentType.getType(_document?.type ?: 0) != DocumentType.REM) && !showPriceViewOnDocumentDetailKG) panel3.addView(
            _worthLabel
        )

        // Price
        panelSection = Section(this)
        panelSection.setId(PRICE_SECTION_ID)
        panelSection.setOrientation(LinearLayout.VERTICAL)
        panelSection.setLayoutParams(
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        )
        panelSection.setHeaderStyle(BackgroundStyle.WaproGray)
        panelSection.setHeaderText(resources.getString(R.string.PagePriceTitle))
        // The price section is still fully built for REM documents. Only attaching it to the page
        // is skipped, so all its controls exist and get bound.
        if (DocumentType.getType(_document?.type ?: 0) != DocumentType.REM) mainLayout.addView(
            panelSection
        )

        // inner relative layout
        innerRelativeLayout = RelativeLayout(this)
        innerRelativeLayout.setLayoutParams(
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        )
        innerRelativeLayout.setPadding(
            LeftRightPadding,
            TopBottomPadding,
            LeftRightPadding,
            TopBottomPadding
        )
        panelSection.addView(innerRelativeLayout)

        // Price row
        panel = Panel(this)
        panel.setId(PRICE_TYPE_PANEL_ID)
        panel.setOrientation(LinearLayout.HORIZONTAL)
        panel.setGravity(Gravity.CENTER)
        panel.setLayoutParams(
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        )
        panel.setPadding(BigPadding, InnerPanelTopPadding, BigPadding, InnerPanelBottomPadding)
        innerRelativeLayout.addView(panel)

        // Discount or addition; -1 = discount, 1 = addition
        val discountOptions = arrayOf(
            resources.getString(R.string.DHColumnDiscountName),
            resources.getString(R.string.DHColumnAdditionName)
        )
        val discountIds = arrayOf<Int?>(-1, 1)

        // Chooses the combo's starting option from the stored discount's sign. For example, a
        // discount of 5 selects 1; a discount of -5, zero or null selects -1. This must run before
        // the combo is created so the combo reads the modifier already set.
        val currentDiscount = _documentDetail?.discount
        _documentDetail?.setDiscountModifier(
            if (currentDiscount != null && currentDiscount > BigDecimal.ZERO) 1 else -1
        )
        _discountCombo = WizardHelper.addComboBoxControl(
            this,
            null, 0,
            _documentDetail as BasePersistanceEntityElement?,
            "DiscountModifier",
            resources.getString(R.string.DocFieldDiscountLabel),
            discountOptions, discountIds,
            false
        )

        _discountCombo?.setBackgroundStyle(ComboBoxStyle.Button)
        _discountCombo?.setEnableClear(false)
        _discountCombo?.setLayoutParams(
            LinearLayout.LayoutParams(
                _editFieldWidth,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        )
        _discountCombo?.setGravity(Gravity.CENTER)
        _discountCombo?.setTextColor(-0x1)

        // Parameter default true. When off, the combo is still created and bound to
        // DiscountModifier, but it is not shown.
        val parametr = ParameterManager.getBoolean(ParameterType.ChangeDiscountInPositionDetails_ON_OFF, true)
        if (parametr)
            panel.addView(_discountCombo)

        // Price type
        val entityData2 = EntityData()
        entityData2.addEntityElement(
            productWarehouseEntity,
            _documentDetail?.getProductWarehouse()
        )

        val documentDetailEntity = Entity(EntityType.DocumentDetail.value)
        entityData2.addEntityElement(documentDetailEntity, _documentDetail)

        val documentType = _document?.type
        // The price repository receives extra inputs: WithPurchase is true for PZ, PW and
        // ZamowienieDost documents, together with the document's converter and currency symbol.
        val typWithPurchase =
            (documentType == DocumentType.PZ.value || documentType == DocumentType.PW.value || documentType == DocumentType.ZamowienieDost.value)
        entityData2.setValue(documentDetailEntity, "WithPurchase", typWithPurchase)
        entityData2.setValue(documentDetailEntity, "CurrConv", _document?.currencyConverter)
        entityData2.setValue(documentDetailEntity, "CurrSymbol", _document?.currencySymbol)

        _priceTypeCombo =
            WizardHelper.addRepositoryMultiRowComboBoxControl(
                this,
                null,
                0,
                _documentDetail as BasePersistanceEntityElement?,
                "PriceIndex",
                RepositoryType.DataProductCardPrice,
                "Cena",
                "PriceFakeName",
                "PriceIndex",
                EntityType.ProductWarehouse,
                false,
                null,
                null,
                entityData2,
                false
            )
        // The first load is asynchronous. Later reloads through refreshPriceTypeCombo use the
        // synchronous refresh.
        _priceTypeCombo?.manager?.refreshAsync(entityData2)
        _priceTypeCombo?.setBackgroundStyle(ComboBoxStyle.Button)
        _priceTypeCombo?.setEnableClear(false)
        _priceTypeCombo?.setGravity(Gravity.CENTER)
        _priceTypeCombo?.setLayoutParams(
            LinearLayout.LayoutParams(
                _editFieldWidth,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        )
        _priceTypeCombo?.setText(resources.getString(R.string.cennik))
        _priceTypeCombo?.setTextColor(-0x1)
        val parametr1 = ParameterManager.getBoolean(ParameterType.ChangePriceListInPositionDetails_ON_OFF, true)
        if (parametr1) {
            panel.addView(_priceTypeCombo)
            // The click opens the price chooser started by PriceChooseListener. Its answer comes
            // back in onActivityResult under PriceChooseListener.PriceChooseCode. When the
            // parameter is off, the combo is neither shown nor clickable.
            _priceTypeCombo?.setOnClickListener(PriceChooseListener(this, entityData2))
        }

        // Net price, Gross price
        panel1 = Panel(this)
        panel1.setId(PRICE_NET_PANEL_ID)
        panel1.setOrientation(LinearLayout.VERTICAL)

        contentParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        contentParams.addRule(RelativeLayout.BELOW, PRICE_TYPE_PANEL_ID)
        contentParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
        panel1.setLayoutParams(contentParams)
        panel1.setPadding(
            InnerPanelLeftPadding,
            InnerPanelTopPadding,
            InnerPanelRightPadding,
            InnerPanelBottomPadding
        )
        innerRelativeLayout.addView(panel1)

        label = Label(this)
        val netLabel = label
        label.setLayoutParams(labelLayoutParams)
        label.setGravity(Gravity.CENTER_HORIZONTAL)
        label.setText(resources.getString(R.string.netto))
        label.setTextSize(DefaultLabelSize)
        label.setTextColor(DefaultLabelColor)
        panel1.addView(label)

        _priceNetEdit = NumericTextBox(this)
        _priceNetEdit?.setIsDecimal(true)
        _priceNetEdit?.setOnlyNatural(true)
        _priceNetEdit?.setGravity(Gravity.CENTER_VERTICAL or Gravity.END)
        _priceNetEdit?.setStyle(Style.Mini)
        _priceNetEdit?.setSelectAllOnFocus(true)
        _priceNetEdit?.setLayoutParams(editLayoutParams)
        _priceNetEdit?.setPadding(EditLeftPadding, EditTopPadding, EditRightPadding, EditBottomPadding)
        panel1.addView(_priceNetEdit)

        // A user edit of the net price tags the position "m" and shows the matching caption. It
        // then fires _onValueChange by hand, so the worth line and currency fields follow at once.
        // The call is skipped while a currency listener or syncCurFieldsWithDocument is writing
        // this box.
        _priceNetEdit?.setOnTextChanged(OnTextChanged { s ->
            if (isUpdatingNetPrice) return@OnTextChanged
            _documentDetail?.setPriceTag("m")
            _priceTagLabel?.setText(resources.getString(R.string.CenaModyfikowana))
            _onValueChange.changed()
        })

        panel2 = Panel(this)
        panel2.setId(PRICE_GROSS_PANEL_ID)
        panel2.setOrientation(LinearLayout.VERTICAL)

        contentParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        contentParams.addRule(RelativeLayout.ALIGN_BOTTOM, PRICE_NET_PANEL_ID)
        contentParams.addRule(RelativeLayout.RIGHT_OF, PRICE_NET_PANEL_ID)
        panel2.setLayoutParams(contentParams)
        panel2.setPadding(
            InnerPanelSmallLeftPadding,
            InnerPanelTopPadding,
            0,
            InnerPanelBottomPadding
        )
        innerRelativeLayout.addView(panel2)

        label = Label(this)
        val grossLabel = label
        label.setLayoutParams(labelLayoutParams)
        label.setGravity(Gravity.CENTER_HORIZONTAL)
        label.setText(resources.getString(R.string.brutto))
        label.setTextSize(DefaultLabelSize)
        label.setTextColor(DefaultLabelColor)
        panel2.addView(label)

        _priceGrossEdit = NumericTextBox(this)
        _priceGrossEdit?.setIsDecimal(true)
        _priceGrossEdit?.setOnlyNatural(true)
        _priceGrossEdit?.setGravity(Gravity.CENTER_HORIZONTAL or Gravity.END)
        _priceGrossEdit?.setStyle(Style.Mini)
        _priceGrossEdit?.setSelectAllOnFocus(true)
        _priceGrossEdit?.setLayoutParams(editLayoutParams)
        _priceGrossEdit?.setPadding(EditLeftPadding, EditTopPadding, EditRightPadding, EditBottomPadding)
        panel2.addView(_priceGrossEdit)
        // Mirrors the net listener for gross, guarded by isUpdatingGrossPrice.
        _priceGrossEdit?.setOnTextChanged(OnTextChanged { s ->
            if (isUpdatingGrossPrice) return@OnTextChanged
            _documentDetail?.setPriceTag("m")
            _priceTagLabel?.setText(resources.getString(R.string.CenaModyfikowana))
            _onValueChange.changed()
        })
        // Discount
        panel = Panel(this)
        panel.setId(DISCOUNT_PANEL_ID)
        panel.setOrientation(LinearLayout.VERTICAL)

        contentParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        // The discount column sits left of the net column, and gross sits right of it. Both are
        // bottom-aligned with the net panel, giving one row of discount, net and gross around the
        // centred net column.
        contentParams.addRule(RelativeLayout.ALIGN_BOTTOM, PRICE_NET_PANEL_ID)
        contentParams.addRule(RelativeLayout.LEFT_OF, PRICE_NET_PANEL_ID)
        panel.setLayoutParams(contentParams)
        panel.setPadding(
            0,
            InnerPanelTopPadding,
            InnerPanelSmallRightPadding,
            InnerPanelBottomPadding
        )
        innerRelativeLayout.addView(panel)

        _priceDiscountLabel = Label(this)
        _priceDiscountLabel?.setLayoutParams(labelLayoutParams)
        _priceDiscountLabel?.setGravity(Gravity.CENTER_HORIZONTAL)
        _priceDiscountLabel?.setText(resources.getString(R.string.DHColumnDiscountName))
        _priceDiscountLabel?.setTextSize(DefaultLabelSize)
        _priceDiscountLabel?.setTextColor(DefaultLabelColor)
        panel.addView(_priceDiscountLabel)

        _discountEdit = NumericTextBox(this)
        _discountEdit?.setIsDecimal(true)
        _discountEdit?.setStyle(Style.Mini)
        _discountEdit?.setGravity(Gravity.CENTER_HORIZONTAL or Gravity.END)
        _discountEdit?.setSelectAllOnFocus(true)
        _discountEdit?.setLayoutParams(editLayoutParams)
        // When the position's discount, printed as a string, equals a minus sign, the typed text
        // and ".00" (for example a discount of -5.00 while the box reads "5"), the caret moves to
        // the first comma in the box's stringValue, if there is one. Every change tags the price
        // "m". Unlike the net and gross listeners, this one does not fire _onValueChange itself.
        _discountEdit?.setOnTextChanged(OnTextChanged { s ->
            val tmpDiscountValue = _documentDetail?.discount?.toString().orEmpty()
            if (tmpDiscountValue.compareTo("-$s.00") == 0) {
                val discIndex = _discountEdit?.stringValue?.indexOf(",") ?: -1
                if (discIndex != -1) {
                    _discountEdit?.text?.let { editable ->
                        Selection.setSelection(editable, discIndex)
                    }
                }
            }
            _documentDetail?.setPriceTag("m")
            _priceTagLabel?.setText(resources.getString(R.string.CenaModyfikowana))
        })
        _discountEdit?.setPadding(EditLeftPadding, EditTopPadding, EditRightPadding, EditBottomPadding)
        panel.addView(_discountEdit)

        // Net price with discount, Gross price with discount
        panel = Panel(this)
        val netDiscountPanel = panel
        panel.setId(PRICE_NET_DISCOUNT_PANEL_ID)
        panel.setOrientation(LinearLayout.VERTICAL)

        contentParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        contentParams.addRule(RelativeLayout.BELOW, PRICE_NET_PANEL_ID)
        contentParams.addRule(RelativeLayout.ALIGN_RIGHT, PRICE_NET_PANEL_ID)
        panel.setLayoutParams(contentParams)
        panel.setPadding(
            InnerPanelLeftPadding,
            InnerPanelTopPadding,
            InnerPanelRightPadding,
            InnerPanelBottomPadding
        )
        innerRelativeLayout.addView(panel)

        label = Label(this)
        label.setLayoutParams(labelLayoutParams)
        label.setGravity(Gravity.CENTER_HORIZONTAL)
        label.setText(resources.getString(R.string.nettoWithDisc))
        label.setTextSize(DefaultLabelSize)
        label.setTextColor(DefaultLabelColor)
        panel.addView(label)

        _priceNetDiscountEdit = NumericTextBox(this)
        _priceNetDiscountEdit?.setIsDecimal(true)
        _priceNetDiscountEdit?.setStyle(Style.Mini)
        _priceNetDiscountEdit?.setGravity(Gravity.CENTER_HORIZONTAL or Gravity.END)
        _priceNetDiscountEdit?.setLayoutParams(editLayoutParams)
        _priceNetDiscountEdit?.setPadding(EditLeftPadding, EditTopPadding, EditRightPadding, EditBottomPadding)
        // Discounted prices are output only. They are filled through the NetPriceDiscount and
        // GrossPriceDiscount bindings and cannot be edited.
        _priceNetDiscountEdit?.setEnabled(false)
        panel.addView(_priceNetDiscountEdit)

        panel = Panel(this)
        val grossDiscountPanel = panel
        panel.setId(PRICE_GROSS_DISCOUNT_PANEL_ID)
        panel.setOrientation(LinearLayout.VERTICAL)

        contentParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        contentParams.addRule(RelativeLayout.BELOW, PRICE_GROSS_PANEL_ID)
        contentParams.addRule(RelativeLayout.ALIGN_RIGHT, PRICE_GROSS_PANEL_ID)
        // Bottom alignment with the net discounted panel keeps both discounted boxes on one
        // baseline even when their captions differ in height.
        contentParams.addRule(RelativeLayout.ALIGN_BOTTOM, PRICE_NET_DISCOUNT_PANEL_ID)
        panel.setLayoutParams(contentParams)
        panel.setPadding(
            InnerPanelSmallLeftPadding,
            InnerPanelTopPadding,
            0,
            InnerPanelBottomPadding
        )
        innerRelativeLayout.addView(panel)

        label = Label(this)
        label.setLayoutParams(labelLayoutParams)
        label.setGravity(Gravity.CENTER_HORIZONTAL)
        label.setText(resources.getString(R.string.bruttoWithDisc))
        label.setTextSize(DefaultLabelSize)
        label.setTextColor(DefaultLabelColor)
        panel.addView(label)

        _priceGrossDiscountEdit = NumericTextBox(this)
        _priceGrossDiscountEdit?.setIsDecimal(true)
        _priceGrossDiscountEdit?.setGravity(Gravity.CENTER_HORIZONTAL or Gravity.END)
        _priceGrossDiscountEdit?.setStyle(Style.Mini)
        _priceGrossDiscountEdit?.setLayoutParams(editLayoutParams)
        _priceGrossDiscountEdit?.setPadding(EditLeftPadding, EditTopPadding, EditRightPadding, EditBottomPadding)
        _priceGrossDiscountEdit?.setEnabled(false)
        panel.addView(_priceGrossDiscountEdit)

        val currencySymbol = _document?.currencySymbol
        // The currency block exists only for a non-empty symbol other than "PLN". Its absence is
        // why the *CurEdit fields stay null for PLN documents and why the sync and resume code
        // check for null.
        if (!currencySymbol.isNullOrEmpty() && currencySymbol != "PLN") {
            // Currency rate panel
            panel = Panel(this)
            panel.setId(PRICE_NET_CUR_PANEL_ID)
            panel.setOrientation(LinearLayout.VERTICAL)
            panel.setHorizontalGravity(Gravity.CENTER_HORIZONTAL)

            contentParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
            )
            contentParams.addRule(RelativeLayout.BELOW, PRICE_NET_DISCOUNT_PANEL_ID)
            contentParams.addRule(RelativeLayout.LEFT_OF, PRICE_NET_DISCOUNT_PANEL_ID)
            panel.setLayoutParams(contentParams)
            panel.setPadding(
                InnerPanelSmallLeftPadding,
                InnerPanelTopPadding,
                0,
                InnerPanelBottomPadding
            )
            innerRelativeLayout.addView(panel)

            label = Label(this)
            label.setLayoutParams(labelLayoutParams)
            label.setGravity(Gravity.CENTER_HORIZONTAL)
            // The rate caption shows the document's converter value as it prints, followed by a
            // fixed currency suffix.
            label.setText(resources.getString(R.string.rateDStext) + _document?.currencyConverter + " zł")
            label.setTextSize(14.0f)
            label.setTextColor(resources.getColor(R.color.colorPrimaryDark))
            panel.addView(label)

            // Net price currency field panel
            panel = Panel(this)
            panel.setId(CONVERTER_PANEL_ID)
            panel.setOrientation(LinearLayout.VERTICAL)

            contentParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
            )
            contentParams.addRule(RelativeLayout.BELOW, PRICE_NET_DISCOUNT_PANEL_ID)
            contentParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
            panel.setLayoutParams(contentParams)
            panel.setPadding(
                InnerPanelLeftPadding,
                InnerPanelTopPadding,
                InnerPanelRightPadding,
                InnerPanelBottomPadding
            )
            innerRelativeLayout.addView(panel)

            label = Label(this)
            label.setLayoutParams(labelLayoutParams)
            label.setGravity(Gravity.CENTER_HORIZONTAL)
            label.setText(resources.getString(R.string.netto) + ' ' + _document?.currencySymbol)
            label.setTextSize(DefaultLabelSize)
            label.setTextColor(DefaultLabelColor)
            panel.addView(label)

            _priceNetCurEdit = NumericTextBox(this)
            _priceNetCurEdit?.setIsDecimal(true)
            _priceNetCurEdit?.setOnlyNatural(true)
            _priceNetCurEdit?.setGravity(Gravity.CENTER_VERTICAL or Gravity.END)
            _priceNetCurEdit?.setStyle(Style.Mini)
            _priceNetCurEdit?.setSelectAllOnFocus(true)
            _priceNetCurEdit?.setLayoutParams(editLayoutParams)
            _priceNetCurEdit?.setPadding(EditLeftPadding, EditTopPadding, EditRightPadding, EditBottomPadding)
            panel.addView(_priceNetCurEdit)
            // The currency listener stops early during onResume, so restoring the fields does not
            // mark the price as modified. It also stops early while syncCurFieldsWithDocument
            // writes the fields. Otherwise it tags the price "m". It converts back to PLN only
            // when the user typed the value.
            _priceNetCurEdit?.setOnTextChanged(OnTextChanged { s ->
                if (isUpdatingOnResume) return@OnTextChanged

                if (isUpdatingNetPrice) return@OnTextChanged

                _documentDetail?.setPriceTag("m")
                _priceTagLabel?.setText(resources.getString(R.string.CenaModyfikowana))

                isUpdatingNetPrice = true
                try {
                    val plnEdit = _priceNetEdit
                    if (plnEdit != null) {
                        // Example: typing "3,5" with converter 4.2 gives 3.5 × 4.2 =
                        // 14.700000000000001, rounded to 14.7 and written to the PLN net box as
                        // "14,7". That write meets the raised isUpdatingNetPrice flag, so the PLN
                        // listener does not fire _onValueChange.
                        val curValue = s!!.let { if (it.isEmpty()) "0" else it.replace(",", ".") }.toDouble()
                        val currencyConverter = _document?.currencyConverter?.toDouble() ?: 0.0
                        val plnValue = round(curValue * currencyConverter, 2)
                        plnEdit.setText(plnValue.toString().replace(".", ","))
                    }
                } finally {
                    isUpdatingNetPrice = false
                }
            })

            // Gross price currency row panel
            panel = Panel(this)
            panel.setId(PRICE_GROSS_CUR_PANEL_ID)
            panel.setOrientation(LinearLayout.VERTICAL)

            contentParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
            )
            contentParams.addRule(RelativeLayout.BELOW, PRICE_GROSS_DISCOUNT_PANEL_ID)
            // The panel named here is added later. RelativeLayout resolves id rules across all
            // siblings when it lays them out, so the order of the addView calls does not matter.
            contentParams.addRule(RelativeLayout.RIGHT_OF, PRICE_NET_CUR_DISCOUNT_PANEL_ID)
            panel.setLayoutParams(contentParams)
            panel.setPadding(
                InnerPanelSmallLeftPadding,
                InnerPanelTopPadding,
                0,
                InnerPanelBottomPadding
            )
            innerRelativeLayout.addView(panel)

            label = Label(this)
            label.setLayoutParams(labelLayoutParams)
            label.setGravity(Gravity.CENTER_HORIZONTAL)
            label.setText(resources.getString(R.string.brutto) + ' ' + _document?.currencySymbol)
            label.setTextSize(DefaultLabelSize)
            label.setTextColor(DefaultLabelColor)
            panel.addView(label)

            _priceGrossCurEdit = NumericTextBox(this)
            _priceGrossCurEdit?.setIsDecimal(true)
            _priceGrossCurEdit?.setOnlyNatural(true)
            _priceGrossCurEdit?.setGravity(Gravity.CENTER_HORIZONTAL or Gravity.END)
            _priceGrossCurEdit?.setStyle(Style.Mini)
            _priceGrossCurEdit?.setSelectAllOnFocus(true)
            _priceGrossCurEdit?.setLayoutParams(editLayoutParams)
            _priceGrossCurEdit?.setPadding(EditLeftPadding, EditTopPadding, EditRightPadding, EditBottomPadding)
            panel.addView(_priceGrossCurEdit)
            // Same flow as the net currency listener, guarded by isUpdatingGrossPrice, converting
            // into _priceGrossEdit.
            _priceGrossCurEdit?.setOnTextChanged(OnTextChanged { s ->
                if (isUpdatingOnResume) return@OnTextChanged

                if (isUpdatingGrossPrice) return@OnTextChanged

                _documentDetail?.setPriceTag("m")
                _priceTagLabel?.setText(resources.getString(R.string.CenaModyfikowana))

                isUpdatingGrossPrice = true
                try {
                    val plnEdit = _priceGrossEdit
                    if (plnEdit != null) {
                        val curValue = s!!.let { if (it.isEmpty()) "0" else it.replace(",", ".") }.toDouble()
                        val currencyConverter = _document?.currencyConverter?.toDouble() ?: 0.0
                        val plnValue = round(curValue * currencyConverter, 2)
                        plnEdit.setText(plnValue.toString().replace(".", ","))
                    }
                } finally {
                    isUpdatingGrossPrice = false
                }
            })

            // Net price with discount currency panel
            panel = Panel(this)
            panel.setId(PRICE_NET_CUR_DISCOUNT_PANEL_ID)
            panel.setOrientation(LinearLayout.VERTICAL)

            contentParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
            )
            contentParams.addRule(RelativeLayout.BELOW, PRICE_NET_CUR_PANEL_ID)
            contentParams.addRule(RelativeLayout.ALIGN_RIGHT, PRICE_NET_CUR_PANEL_ID)
            panel.setLayoutParams(contentParams)
            panel.setPadding(
                InnerPanelLeftPadding,
                InnerPanelTopPadding,
                InnerPanelRightPadding,
                InnerPanelBottomPadding
            )
            innerRelativeLayout.addView(panel)

            label = Label(this)
            label.setLayoutParams(labelLayoutParams)
            label.setGravity(Gravity.CENTER_HORIZONTAL)
            label.setText(resources.getString(R.string.nWithDisc) + ' ' + _document?.currencySymbol)
            label.setTextSize(DefaultLabelSize)
            label.setTextColor(DefaultLabelColor)
            panel.addView(label)

            _priceNetCurDiscountEdit = NumericTextBox(this)
            _priceNetCurDiscountEdit?.setIsDecimal(true)
            _priceNetCurDiscountEdit?.setStyle(Style.Mini)
            _priceNetCurDiscountEdit?.setGravity(Gravity.CENTER_HORIZONTAL or Gravity.END)
            _priceNetCurDiscountEdit?.setLayoutParams(editLayoutParams)
            _priceNetCurDiscountEdit?.setPadding(EditLeftPadding, EditTopPadding, EditRightPadding, EditBottomPadding)
            // Both discounted currency boxes are disabled. Only syncCurFieldsWithDocument and
            // onResume fill them, by dividing the PLN discounted prices by the converter.
            _priceNetCurDiscountEdit?.setEnabled(false)
            panel.addView(_priceNetCurDiscountEdit)

            // Gross price with discount currency panel
            panel = Panel(this)
            panel.setId(PRICE_GROSS_CUR_DISCOUNT_PANEL_ID)
            panel.setOrientation(LinearLayout.VERTICAL)

            contentParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
            )
            contentParams.addRule(RelativeLayout.BELOW, PRICE_GROSS_CUR_PANEL_ID)
            contentParams.addRule(RelativeLayout.ALIGN_RIGHT, PRICE_GROSS_CUR_PANEL_ID)
            panel.setLayoutParams(contentParams)
            panel.setPadding(
                InnerPanelSmallLeftPadding,
                InnerPanelTopPadding,
                0,
                InnerPanelBottomPadding
            )
            innerRelativeLayout.addView(panel)

            label = Label(this)
            label.setLayoutParams(labelLayoutParams)
            label.setGravity(Gravity.CENTER_HORIZONTAL)
            label.setText(resources.getString(R.string.bWithDisc) + ' ' + _document?.currencySymbol)
            label.setTextSize(DefaultLabelSize)
            label.setTextColor(DefaultLabelColor)
            panel.addView(label)

            _priceGrossCurDiscountEdit = NumericTextBox(this)
            _priceGrossCurDiscountEdit?.setIsDecimal(true)
            _priceGrossCurDiscountEdit?.setGravity(Gravity.CENTER_HORIZONTAL or Gravity.END)
            _priceGrossCurDiscountEdit?.setStyle(Style.Mini)
            _priceGrossCurDiscountEdit?.setLayoutParams(editLayoutParams)
            _priceGrossCurDiscountEdit?.setPadding(EditLeftPadding, EditTopPadding, EditRightPadding, EditBottomPadding)
            _priceGrossCurDiscountEdit?.setEnabled(false)
            panel.addView(_priceGrossCurDiscountEdit)

            // Price tag panel
            panel = Panel(this)
            panel.setId(PRICE_TAG_PANEL_ID)
            panel.setOrientation(LinearLayout.VERTICAL)
            panel.setHorizontalGravity(Gravity.CENTER_HORIZONTAL)

            contentParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
            )
            // In the currency layout, the price tag is placed under the last currency row. In the
            // PLN layout below, it sits directly under the discounted gross price.
            contentParams.addRule(RelativeLayout.BELOW, PRICE_GROSS_CUR_DISCOUNT_PANEL_ID)
            panel.setLayoutParams(contentParams)
            panel.setPadding(
                InnerPanelSmallLeftPadding,
                InnerPanelTopPadding,
                0,
                InnerPanelBottomPadding
            )
            innerRelativeLayout.addView(panel)

            // Price tag label
            _priceTagLabel = Label(this)
            _priceTagLabel?.setLayoutParams(labelLayoutParams)
            _priceTagLabel?.setGravity(Gravity.CENTER_HORIZONTAL)
            _priceTagLabel?.setText(resources.getString(R.string.CenaKartotekowa))
            _priceTagLabel?.setTextSize(14.0f)
            _priceTagLabel?.setTextColor(resources.getColor(R.color.colorPrimaryDark))
            panel.addView(_priceTagLabel)
        } else {
            // Price tag panel
            panel = Panel(this)
            panel.setId(PRICE_TAG_PANEL_ID)
            panel.setOrientation(LinearLayout.VERTICAL)
            panel.setHorizontalGravity(Gravity.CENTER_HORIZONTAL)

            contentParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
            )
            contentParams.addRule(RelativeLayout.BELOW, PRICE_GROSS_DISCOUNT_PANEL_ID)
            panel.setLayoutParams(contentParams)
            panel.setPadding(
                InnerPanelSmallLeftPadding,
                InnerPanelTopPadding,
                0,
                InnerPanelBottomPadding
            )
            innerRelativeLayout.addView(panel)

            // Price tag label
            _priceTagLabel = Label(this)
            _priceTagLabel?.setLayoutParams(labelLayoutParams)
            _priceTagLabel?.setGravity(Gravity.CENTER_HORIZONTAL)
            _priceTagLabel?.setText(resources.getString(R.string.CenaKartotekowa))
            _priceTagLabel?.setTextSize(14.0f)
            _priceTagLabel?.setTextColor(resources.getColor(R.color.colorPrimaryDark))
            panel.addView(_priceTagLabel)
        }

        // Sets the caption for the position's stored price tag. "g" and "m" each have their own
        // caption, while null, "k" and any other value share CenaKartotekowa. The edit listeners
        // later switch it to "m", and choosing from the price list switches it to "k".
        when (_documentDetail?.priceTag) {
            null -> _priceTagLabel?.setText(resources.getString(R.string.CenaKartotekowa))
            "k" -> _priceTagLabel?.setText(resources.getString(R.string.CenaKartotekowa))
            "g" -> _priceTagLabel?.setText(resources.getString(R.string.CenaDlaGrupy))
            "m" -> _priceTagLabel?.setText(resources.getString(R.string.CenaModyfikowana))
            else -> _priceTagLabel?.setText(resources.getString(R.string.CenaKartotekowa))
        }


        // At this point panelSection still refers to the price section and panel2 to the gross
        // panel, because both variables are reassigned further down. Moving this block below those
        // reassignments would hide the wrong views. INVISIBLE keeps the hidden column's space, so
        // the other column does not shift.
        if (showPriceViewOnDocumentDetail == 4) {
            panelSection.setVisibility(View.GONE)
        } else if (showPriceViewOnDocumentDetail == 2) {
            grossDiscountPanel.setVisibility(View.INVISIBLE)
            grossLabel.setVisibility(View.INVISIBLE)
            _priceGrossEdit?.setVisibility(View.INVISIBLE)
            panel2.setVisibility(View.INVISIBLE)
        } else if (showPriceViewOnDocumentDetail == 3) {
            netDiscountPanel.setVisibility(View.INVISIBLE)
            netLabel.setVisibility(View.INVISIBLE)
            _priceNetEdit?.setVisibility(View.INVISIBLE)
            panel1.setVisibility(View.INVISIBLE)
        }

        // Additional info
        panelSection = Section(this)
        panelSection.setId(INFO_SECTION_ID)
        panelSection.setOrientation(LinearLayout.VERTICAL)
        panelSection.setLayoutParams(
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        )
        panelSection.setHeaderStyle(BackgroundStyle.WaproGray)
        panelSection.setHeaderText(resources.getString(R.string.otherInfotxt))
        mainLayout.addView(panelSection)

        // Inner panel (for section contents)
        linearLayout = LinearLayout(this)
        linearLayout.setLayoutParams(
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        )
        linearLayout.setOrientation(LinearLayout.VERTICAL)
        linearLayout.setPadding(
            InnerPanelLeftPadding,
            InnerPanelLeftPadding,
            InnerPanelLeftPadding,
            InnerPanelLeftPadding
        )
        panelSection.addView(linearLayout)

        // PZ, PW serial number and expiration date
        if (documentType == DocumentType.PW.value || documentType == DocumentType.PZ.value) {
            label = Label(this)
            label.setLayoutParams(labelLayoutParams)
            label.setGravity(Gravity.START)
            label.setText(resources.getString(R.string.serialNumTxt))
            label.setTextSize(DefaultLabelSize)
            label.setTextColor(DefaultLabelColor)
            linearLayout.addView(label)

            _serialNumEdit = TextBox(this)
            _serialNumEdit?.setSingleLine(false)
            _serialNumEdit?.setGravity(Gravity.TOP)
            _serialNumEdit?.setSelectAllOnFocus(true)
            _serialNumEdit?.setMaxLength(50)
            _serialNumEdit?.setLayoutParams(
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
            )
            _serialNumEdit?.setPadding(
                EditLeftPadding,
                EditTopPadding,
                EditRightPadding,
                EditBottomPadding
            )
            linearLayout.addView(_serialNumEdit)

            val tvBarcodeScanner = TextView(this)
            tvBarcodeScanner.setText(getString(R.string.menu_barcode_scanner))
            tvBarcodeScanner.setTextColor(getColor(R.color.colorPrimaryDark))
            // The scanner's answer comes back in onActivityResult under request code 666 and is
            // written into the serial number box.
            tvBarcodeScanner.setOnClickListener { handleBarcodeScannerClicked() }
            tvBarcodeScanner.setGravity(Gravity.RIGHT)
            tvBarcodeScanner.setPadding(0, 12, 23, 8)
            tvBarcodeScanner.setTextSize(15f)
            linearLayout.addView(tvBarcodeScanner)

            label = Label(this)
            label.setLayoutParams(labelLayoutParams)
            label.setGravity(Gravity.START)
            label.setText(resources.getString(R.string.expDateTxt))
            label.setTextSize(DefaultLabelSize)
            label.setTextColor(DefaultLabelColor)
            linearLayout.addView(label)

            _expDatePicker = DatePickerView(this)
            _expDatePicker?.setLayoutParams(
                ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            )
            _expDatePicker?.setDialogMode(true)
            // The picker zeroes the time part, so the stored expiry date has no time of day.
            _expDatePicker?.setShouldZeroTime(true)
            linearLayout.addView(_expDatePicker)
        }

        // Remarks header
        label = Label(this)
        label.setLayoutParams(labelLayoutParams)
        label.setGravity(Gravity.START)
        label.setText(resources.getString(R.string.posRemarkstxt))
        label.setTextSize(DefaultLabelSize)
        label.setTextColor(DefaultLabelColor)
        linearLayout.addView(label)

        // Remarks
        _remarksEdit = TextBox(this)
        _remarksEdit?.setLines(4)
        _remarksEdit?.setSingleLine(false)
        _remarksEdit?.setGravity(Gravity.TOP)
        _remarksEdit?.setSelectAllOnFocus(true)
        _remarksEdit?.setMaxLength(500)
        _remarksEdit?.setLayoutParams(
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        )
        _remarksEdit?.setPadding(
            EditLeftPadding,
            EditTopPadding,
            EditRightPadding,
            EditBottomPadding
        )
        linearLayout.addView(_remarksEdit)
        return scrollPanel
    }

    /**
     * True only when the document has an attribute card type and the repository returns at least
     * one attribute for it. This decides whether the attribute tab is built.
     */
    private fun checkAttribut(): Boolean {
        val appCardId = _document?.attributeType
        return appCardId != null && GetAttributes(appCardId).size > 0
    }

    /**
     * The button bar is added before the tab control, and the tab is anchored ABOVE the button
     * bar's id.
     */
    private fun createContentView() {

        val layout = RelativeLayout(this)
        layout.setLayoutParams(
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            )
        )
        layout.addView(initializeButtons())
        layout.addView(prepareTabPages())
        setContentView(layout)
    }

    /**
     * The details page is always added. The attribute page is added, and the tab strip shown, only
     * when checkAttribut is true. If the document's attribute type or the working position is
     * null, that page is added empty and no attribute view is kept, so saving skips attribute
     * validation.
     */
    private fun prepareTabPages(): Tab {
        val isAttributes = checkAttribut()
        val tab = Tab(this, _BUTTONS_ID)
        tab.setTabsStyle(if (isAttributes) TabsStyle.Normal else TabsStyle.Hidden)
        val layoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT
        )
        layoutParams.addRule(RelativeLayout.ABOVE, _BUTTONS_ID)
        tab.setLayoutParams(layoutParams)
        tab.setTabPageWidth(LinearLayout.LayoutParams.MATCH_PARENT)

        var pageName: String
        var page: TabPage

        //Details Page
        pageName = resources.getString(R.string.PageDetailsTitle)
        page = TabPage(this)
        page.setIndicator(pageName)
        page.addView(detailsScrollPanel())
        tab.addPage(pageName, page)
        if (isAttributes) {
            //Attribut Page
            pageName = resources.getString(R.string.attrsText)
            page = TabPage(this)
            page.setIndicator(pageName)
            val attribut = _document?.attributeType
            val documentDetail = _documentDetail
            if (attribut != null && documentDetail != null) {
                documentDetailAttributeView = DocumentDetailAttributeView(this, attribut, documentDetail)
                page.addView(documentDetailAttributeView)
            }

            tab.addPage(pageName, page)
        }
        return tab
    }

    /**
     * Cancel finishes with no result; Save runs saveDocumentDetail. The bar's wrapper gets
     * _BUTTONS_ID so prepareTabPages can place the tab above it.
     */
    private fun initializeButtons(): LinearLayout {
        val cancelButtons = BottomButtonsFactory.createBottomButtons(
            BottomButtonStyle.Normal, this
        ) as TextBottomButtons

        cancelButtons.setLayoutParams(
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        )
        cancelButtons.setCancelButtonStyle(ButtonStyle.Grey)
        cancelButtons.setCancelButtonText(resources.getString(R.string.LoginCancelButton))
        cancelButtons.setOnCancelButtonClickListener(_cancelButtonListener)
        cancelButtons.setActionButtonText(resources.getString(R.string.save))
        cancelButtons.setActionButtonStyle(ButtonStyle.Blue)
        cancelButtons.setOnActionButtonClickListener { saveDocumentDetail() }

        val layout = LinearLayout(this)
        val layoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
        layout.setLayoutParams(layoutParams)
        layout.setId(_BUTTONS_ID)
        layout.addView(cancelButtons)
        return layout
    }

    /**
     * Applies parameter-driven edit rights after binding. The discount box and discount/addition
     * combo need a discountable product and ChangeDiscountByHand. Net and gross follow
     * ChangePriceByHand, and the price type follows ChangePriceFromPriceList. The reserved box is
     * locked whenever auto reservation is on.
     */
    private fun enableControls() {
        val canChangeDiscount = _product?.discountable == true
                && ParameterManager.getBoolean(ParameterType.ChangeDiscountByHand)

        val canChangePrice = ParameterManager.getBoolean(ParameterType.ChangePriceByHand)

        val canChangePriceType = ParameterManager.getBoolean(ParameterType.ChangePriceFromPriceList)

        _priceTypeCombo?.setEnabled(canChangePriceType)
        _discountEdit?.setEnabled(canChangeDiscount)
        _discountCombo?.setEnabled(canChangeDiscount)
        _priceNetEdit?.setEnabled(canChangePrice)
        _priceGrossEdit?.setEnabled(canChangePrice)

        _reservedEdit?.setEnabled(_documentDetail?.isAutoReservation != true)
    }

    /**
     * Passes the product card its inputs through the container under WindowType.ProductCard. It
     * sends the product ids, the customer and document type used for favourites, and the working
     * position itself, then starts the card window.
     */
    private fun showProductCard() {
        val productCodeId = _documentDetail?.productUniqueId
        val productId = _documentDetail?.getProductWarehouse()?.productId

        val entityData = EntityData()
        entityData.setValue(
            Entity(EntityType.ProductWarehouse.value),
            "ProductUniqueId",
            productCodeId
        )
        entityData.setValue(
            Entity(EntityType.ProductWarehouse.value),
            "ProductId",
            productId
        )

        entityData.setValue(
            Entity(EntityType.ProductWarehouse.value),
            "FavCustomerId",
            _document?.customerId
        )

        entityData.setValue(
            Entity(EntityType.ProductWarehouse.value),
            "FavDocTypeId",
            _document?.type
        )

        val entity = Entity(EntityType.DocumentDetail.value)
        entityData.addEntityElement(entity, _documentDetail)
        val application = getApplication() as WaproMobileApplication
        application.addContainerData(WindowType.ProductCard.value, entityData)
        application.startActivity(WindowType.ProductCard)
    }

    /**
     * REM documents get no menu, since false is returned before super runs. Otherwise the items
     * are added only when the base class allows the menu. Duplicate is offered outside
     * corrections. Sales history appears for MobileTrader with a history document type and
     * SellHistory enabled. The favourite item's title reflects whether the product is already a
     * favourite.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        if (DocumentType.getType(_document?.type ?: 0) == DocumentType.REM) {
            return false
        }
        if (super.onPrepareOptionsMenu(menu)) {
            if (DocumentStatus.getType(_document?.status ?: 0) != DocumentStatus.KReceivedForEdit) {
                menu.add(1, MenuDuplicatePosition, 0, resources.getString(R.string.doublePostxt))
            }
            if (Variant.getVariant() == ApplicationVariant.MobileTrader) {
                if (isHistoriaDocumentType(_document?.type ?: 0) && isSellHistoryEnabled()) {
                    menu.add(
                        1,
                        MenuHistorySales,
                        0,
                        resources.getString(R.string.TileHistoryDocumentDescription)
                    )
                }
            }
            if (Variant.getVariant() == ApplicationVariant.MobileTrader &&
                FavouriteHelper.getCurrentMode() != FavouriteMode.DISABLED) {
                try {
                    val productId = _product?.productId ?: 0
                    val userId = FavouriteHelper.getCurrentUserId()
                    val customerId = _document?.customerId
                    val documentType = _document?.type
                    val title = if (FavouriteProductRepository().isFavourite(productId, userId, customerId, documentType)) {
                        resources.getString(R.string.FavouriteRemoveFromFavourites)
                    } else {
                        resources.getString(R.string.FavouriteAddToFavourites)
                    }
                    menu.add(1, MenuFavourite, 0, title)
                } catch (e: Exception) {
                    ExceptionHandler.handleException(e)
                }
            }
        }
        return true
    }

    /**
     * Handles duplicate, sales history, favourite toggle and Home. Any other item goes to the base
     * class. handled becomes true only after the favourite branch, so an exception thrown outside
     * the inner try returns false.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var handled = false
        try {
            val itemId = item.itemId
            if (itemId == MenuDuplicatePosition) {
                duplicatePosition()
                return true
            }
            if (itemId == MenuHistorySales) {
                // The history window opens in add-positions mode for this customer and product. If
                // it returns "h_product_unique_ids", onActivityResult forwards that result to the
                // caller and closes this screen.
                val entityData = EntityData()
                val entity = Entity(EntityType.DocumentList.value)
                entityData.setValue(entity, "CustomerId", _document?.customerId)
                entityData.setValue(entity, "HasCustomerContext", true)
                entityData.setValue(entity, "AddPositionsMode", true)
                if (_document?.customer != null && _document?.customer?.name != null) {
                    entityData.setValue(entity, "CustomerName", _document?.customer?.name)
                }
                entityData.setValue(entity, "ProductUniqueId", _productUniqueId)
                val product = _documentDetail?.getProductWarehouse()?.product
                if (product != null) {
                    entityData.setValue(entity, "ProductName", product.fullNameWithParameterCheck)
                }
                val application = getApplication() as WaproMobileApplication
                application.addContainerData(WindowType.HistoryDocument.value, entityData)
                application.startActivityForResult(
                    this,
                    WindowType.HistoryDocument,
                    DocumentDetailListComponent.HISTORY_ADD_REQUEST_CODE
                )
                return true
            }
            if (itemId != MenuFavourite) {
                if (item.itemId == android.R.id.home) {
                    onBackPressed()
                    return true
                }
                return super.onOptionsItemSelected(item)
            }
            try {
                val productId = _product?.productId ?: 0
                val userId = FavouriteHelper.getCurrentUserId()
                val customerId = _document?.customerId
                val documentType = _document?.type
                val repository = FavouriteProductRepository()
                val favourite = repository.isFavourite(productId, userId, customerId, documentType)
                if (favourite) {
                    repository.removeFavourite(productId, userId, customerId, documentType)
                } else {
                    repository.addFavourite(productId, userId, customerId, documentType)
                }
                // The menu is rebuilt so the favourite item's title flips. The star next to the
                // product name is updated from the state before the toggle, so it is added when
                // the product was not a favourite and removed when it was.
                invalidateOptionsMenu()
                if (!favourite) {
                    _productNameLabel?.setCompoundDrawablePadding(8)
                    _productNameLabel?.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.ico_favourite_star, 0, 0, 0
                    )
                } else {
                    _productNameLabel?.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                }
            } catch (e: Exception) {
                ExceptionHandler.handleException(e)
            }
            handled = true
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
        return handled
    }

    /**
     * Routes results by request code: the price chooser, the history window and the barcode
     * scanner under code 666. Exceptions are reported, not rethrown.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        try {
            if (requestCode == PriceChooseListener.PriceChooseCode) {
                // Price chosen from the price list
                if (resultCode != Activity.RESULT_OK) return
                // A null intent yields 0, which passes the check below. An intent without the
                // extra yields -1, which does not.
                val priceIndex = data?.getIntExtra("PriceIndex", -1) ?: 0
                if (priceIndex > -1) {
                    _documentDetail?.setPriceIndex(priceIndex)
                    // The index is stored first, so the rebuilt combo selects it. The tag then
                    // becomes "k", with its caption, replacing any manual "m" tag.
                    refreshPriceTypeCombo()
                    _documentDetail?.setPriceTag("k")
                    _priceTagLabel?.setText(resources.getString(R.string.CenaKartotekowa))
                }
            } else if (requestCode == DocumentDetailListComponent.HISTORY_ADD_REQUEST_CODE && data != null &&
                data.hasExtra("h_product_unique_ids")) {
                // The history result is passed through unchanged to this activity's caller, which
                // handles the chosen product ids.
                setResult(Activity.RESULT_OK, data)
                finish()
            } else if (requestCode == 666) {
                handleBarcode(resultCode, data)
            }
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
    }

    /**
     * Creates a fresh position for the same product and document, flags it as a duplicate and
     * hands it to the document editor through the container under WindowType.DocumentEdit, with
     * DuplicatePosition = true. Edits made on this screen are not copied to the original or to the
     * duplicate. Without a product id, a document or a factory result, it returns and the screen
     * stays open.
     */
    private fun duplicatePosition() {
        val productUniqueId = _productUniqueId ?: return
        val detailFactory = DocumentDetailFactory()
        val document = _document ?: return
        val documentDetail = detailFactory.createDocumentDetail(document.type, productUniqueId, null) ?: return
        documentDetail.initialize(document, Date(), false)
        documentDetail.setDuplicate(true)
        val application = getApplication() as WaproMobileApplication
        val entityData = EntityData()
        entityData.addEntityElement(Entity(EntityType.DocumentDetail.value), documentDetail)
        application.addContainerData(WindowType.DocumentEdit.value, entityData)
        val resultIntent = Intent()
        resultIntent.putExtra("DuplicatePosition", true)
        setResult(Activity.RESULT_OK, resultIntent)
        finish()
    }

    /**
     * Closes only when handleBackKey allows it. The result is RESULT_OK with the position and
     * AddDocumentDetail = false, but the working copy is not saved, unlike the Save button.
     */
    override fun onBackPressed() {
        try {
            if (handleBackKey()) {
                val resultIntent = Intent()
                resultIntent.putExtra("Position", _selectedPosition)
                resultIntent.putExtra("AddDocumentDetail", false)
                setResult(Activity.RESULT_OK, resultIntent)
                super.onBackPressed()
            }
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
    }

    /**
     * View ids used by the RelativeLayout rules in detailsScrollPanel, plus fixed sizes, style
     * codes, bundle keys and menu ids. The scaled sizes are computed once, when the companion
     * object is first used.
     */
    companion object {
        private const val _BUTTONS_ID = 1
        private const val DISCOUNT_PANEL_ID = 106
        private const val PRICE_NET_PANEL_ID = 107
        private const val PRICE_GROSS_PANEL_ID = 108
        private const val PRICE_NET_DISCOUNT_PANEL_ID = 109
        private const val PRICE_GROSS_DISCOUNT_PANEL_ID = 110
        private const val PRODUCT_NAME_PANEL_ID = 100
        private const val INFO_SECTION_ID = 111
        private const val PRICE_TAG_PANEL_ID = 112
        private const val CONVERTER_PANEL_ID = 113
        private const val PRICE_NET_CUR_PANEL_ID = 113
        private const val PRICE_GROSS_CUR_PANEL_ID = 114
        private const val PRICE_NET_CUR_DISCOUNT_PANEL_ID = 115
        private const val PRICE_GROSS_CUR_DISCOUNT_PANEL_ID = 116
        private const val PRODUCT_IMAGE_BUTTON_ID = 101

        private val _editFieldWidth = DisplayMeasure.getInstance()
            .scalePixelLength(78)
        private val _editFieldHeight = DisplayMeasure.getInstance().scalePixelLength(32)
        private val _productImageButtonWidth = DisplayMeasure.getInstance()
            .scalePixelLength(65)
        private val _productImageButtonHeight = DisplayMeasure.getInstance()
            .scalePixelLength(65)
        private const val PRICE_TYPE_PANEL_ID = 105
        private const val SECTION_QUANTITY_ID = 102
        private const val QUANTITY_PANEL_ID = 103
        private const val PRICE_SECTION_ID = 104
        /**
         * Style codes passed to SpannableTextUtils.createFormatedText: 0 for captions and 1 for
         * values.
         */
        private const val TextDescriptionStyle = 0
        private const val TextValueStyle = 1

        /**
         * Bundle keys shared by onSaveInstanceState and the fallback path in getDocumentDetail;
         * both sides must use the same names.
         */
        private const val KEY_DOCUMENT_ID = "documentId"
        private const val KEY_DOCUMENT_DETAIL_ID = "documentDetailId"
        private const val KEY_PRODUCT_UNIQUE_ID = "productUniqueId"
        private const val DefaultLabelSize = 12.0f
        private const val ProductNameLabelSize = 14.0f
        private val LeftRightPadding = DisplayMeasure.getInstance()
            .scalePixelLength(7)
        private val TopBottomPadding = DisplayMeasure.getInstance()
            .scalePixelLength(7)
        private val EditLeftPadding = DisplayMeasure.getInstance()
            .scalePixelLength(7)
        private val EditTopPadding = DisplayMeasure.getInstance()
            .scalePixelLength(7)
        private val EditRightPadding = DisplayMeasure.getInstance()
            .scalePixelLength(7)
        private val EditBottomPadding =
            DisplayMeasure.getInstance().scalePixelLength(7)

        private val InnerPanelLeftPadding = DisplayMeasure.getInstance()
            .scalePixelLength(8)
        private val InnerPanelTopPadding =
            DisplayMeasure.getInstance().scalePixelLength(3)
        private val InnerPanelRightPadding = DisplayMeasure.getInstance()
            .scalePixelLength(8)
        private val InnerPanelBottomPadding =
            DisplayMeasure.getInstance().scalePixelLength(0)

        private val InnerPanelSmallLeftPadding = DisplayMeasure.getInstance()
            .scalePixelLength(3)

        private val InnerPanelSmallRightPadding = DisplayMeasure.getInstance()
            .scalePixelLength(3)

        private val BigPadding = DisplayMeasure.getInstance()
            .scalePixelLength(25)

        private val DefaultLabelColor = Color.rgb(0x66, 0x66, 0x66)

        /**
         * Rounds HALF_UP through BigDecimal.valueOf, which works from the double's shortest
         * decimal string. For example, round(2.675, 2) gives 2.68 because the input is read as
         * "2.675". A negative places throws IllegalArgumentException, and NaN or infinity make
         * valueOf throw NumberFormatException.
         */
        @JvmStatic
        fun round(value: Double, places: Int): Double {
            if (places < 0) throw IllegalArgumentException()
            var bd = BigDecimal.valueOf(value)
            bd = bd.setScale(places, RoundingMode.HALF_UP)
            return bd.toDouble()
        }

        /**
         * Menu item ids run in sequence from Menu.FIRST: duplicate, history, favourite.
         */
        private const val MenuDuplicatePosition = Menu.FIRST
        private const val MenuHistorySales = MenuDuplicatePosition + 1
        private const val MenuFavourite = MenuHistorySales + 1

        /**
         * SellHistory defaults to true, and a failed lookup also counts as enabled.
         */
        @JvmStatic
        private fun isSellHistoryEnabled(): Boolean {
            return try {
                ParameterManager.getBoolean(ParameterType.SellHistory, true)
            } catch (_: Exception) {
                true
            }
        }

        @JvmStatic
        private fun isHistoriaDocumentType(documentType: Int): Boolean = when (DocumentType.getType(documentType)) {
            DocumentType.Faktura, DocumentType.Paragon, DocumentType.ZamowienieOdb,
            DocumentType.ZamowienieDost, DocumentType.Offer -> true
            else -> false
        }
    }

    /**
     * Opens the scanner only when camera permission is already granted. Otherwise it only requests
     * permission with REQUEST_CAMERA, and this call does not open the scanner.
     */
    protected fun handleBarcodeScannerClicked() {
        val permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            val permissions = arrayOf(Manifest.permission.CAMERA)
            ActivityCompat.requestPermissions(this, permissions, REQUEST_CAMERA)
        } else {
            (this.applicationContext as IApplication).showBarcodeScanner(this)
        }
    }

    /**
     * The scanner reports a confirmed scan with result code 1, and the code is read from the
     * "BarcodeId" extra. Any other result code, or missing extras, leaves the serial number
     * unchanged.
     */
    fun handleBarcode(resultCode: Int, data: Intent?) {
        val BARCODE_CONFIRMED = 1
        if (resultCode == BARCODE_CONFIRMED) {
            val barcode = data?.extras
            if (barcode != null) {
                val code = barcode.getString("BarcodeId")
                useBarcode(code)
            }
        }
    }

    /**
     * Puts the scanned code into the serial number box, whose binding carries it to SerialNum. For
     * documents other than PW and PZ, the box is null and nothing happens.
     */
    fun useBarcode(code: String?) {
        _serialNumEdit?.setText(code)
    }
}
