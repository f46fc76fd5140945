package pl.zallatia.android.opt.presentation.control

import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Common.Exception.LibraryException
import ZallaTia.Common.Logger
import ZallaTia.Controls.BarcodeScanner.Util.QRCodeUtils
import ZallaTia.Controls.DisplayMeasure
import ZallaTia.Controls.HorizontalSpacer
import ZallaTia.Controls.ImageView
import ZallaTia.Controls.Keyboard.Key
import ZallaTia.Controls.Keyboard.OnKeyClickListener
import ZallaTia.Controls.Label
import ZallaTia.Controls.MultiRowList.RowPanel
import ZallaTia.Controls.Spacer

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast

import com.google.zxing.BarcodeFormat

import java.util.Locale

import pl.zallatia.android.opt.presentation.shared.OnScannedCode
import pl.zallatia.android.opt.presentation.shared.OnScannedCodeNotFound
import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.ApplicationVariant
import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.Variant
import pl.zallatia.android.wapromobile.activity.common.QuestionDialog
import pl.zallatia.android.wapromobile.activity.customer.BarcodeChooseListener
import pl.zallatia.android.wapromobile.cacheddictionary.ParameterManager
import pl.zallatia.android.wapromobile.control.IndexPanel
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.document.Document
import pl.zallatia.android.wapromobile.entity.document.DocumentType
import pl.zallatia.android.wapromobile.entity.parameter.ParameterType
import pl.zallatia.android.wapromobile.repository.product.BarcodeRepository
import pl.zallatia.android.wapromobile.utils.preferences.AppConfigurationPref

class BarcodeFinderPanel : RowPanel {

    var _appConfig: AppConfigurationPref? = null

    private var _document: Document? = null

    private var _documentDetailListComponent: DocumentDetailListComponent? = null

    /**
     * A value of 1 turns on the spoken confirmation for the current scan. Every scan ends with it
     * set back to 0.
     */
    private var _picking = 0

    /**
     * Text to speech - kolejny picking
     */
    private var _textToSpeech: TextToSpeech? = null

    /**
     * This field is set by the three-argument handleBarcodeScanned overload and cleared at the end
     * of each scan. When true, it suppresses the alike-code dialog and changes the not-found
     * message.
     */
    private var handledCode = false
    private var mBarCodeScannerPattern: String? = null

    //region properties (listeners)

    private var mScannedCode: OnScannedCode? = null

    private var mScannedCodeNotFound: OnScannedCodeNotFound? = null

    private var mSelectedListener: BarcodeFinderMarkItemListener? = null

    private var mGetItemsListener: BarcodeFinderGetItemsListener? = null

    private var mCloseListener: BarcodeFinderCloseListener? = null

    private var mOpenListener: BarcodeFinderOpenListener? = null

    /**
     * Indeks zaznaczonego elementu w zadanej liście.
     */
    private var mCurrentItemIndex = -1

    /**
     * Liczba wszystkich elementów
     */
    private var mItemsSize = 0

    //endregion
    /**
     * Kontekst w jaki kontrolka została umieszczona.
     */
    private val mContext: Context get() = context

    /**
     * Lista ID elementów na podstawie których tworzona jest przeglądana lista.
     */
    private val mItemsIdsList = ArrayList<Int>()

    //region interface elements

    /**
     * Przycisk X (anuluj).
     */
    private var mSelectedItemCancelButton: ImageView? = null

    /**
     * Przycisk służący do przełączania się w dół listy.
     */
    private var mSelectedItemDownButton: Key? = null

    /**
     * Tekst opisujący ilość obiektów z zadanej listy.
     */
    private var mSelectedItemTextView: Label? = null

    /**
     * Przycisk służący do przełączania się w górę listy.
     */
    private var mSelectedItemUpButton: Key? = null

    //endregion

    //region contructor

    constructor(context: Context) : super(context) {
        initialize()
    }

    fun setDocument(document: Document?) {
        _document = document
    }

    fun setDocumentDetailListComponent(documentDetailListComponent: DocumentDetailListComponent?) {
        _documentDetailListComponent = documentDetailListComponent
    }

    fun setBarCodeScannerPattern(barCodeScannerPattern: String?) {
        mBarCodeScannerPattern = barCodeScannerPattern
    }

    fun setOnScannedCode(scannedCode: OnScannedCode?) {
        mScannedCode = scannedCode
    }

    fun setScannedCodeNotFound(scannedCodeNotFound: OnScannedCodeNotFound?) {
        mScannedCodeNotFound = scannedCodeNotFound
    }

    fun setSelectedListener(listener: BarcodeFinderMarkItemListener?) {
        mSelectedListener = listener
    }

    fun setGetItemsListener(listener: BarcodeFinderGetItemsListener?) {
        mGetItemsListener = listener
    }

    fun setCloseListener(listener: BarcodeFinderCloseListener?) {
        mCloseListener = listener
    }

    fun setOpenListener(listener: BarcodeFinderOpenListener?) {
        mOpenListener = listener
    }

    /**
     * Hide finder panel.
     */
    fun hide() {
        try {
            hideSelectedItemPanel()
        } catch (ex: LibraryException) {
            ExceptionHandler.handleException(ex)
        } catch (ex1: Exception) {
            Logger.logMessage(Logger.LogType.Error, "BarcodeFinderPanel/hide()... " + ex1.message)
            ExceptionHandler.handleException(ex1)
        }
    }

    /**
     * Handle barcode scanner closed.
     * @param resultCode Scanner return code.
     * @param data Scanner data.
     * @return True for stopping the scanner, otherwise false.
     */
    @Throws(Exception::class)
    fun handleBarcodeScannerClosed(resultCode: Int, data: Intent): Boolean {
        // Only result code 3 asks the caller to stop the scanner. Result code 1 carries a scanned
        // code, and any other code is ignored.
        val stopScanner = resultCode == 3

        if (resultCode == 1) {
            val extras = data.extras
            val barcodeId = extras?.getString("BarcodeId")
            // The "Picking" extra applies only to the scan handled on the next line, because
            // handleBarcodeScanned resets _picking to 0 on every exit. It falls back to 0 when the
            // intent has no extras.
            _picking = extras?.getInt("Picking") ?: 0
            handleBarcodeScanned(false, barcodeId, null)
        }

        return stopScanner
    }

    /**
     * Initialize view.
     */
    private fun initializeView() {
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(PANEL_PADDING, PANEL_PADDING, IndexPanel.IndexPanelWidth, PANEL_PADDING)
        // The panel stays hidden until a scan finds at least one match.
        visibility = GONE
        setBackgroundColor(PANEL_BACKGROUND_COLOR)
        isClickable = true
        setFirstLineColor(BOTTOM_PANEL_BACKGROUND)
        showSecondLine(false)
        // Key codes 1 and 0 only tell the two keys apart. The direction comes from the listener
        // passed in.
        mSelectedItemUpButton = createSelectedItemButton(
                mContext,
                R.drawable.ico_step_up,
                1,
                mSelectedItemUpButtonClicked)

        mSelectedItemDownButton = createSelectedItemButton(
                mContext,
                R.drawable.ico_step_down,
                0,
                mSelectedItemDownButtonClicked)

        mSelectedItemTextView = createSelectedTextView(mContext)
        val horizontalSpacer = createHorizontalSpacer(mContext)
        mSelectedItemCancelButton = createSelectedItemCancelButton(mContext)
        // The order of addView calls sets the left-to-right layout: up, spacer, down, count label,
        // divider, cancel.
        addView(mSelectedItemUpButton)
        addView(Spacer.getHSpacer(mContext, SPACER_WIDTH))
        addView(mSelectedItemDownButton)
        addView(mSelectedItemTextView)
        addView(horizontalSpacer)
        addView(mSelectedItemCancelButton)
    }

    /**
     * Initialize.
     */
    private fun initialize() {
        initializeView()
        mCurrentItemIndex = -1
    }

    //region handle event methods

    @Throws(Exception::class)
    fun handleBarcodeScanned(scannedCode: String?, format: BarcodeFormat?, handledCode: Boolean): Boolean {
        // This flag is read in the not-found branch of the delegated call, which clears it again
        // before returning. It therefore affects this one scan only.
        this.handledCode = handledCode
        return handleBarcodeScanned(false, scannedCode, format)
    }

    @Throws(Exception::class)
    fun handleBarcodeScanned(isFreightBill: Boolean, scannedCode: String?, format: BarcodeFormat?): Boolean {
        var scannedCode_ = scannedCode
        // Cropping applies to every format, not only QR. For example, a 25-character code keeps
        // its first 20 characters when CropQrTo20 is 1. A null code is left null.
        if (ParameterManager.getInteger(ParameterType.CropQrTo20, 0) == 1 && (scannedCode_?.length ?: 0) > 20) {
            scannedCode_ = scannedCode_?.substring(0, 20)
        }

        // Hidden barcodes are replaced by a marker value
        val wapromagBarcodeRepository = BarcodeRepository(null)
        // A null code is checked as an empty string. From here on, displayedCode may hold the
        // marker instead of the scanned text.
        val displayedCode = if (wapromagBarcodeRepository.barcodeHided(scannedCode_ ?: ""))
            "b1a2r3codeEXISTS845"
        else
            scannedCode_

        // QR extraction works on displayedCode, so a hidden QR code passes the marker on to the
        // listeners.
        if (format != null && format === BarcodeFormat.QR_CODE) {
            val locationCodeType = ParameterManager.getInteger(ParameterType.LocationCodeType, 1)
            // Only this variant with LocationCodeType 2 may run without a pattern, and then the
            // code is used unchanged. Every other QR path goes through getSerialNumberFromQRCode,
            // which throws LibraryException when the pattern is empty.
            if (Variant.getVariant() === ApplicationVariant.MobileStorekeeper && locationCodeType == 2) {
                scannedCode_ = if (mBarCodeScannerPattern.isNullOrEmpty())
                    displayedCode
                else
                    getSerialNumberFromQRCode(displayedCode)
            } else {
                scannedCode_ = getSerialNumberFromQRCode(displayedCode)
            }
        }
        mScannedCode?.let { it.scannedCode(scannedCode_ ?: "") }

        // The index and ID list are reset before the listener fills mItemsIdsList in place.
        // Without a getItems listener the list stays empty, and the scan is treated as not found.
        mCurrentItemIndex = -1
        mItemsIdsList.clear()
        mGetItemsListener?.let { it.getItems(scannedCode_ ?: "", mItemsIdsList) }

        mItemsSize = mItemsIdsList.size
        val result = mItemsSize > 0

        if (result) {
            // The first match is selected. Its ID is also copied into itemId for the speech
            // callback, which runs later.
            mCurrentItemIndex = 0
            setVisibility(VISIBLE)
            mOpenListener?.let { it.onOpen() }
            val itemId = ArrayList<Int>()
            itemId.add(mItemsIdsList[mCurrentItemIndex])

            if (mSelectedListener != null) {
                mSelectedListener?.let { it.userSelectOption(mItemsIdsList[mCurrentItemIndex], true, scannedCode_ ?: "") }
            }

            updateSelectedItemText()
            if (_picking == 1) {
                // TextToSpeech initialises asynchronously, so the lambda runs after this method
                // has returned. A new engine is created for every picking scan that finds matches,
                // and the previous one is shut down.
                _textToSpeech?.shutdown()
                _textToSpeech = TextToSpeech(context, { status ->
                    if (status == TextToSpeech.SUCCESS) {
                        val id = itemId[0]
                        _documentDetailListComponent?.currentPosition = id
                        _textToSpeech?.language = Locale("pl", "PL")
                        _textToSpeech?.setSpeechRate(1f)
                        // REM documents announce NumberEntered, all other cases ApprovedPicked.
                        // QUEUE_ADD appends the phrase after anything already being spoken.
                        val txt = if (_document != null && _document!!.type == DocumentType.REM.value)
                            R.string.NumberEntered
                        else
                            R.string.ApprovedPicked
                        val speech = resources.getString(txt)
                        _textToSpeech?.speak(speech, TextToSpeech.QUEUE_ADD, null, null)
                    }
                })
            }
        }

        // With exactly one match the panel is opened and closed at once. onOpen and then onClose
        // both fire, and the ID list is cleared. The selection listener was already called above,
        // and there is nothing to step through.
        if (mItemsSize == 1)
            hide()
        else if (mItemsSize == 0) {
            _appConfig = Application.getInstance().application.appConfigurationPrefs
            // A 13-character code starting with "2" goes to tryHandleWieghtCode when
            // preferences_wagowe_barcodes is on, which is its default. Any such code qualifies,
            // e.g. "2001234012345". This branch skips the alike-code dialog, the not-found
            // listener, the toast and the tone.
            if (displayedCode?.length == 13 && displayedCode!!.startsWith("2") && _appConfig != null && _appConfig!!.getValue("preferences_wagowe_barcodes", true)) {
                mSelectedListener?.tryHandleWieghtCode(displayedCode)
                this.handledCode = false
                _picking = 0
                return result
            }

            val barod = displayedCode ?: ""
            val list = pl.zallatia.android.opt.repository.BarcodeRepository(barod).getAlikeBarcodesList()

            // The dialog of similar codes appears only for a scan not flagged as handled, when at
            // least one similar code exists and preferences_alike_barcodes is on (default off). It
            // ends the scan without a toast or tone.
            if (!handledCode && list.size > 0 && _appConfig != null && _appConfig?.getValue("preferences_alike_barcodes", false) == true) {
                val buttonYes = resources.getString(R.string.TAK)
                val buttonNo = resources.getString(R.string.NIE)
                val questionDialog = QuestionDialog(buttonYes, buttonNo)

                val dialogText = String.format("Brak kodu kreskowego %s w bazie danych. \nWyświetlić listę podobnych kodów?", displayedCode)
                val entityData = EntityData()
                val barcodeChooseListener = BarcodeChooseListener(mContext, entityData, questionDialog)
                val entity = Entity(EntityType.Barcode.value)

                entityData.setValue(entity, "Barcode", displayedCode ?: "")
                questionDialog.showDialog(mContext, "Kod kreskowy", dialogText, barcodeChooseListener, null)

                this.handledCode = false
                _picking = 0
                return result
            }

            // A missing listener counts as false. An exception from the listener is reported and
            // also counts as false, so the toast and tone still follow.
            val scannedCodeNF: Boolean = try {
                mScannedCodeNotFound?.let { it.scannedCodeNotFound(scannedCode_ ?: "") } ?: false
            } catch (ex: Exception) {
                ExceptionHandler.handleException(ex)
                false
            }

            if (scannedCodeNF) {
                this.handledCode = false
                _picking = 0
                return result
            }
            // A scan flagged as handled reports that nothing matched the displayed data, rather
            // than that the code is missing from the database.
            if (this.handledCode) {
                if (isFreightBill)
                    Toast.makeText(mContext, "Brak dokumentu przypisanego do zeskanowanego kodu listu przewozowego", Toast.LENGTH_LONG).show()
                else
                    Toast.makeText(mContext, "Brak kodu kreskowego " + displayedCode + " pasującego do wyświetlonych danych.", Toast.LENGTH_LONG).show()
            } else {
                if (isFreightBill) {
                    Toast.makeText(mContext, "Brak dokumentu przypisanego do zeskanowanego kodu listu przewozowego", Toast.LENGTH_LONG).show()
                } else {
                    var txt = displayedCode
                    // For a hidden code the toast shows the scanned text with "(Usunięty)"
                    // appended instead of the marker.
                    if (displayedCode == "b1a2r3codeEXISTS845") txt = "$scannedCode_(Usunięty)"
                    Toast.makeText(mContext, "Brak kodu kreskowego $txt w bazie danych.", Toast.LENGTH_LONG).show()
                }
            }
            // The tone plays for 400 ms after any not-found toast.
            val toneGenerator = ToneGenerator(5, 100)
            toneGenerator.startTone(28, 400)
            Handler(Looper.getMainLooper()).postDelayed({ toneGenerator.release() }, 400)
        }

        // handledCode and _picking are reset on every return path, so neither carries over into
        // the next scan.
        this.handledCode = false
        _picking = 0
        return result
    }

    //endregion

    //region UI events listeners

    /**
     * Notify the listener about pushing "up/down" button.
     * @param increase True for increasing index.
     */
    @Throws(Exception::class)
    protected fun handleSelectedItemChangedClicked(increase: Boolean) {
        // Stepping wraps around. With 3 items, stepping up from index 2 gives 0, and stepping down
        // from index 0 gives 2. The up button passes false, so it moves toward lower indexes.
        if (increase) {
            if (mCurrentItemIndex < mItemsSize - 1) {
                ++mCurrentItemIndex
            } else {
                mCurrentItemIndex = 0
            }
        } else {
            if (mCurrentItemIndex > 0) {
                --mCurrentItemIndex
            } else {
                mCurrentItemIndex = mItemsSize - 1
            }
        }

        // The guard skips the listener when the index is -1. Stepping down with no items
        // (mItemsSize 0) leaves it at -1.
        if (mSelectedListener != null && mCurrentItemIndex > -1) {
            val id = mItemsIdsList[mCurrentItemIndex]
            mSelectedListener?.let { it.handleSelectedItemChanged(id, increase) }
        }
        updateSelectedItemText()
    }

    /**
     * Notify listener, that user pushed cancel button.
     */
    @Throws(LibraryException::class)
    protected fun handleSelectedItemCancelClicked() {
        hideSelectedItemPanel()
    }

    //endregion

    //region helper methods

    /**
     * Return serial number from QR code.
     * @param qrCode QR code value.
     * @return Return serial number from QR code.
     */
    @Throws(Exception::class)
    private fun getSerialNumberFromQRCode(qrCode: String?): String? {
        // A null or empty pattern always throws. handleBarcodeScanned does not catch this, so the
        // scan is aborted before any listener runs.
        if (mBarCodeScannerPattern.isNullOrEmpty()) {
            throw LibraryException(QR_CODE_PATTERN_MISSING_ERROR_MESSAGE)
        }
        // A code that does not match the pattern is returned unchanged rather than rejected.
        return if (QRCodeUtils.isCodeCorrect(qrCode, mBarCodeScannerPattern))
            QRCodeUtils.getValueByTag(qrCode, mBarCodeScannerPattern, SERIAL_NUMBER_TAG)
        else
            qrCode
    }

    /**
     * Notify user that barcode was not found.
     * @param barcode Scanned barcode.
     */
    private fun notifyCodeNotFound(barcode: String?) {
        Toast.makeText(mContext.applicationContext, "NIEZNALEZIONO\n$barcode", Toast.LENGTH_SHORT).show()
    }

    //endregion

    //region initialize methods

    /**
     * Permet to configure a horizontal spacer.
     * @param context Current context.
     * @return Return preconfigured horizontal spacer.
     */
    private fun createHorizontalSpacer(context: Context): HorizontalSpacer {
        val horizontalSpacer = HorizontalSpacer(
                context,
                Color.rgb(27, 51, 91),
                Color.rgb(0, 1, 4)
        )
        val layoutParams = LinearLayout.LayoutParams(2, SELECTED_ITEM_SPACER_HEIGHT)
        horizontalSpacer.setLayoutParams(layoutParams)
        return horizontalSpacer
    }

    /**
     * Permet to configure a selected item cancel button.
     * @param context Current context.
     * @return Return preconfigured selected item cancel button.
     */
    private fun createSelectedItemCancelButton(context: Context): ImageView {
        val imageView = ImageView(context)
        imageView.scaleType = android.widget.ImageView.ScaleType.CENTER
        val layoutParams = LinearLayout.LayoutParams(SELECTED_ITEM_SPACER_WIDTH, SELECTED_ITEM_SPACER_HEIGHT)
        imageView.layoutParams = layoutParams
        imageView.setImageResource(R.drawable.ico_cancel)
        imageView.isClickable = true
        imageView.setOnClickListener(mSelectedItemCancelButtonClicked)
        return imageView
    }

    /**
     * Permet to configure a selected textview.
     * @param context Current context.
     * @return Return preconfigured selected textview item.
     */
    private fun createSelectedTextView(context: Context): Label {
        val label = Label(context)
        val layoutParams = LinearLayout.LayoutParams(-1, -2, 1f)
        label.layoutParams = layoutParams
        label.setPadding(PANEL_PADDING, 0, PANEL_PADDING, 0)
        label.setTextSize(12f)
        label.setTypeface(1)
        label.setTextColor(SELECTED_TEXT_COLOR)
        return label
    }

    /**
     * Permet to configure a selected item panel button.
     * @param context Current context.
     * @param drawable Resource id of the button icon.
     * @param keycode Keycode which will be return while clicking the button.
     * @param listener Click listener.
     * @return Return preconfigured selected item panel button.
     */
    private fun createSelectedItemButton(context: Context,
                                         drawable: Int,
                                         keycode: Int,
                                         listener: OnKeyClickListener): Key {
        val key = Key(context, keycode, Key.KeyView.Image, Key.KeyType.Custom, Key.KeyBackgroundStyle.Seconary)
        val layoutParams = LinearLayout.LayoutParams(SELECTED_ITEM_BUTTON_WIDTH, SELECTED_ITEM_BUTTON_HEIGHT)
        key.layoutParams = layoutParams
        key.setImage(drawable)
        key.setOnKeyClickListener(listener)
        return key
    }

    /**
     * Update item text.
     */
    private fun updateSelectedItemText() {
        // Index 0 of 3 items gives "1/3 znalezionych".
        val labelText = StringBuilder().append(mCurrentItemIndex + 1).append('/').append(mItemsSize).append(' ').append(FOUNDED_TEXT).toString()
        mSelectedItemTextView?.setText(labelText)
    }

    /**
     * Hide finder panel bar.
     */
    @Throws(LibraryException::class)
    private fun hideSelectedItemPanel() {
        // Returning early while hidden means onClose fires at most once per opening, even if
        // hide() is called repeatedly.
        if (visibility == GONE) {
            return
        }

        visibility = GONE
        mCloseListener?.let { it.onClose() }
        mItemsIdsList.clear()
    }

    //endregion

    //region listeners

    /**
     * Cancel global search while clicking the relevant button.
     */
    private val mSelectedItemCancelButtonClicked = View.OnClickListener {
        try {
            handleSelectedItemCancelClicked()
        } catch (ex: Exception) {
            ExceptionHandler.handleException(ex)
        }
    }

    /**
     * Listener służący do obsługi przełączania się w górę w liście
     * przeglądanych obiektów.
     */
    private val mSelectedItemUpButtonClicked = OnKeyClickListener {
        try {
            // This steps toward a lower index, matching the up button's position at the start of
            // the row.
            handleSelectedItemChangedClicked(false)
        } catch (ex: Exception) {
            ExceptionHandler.handleException(ex)
        }
    }

    /**
     * Listener służący do obsługi przełączania się w dół w liście
     * przeglądanych obiektów.
     */
    private val mSelectedItemDownButtonClicked = OnKeyClickListener {
        try {
            // This steps toward a higher index and wraps to 0 after the last item.
            handleSelectedItemChangedClicked(true)
        } catch (ex: Exception) {
            ExceptionHandler.handleException(ex)
        }
    }
    //endregion

    companion object {
        /**
         * Error message: QR Code scanner pattern is missing.
         */
        private val QR_CODE_PATTERN_MISSING_ERROR_MESSAGE = "Nie ustawiono wzoru dla kodów QR."

        /**
         * Panel barcode scanner control padding.
         */
        private val PANEL_PADDING = DisplayMeasure.getInstance().scalePixelLength(6)

        /**
         * Szerokość przycisku odpowiedzialnego za przełączanie się między
         * elementami w przeglądanej przez skaner liście.
         */
        private val SELECTED_ITEM_BUTTON_WIDTH = DisplayMeasure.getInstance().scalePixelLength(64)

        /**
         * Wysokość przycisku odpowiedzialnego za przełączanie się między
         * elementami w przeglądanej przez skaner liście.
         */
        private val SELECTED_ITEM_BUTTON_HEIGHT = DisplayMeasure.getInstance().scalePixelLength(32)

        /**
         * Wysokość panelu obsługującego przeglądanie elementów.
         */
        private val SELECTED_ITEM_SPACER_HEIGHT = DisplayMeasure.getInstance().scalePixelLength(32)

        /**
         * Szerokość przycisku służącego do zamknięcia przeglądania.
         */
        private val SELECTED_ITEM_SPACER_WIDTH = DisplayMeasure.getInstance().scalePixelLength(40)

        //region message text

        /**
         * Komunikat błędu wyświetlany dla ogólnego błędu
         */
        private val BARCODE_NOT_FOUND_MESSAGE = "Nie znaleziono elementu o zeskanowanym kodzie."

        //endregion

        /**
         * Informacja o ilości znalezionych obiektów.
         */
        private val FOUNDED_TEXT = "znalezionych"

        /**
         * Kolor tekstu informacji o ilości znalezionych elementów.
         */
        private val SELECTED_TEXT_COLOR = Color.BLACK

        /**
         * Kolor tła panelu szukania.
         */
        private val PANEL_BACKGROUND_COLOR = Color.WHITE

        /**
         * Kolor dla górnej linii panelu stanowiącego przydatne
         * przyciski dla użytkownika.
         */
        private val BOTTOM_PANEL_BACKGROUND = Color.WHITE

        /**
         * Tag for serial number.
         */
        private val SERIAL_NUMBER_TAG = "SerialNumber"
        private val SPACER_WIDTH = DisplayMeasure.getInstance().scalePixelLength(2)
    }
}
