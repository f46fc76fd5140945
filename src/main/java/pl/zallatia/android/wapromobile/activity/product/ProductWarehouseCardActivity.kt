/*
 * Shows one product-in-warehouse record as a tabbed card. A single header sits above lazily built
 * pages for information, stock, prices and units, remarks, gallery, locations, barcodes and
 * assignments. onCreate reads its input from the application's container data or the saved state,
 * decides which tabs exist, and may jump to the location or barcode tab. Each tab switch calls
 * fillPage, which moves the shared header onto that page and builds the page only once. Menu
 * actions start editors or delete records; onActivityResult and onResume refresh built lists, and
 * results return through the activity result and container data.
 */
package pl.zallatia.android.wapromobile.activity.product

import ZallaTia.Common.ControlLayoutInfo
import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Entity.EntityState
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Common.Logger
import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Common.SpannableTextUtils
import ZallaTia.Controls.BackgroundStyle
import ZallaTia.Controls.ContextMenu.ContextMenu
import ZallaTia.Controls.ContextMenu.ContextMenuItem
import ZallaTia.Controls.Dialog.OnClickListener
import ZallaTia.Controls.DisplayMeasure
import ZallaTia.Controls.Events.OnSelectedChanged
import ZallaTia.Controls.Gallery.GalleryView
import ZallaTia.Controls.ImageView
import ZallaTia.Controls.Label
import ZallaTia.Controls.MultiRowList.MultiRowList
import ZallaTia.Controls.Section
import ZallaTia.Controls.Settings.ListColumnTypeSettings
import ZallaTia.Controls.Tab.Tab
import ZallaTia.Controls.Tab.TabPage
import ZallaTia.Controls.Tab.TabsStyle
import ZallaTia.Data.DataRow

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView

import androidx.core.content.res.ResourcesCompat

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import pl.zallatia.android.wapromobile.ApplicationVariant
import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.Variant
import pl.zallatia.android.wapromobile.WaproDictionary
import pl.zallatia.android.wapromobile.WaproMobileApplication
import pl.zallatia.android.wapromobile.activity.FakeStepActivity
import pl.zallatia.android.wapromobile.activity.WindowType
import pl.zallatia.android.wapromobile.activity.common.QuestionDialog
import pl.zallatia.android.wapromobile.cacheddictionary.ParameterManager
import pl.zallatia.android.wapromobile.control.AttributeList
import pl.zallatia.android.wapromobile.control.CardActivityHelper
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.attributes.AttributeBL
import pl.zallatia.android.wapromobile.entity.document.AppCardIdentifier
import pl.zallatia.android.wapromobile.entity.document.DocumentDetail
import pl.zallatia.android.wapromobile.entity.favourite.FavouriteMode
import pl.zallatia.android.wapromobile.entity.parameter.ParameterType
import pl.zallatia.android.wapromobile.entity.product.Product
import pl.zallatia.android.wapromobile.entity.product.ProductTypeType
import pl.zallatia.android.wapromobile.entity.product.ProductWarehouse
import pl.zallatia.android.wapromobile.repository.RepositoryType
import pl.zallatia.android.wapromobile.repository.accessDefinition.AccessCode
import pl.zallatia.android.wapromobile.repository.accessDefinition.AccessDefinitionRepository
import pl.zallatia.android.wapromobile.repository.accessDefinition.AccessRange
import pl.zallatia.android.wapromobile.repository.favourite.FavouriteHelper
import pl.zallatia.android.wapromobile.repository.favourite.FavouriteProductRepository
import pl.zallatia.android.wapromobile.repository.location.LocationRepository
import pl.zallatia.android.wapromobile.repository.location.LocationUnitRepository
import pl.zallatia.android.wapromobile.repository.product.BarcodeRepository
import pl.zallatia.android.wapromobile.repository.product.ProductWarehouseRepository
import pl.zallatia.android.wapromobile.utils.Validate

/**
 * Uses step state inherited from FakeStepActivity (_isReview, _title, _stepsCount,
 * _currentStepIndex and their setters). In review mode the record is looked up by id; in step mode
 * the caller hands the record over ready-made.
 */
class ProductWarehouseCardActivity : FakeStepActivity() {

    /**
     * Set only on the review path of onCreate or when restoring saved state, so it stays null in
     * step mode. onSaveInstanceState writes state only when this is set, so a step-mode card is
     * not restored from the bundle.
     */
    private var _productUniqueId: Int? = null
    /**
     * Optional favourite filter. When both this and _favDocTypeId are null, the favourite checks
     * ask whether the product is a favourite at all. Otherwise they ask about this customer and
     * document type pair.
     */
    private var _favCustomerId: Int? = null
    private var _favDocTypeId: Int? = null
    private var _productWarehouse: ProductWarehouse? = null
    private var _product: Product? = null
    /**
     * One header view, inflated once and moved between page layouts by fillHeader. An Android view
     * can have only one parent, so it is detached before each move.
     */
    private var _productCardHeader: View? = null
    private var _informationDetailList: AttributeList? = null
    private var _tab: Tab? = null
    /**
     * Ensures the header's labels are filled only once. onActivityResult clears it so the next
     * fillHeader writes the reloaded product's data.
     */
    private var _isHeaderFilled = false
    /**
     * Pages whose body has already been built. fillPage checks it so that selecting a tab again
     * does not add a second set of lists to that page.
     */
    private val _pagesFilled = ArrayList<PageType>()
    private var _stockList: MultiRowList? = null
    private var _unitList: MultiRowList? = null
    private var _priceList: MultiRowList? = null
    private var _flatLocationList: MultiRowList? = null
    private var _galleryView: GalleryView? = null
    /**
     * Caller's row index, read from container data "Position" (-1 when absent). It is returned as
     * the "Position" extra of every result this card sends back.
     */
    private var position: Int = 0
    /**
     * Rebuilt by getContextMenu. Its position, set when the menu is shown for a long-pressed row,
     * is what the delete and edit actions read afterwards.
     */
    private var _contextMenu: ContextMenu? = null
    private var _contextBarcodeMenu: ContextMenu? = null
    private var _assignmentList: MultiRowList? = null
    private var _closeQuestionDialog: QuestionDialog? = null
    /**
     * Entity key for the container data values this card reads and for those it writes for the
     * product list window.
     */
    private val _productWarehouseEntity = Entity(EntityType.ProductWarehouse.value)

    /**
     * True when the caller passed "BarcodesTabPage" = 1. In that case the information page scrolls
     * to its bottom whenever the header is placed on it.
     */
    private var scrollToBarcodes: Boolean = false
    private var _locationList: MultiRowList? = null
    private var _barcodeList: MultiRowList? = null
    /**
     * Optional document line passed by the caller in review mode. When present it is added to the
     * refresh data of the price list.
     */
    private var _documentDetail: DocumentDetail? = null
    private val _documentDetailEntity = Entity(EntityType.DocumentDetail.value)

    /**
     * Maps the selected tab's key back to a page type by testing each known key in turn. No match,
     * or no loaded record, means nothing is filled. Example: selecting the tab added under
     * PageBarcodeName gives BARCODE_PAGE, so fillPage moves the header there and builds the
     * barcode list on the first visit.
     */
    private val _selectedChanged: OnSelectedChanged? = OnSelectedChanged {
        val selectedPageType = if (_tab?.isTabSelected(PageInfoName) == true)
            PageType.INFO_PAGE
        else if (_tab?.isTabSelected(PageStockName) == true)
            PageType.STOCK_PAGE
        else if (_tab?.isTabSelected(PagePriceName) == true)
            PageType.PRICE_PAGE
        else if (_tab?.isTabSelected(PageRemarksName) == true)
            PageType.REMARKS_PAGE
        else if (_tab?.isTabSelected(PageGalleryName) == true)
            PageType.GALERY_PAGE
        else if (_tab?.isTabSelected(PageLocationName) == true)
            PageType.LOCATION_PAGE
        else if (_tab?.isTabSelected(PageBarcodeName) == true)
            PageType.BARCODE_PAGE
        else if (_tab?.isTabSelected(PageAssignmentName) == true)
            PageType.ASSIGNMENT_PAGE
        else
            null
        if (selectedPageType != null && _productWarehouse != null) {
            fillPage(selectedPageType)
        }
    }

    /**
     * Returning false leaves the item unconsumed, so Android also passes it to
     * onOptionsItemSelected. Items added with id Menu.NONE fall into that method's else branch,
     * which only delegates to the superclass.
     */
    private val _menuDeleteClicked = MenuItem.OnMenuItemClickListener { _ ->
        try {
            askForDelete()
        } catch (ex: Exception) {
            ExceptionHandler.handleException(ex)
        }
        false
    }

    /**
     * Runs only after the user confirms in the dialog opened by askForDelete.
     */
    private val _deletePositionYesClick = OnClickListener { _ ->
        deletePosition()
        true
    }

    /**
     * Passes the product unique id to AddProductActivity through container data keyed by that
     * window. It starts the editor with AddProductRequestCode, so onActivityResult reloads the
     * card when the editor returns RESULT_OK.
     */
    private val _menuEditClicked = MenuItem.OnMenuItemClickListener { _ ->
        val application = application as WaproMobileApplication
        val data = EntityData().apply {
            setValue(_productWarehouseEntity, "ProductUniqueId",
                _productWarehouse?.productUniqueId)
        }
        application.addContainerData(WindowType.AddProductActivity.value, data)
        application.startActivityForResult(
            contentView?.context ?: this,
            WindowType.AddProductActivity, AddProductRequestCode
        )
        false
    }

    /**
     * The row index comes from the context menu shown on long press, or row 0 when there is no
     * menu. Failures are logged under the dialog method's name and passed to the shared exception
     * handler.
     */
    private val _deleteYesClick = OnClickListener { _ ->
        try {
            val pos = _contextMenu?.position ?: 0
            deleteLocationUnit(pos)
        } catch (ex: Exception) {
            val msg = "Błąd w trakcie pytania o usuwanie ${ex.message}"
            Logger.logMessage(Logger.LogType.Error,
                "ProductWarehouseCardActivity/askForLocDelete $msg")
            ExceptionHandler.handleException(ex)
        }
        true
    }

    /**
     * Same flow as location deletion, but for the barcode list. deleteBarcode can still refuse
     * when the daily barcode limit has been reached.
     */
    private val _deleteBarYesClick = OnClickListener { _ ->
        try {
            val pos = _contextBarcodeMenu?.position ?: 0
            deleteBarcode(pos)
        } catch (ex: Exception) {
            val msg = "Błąd w trakcie pytania o usuwanie ${ex.message}"
            Logger.logMessage(Logger.LogType.Error,
                "ProductWarehouseCardActivity/askForBarDelete $msg")
            ExceptionHandler.handleException(ex)
        }
        true
    }

    /**
     * There are two entry paths: a fresh start with container data, or a recreation with only
     * saved state. With neither, no record is loaded and no tabs are built.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setDisplayHomeAsUpEnabled(true)

        // Stocktaking variants get a different window title. Step mode below can replace it with
        // the title supplied by the caller.
        val variant = Variant.getVariant()
        setWindowTitle(if (variant == ApplicationVariant.MobileStocktakingSoftlab
            || variant == ApplicationVariant.MobileStocktakingBest)
                resources.getString(R.string.CardST)
            else
                resources.getString(R.string.ProductCard))

        val application = application as WaproMobileApplication
        val containerData =
            application.getContainerData(WindowType.ProductCard.value) as EntityData?

        if (containerData != null) {
            try {

                // A missing "IsReview" value means review mode.
                _isReview = (containerData.getValue(_productWarehouseEntity, "IsReview")
                        ?: true) as Boolean
                setIsReview(_isReview)

                // Step mode: the caller supplies the title, step count and current step. The
                // record itself is the first element of the container data, so no lookup by id
                // takes place.
                if (!_isReview) {
                    _title = containerData.getValue(_productWarehouseEntity, "Title") as String?
                    setWindowTitle(_title)
                    _stepsCount = containerData.getValue(_productWarehouseEntity, "StepsCount") as Int
                    _currentStepIndex =
                        containerData.getValue(_productWarehouseEntity, "CurrentStepIndex") as Int
                    setStepsCount(_stepsCount)
                    setCurrentStepIndex(_currentStepIndex)
                    _productWarehouse = containerData.getFirstElement(_productWarehouseEntity) as ProductWarehouse?
                } else {
                    // Review mode: the record is looked up by its unique id, and a missing id
                    // becomes 0 for the lookup. The favourite filters stay null when the caller
                    // did not pass them.
                    _productUniqueId = containerData.getValue(_productWarehouseEntity, "ProductUniqueId") as Int?
                    Validate.notNull(
                        _productUniqueId, resources.getString(R.string.PIdNotFound))
                    _favCustomerId = containerData.getValue(_productWarehouseEntity, "FavCustomerId") as Int?
                    _favDocTypeId = containerData.getValue(_productWarehouseEntity, "FavDocTypeId") as Int?
                    _productWarehouse = ProductWarehouse.find(_productUniqueId ?: 0)
                    Validate.notNull(_productWarehouse, resources.getString(R.string.NoProductFoundW))
                    // The document line is read only when the container data holds entity
                    // elements.
                    _documentDetail = if (containerData.hasEntity())
                        containerData.getFirstElement(_documentDetailEntity) as DocumentDetail?
                    else
                        null
                }

                // Tab-selection flags from the caller. A missing value compares as null == 1,
                // which is false, so that tab is not preselected.
                val showLocationTab =
                    (containerData.getValue(_productWarehouseEntity, "LocationTabPage") as Int?) == 1
                val showBarcodeTab =
                    (containerData.getValue(_productWarehouseEntity, "BarcodeTabPage") as Int?) == 1
                scrollToBarcodes =
                    (containerData.getValue(_productWarehouseEntity, "BarcodesTabPage") as Int?) == 1
                // _product must be set before preapareTabPages runs, because which tabs are added
                // depends on the product type.
                _product = _productWarehouse?.product
                val pos = containerData.getValue(_productWarehouseEntity, "Position")
                position = pos as Int? ?: -1

                preapareTabPages()
                afterInitialization()

                // Starting index for the location tab: 4 when ShowStockOnPositions is on (its
                // default), 3 when it is off. The stock tab is left out when the parameter is off,
                // which removes one tab before the location tab.
                var previousPagesSkipped = if (ParameterManager.getBoolean(
                        ParameterType.ShowStockOnPositions_ON_OFF,
                        true
                    )
                )
                    4
                else
                    3

                // These conditions match the ones preapareTabPages uses to add the location tab,
                // so setCurrentTab only targets that index when the tab exists. A null product
                // passes both product-type tests.
                if (ParameterManager.getInteger(ParameterType.EnableLocations, 0) == 1 &&
                    _product?.productType != ProductTypeType.Service.value &&
                    _product?.productType != ProductTypeType.Deposit.value &&
                    AccessDefinitionRepository(null).CheckAccessDefinition(
                        AccessCode.KLocations, AccessRange.KOdczyt, null, null)) {
                    if (showLocationTab) {
                        _tab?.setCurrentTab(previousPagesSkipped)
                        fillPage(PageType.LOCATION_PAGE)
                    }
                    // The location tab is added only with locations enabled, a product that is not
                    // a service or deposit, and location read access, so the barcode index moves
                    // past it only in that case.
                    previousPagesSkipped += 1
                }
                // Same gate as the barcode tab in preapareTabPages: read access to product
                // barcodes.
                if (AccessDefinitionRepository(null).CheckAccessDefinition(
                        AccessCode.KProdBarcodes, AccessRange.KOdczyt, null, null)) {
                    if (showBarcodeTab) {
                        _tab?.setCurrentTab(previousPagesSkipped)
                        fillPage(PageType.BARCODE_PAGE)
                    }
                }
            } catch (ex: Exception) {
                ExceptionHandler.handleException(ex)
            }

        } else if (savedInstanceState != null) {
            try {
                // 0 means nothing was saved, because onSaveInstanceState writes the id only when
                // it is set. In that case the card stays empty.
                _productUniqueId = savedInstanceState.getInt("productUniqueId", 0)
                if (_productUniqueId != 0) {
                    _isReview = savedInstanceState.getBoolean("isReview", true)
                    // The filters are optional. Checking containsKey keeps a missing filter null
                    // instead of reading it as 0.
                    if (savedInstanceState.containsKey("favCustomerId")) {
                        _favCustomerId = savedInstanceState.getInt("favCustomerId")
                    }
                    if (savedInstanceState.containsKey("favDocTypeId")) {
                        _favDocTypeId = savedInstanceState.getInt("favDocTypeId")
                    }
                    setIsReview(_isReview)
                    _productWarehouse = ProductWarehouse.find(_productUniqueId ?: 0)
                    Validate.notNull(_productWarehouse, resources.getString(R.string.NoProductFoundW))
                    _product = _productWarehouse?.product
                    preapareTabPages()
                    afterInitialization()
                    // After recreation the card always opens on the information page, whichever
                    // tab was shown before.
                    fillPage(PageType.INFO_PAGE)
                }
            } catch (ex: Exception) {
                ExceptionHandler.handleException(ex)
            }
        }
    }

    /**
     * Moves the shared header to the top (index 0) of the page being shown, then fills its labels
     * the first time. The labels are found through the activity's findViewById, which only reaches
     * them once the header sits in an attached page. That is why the move comes before the
     * filling.
     */
    private fun fillHeader(pageType: PageType) {
        if (_productCardHeader == null) {
            val inflater = this.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            _productCardHeader = inflater.inflate(R.layout.product_card_header, null)
        }
        (_productCardHeader?.parent as? LinearLayout)?.removeView(_productCardHeader)

        var tabPageLayout: LinearLayout? = null

        when (pageType) {
            PageType.INFO_PAGE -> {
                tabPageLayout =
                    findViewById<LinearLayout>(R.id.productCardInfoLayout)?.apply {
                        addView(_productCardHeader, 0)
                    }
                // Only the information page honours scrollToBarcodes and scrolls its ScrollView to
                // the bottom. Every other page scrolls to the top so the newly placed header is
                // visible.
                if (scrollToBarcodes)
                    (tabPageLayout?.parent as? ScrollView)?.fullScroll(View.FOCUS_DOWN)
            }

            PageType.STOCK_PAGE -> {
                tabPageLayout =
                    findViewById<LinearLayout>(R.id.productCardStockLayout)?.apply {
                        addView(_productCardHeader, 0)}
                (tabPageLayout?.parent as? ScrollView)?.fullScroll(View.FOCUS_UP)
            }

            PageType.PRICE_PAGE -> {
                tabPageLayout =
                    findViewById<LinearLayout>(R.id.productCardPriceLayout)?.apply {
                        addView(_productCardHeader, 0)}
                (tabPageLayout?.parent as? ScrollView)?.fullScroll(View.FOCUS_UP)
            }

            PageType.REMARKS_PAGE -> {
                tabPageLayout =
                    findViewById<LinearLayout>(R.id.productCardRemarksLayout)?.apply {
                        addView(_productCardHeader, 0)}
                (tabPageLayout?.parent as? ScrollView)?.fullScroll(View.FOCUS_UP)
            }

            PageType.GALERY_PAGE -> {
                tabPageLayout =
                    findViewById<LinearLayout>(R.id.productCardGaleryLayout)?.apply {
                        addView(_productCardHeader, 0)}
                (tabPageLayout?.parent as? ScrollView)?.fullScroll(View.FOCUS_UP)
            }

            PageType.LOCATION_PAGE -> {
                tabPageLayout =
                    findViewById<LinearLayout>(R.id.productCardLocationLayout)?.apply {
                        addView(_productCardHeader, 0)}
                (tabPageLayout?.parent as? ScrollView)?.fullScroll(View.FOCUS_UP)
            }

            PageType.BARCODE_PAGE -> {
                tabPageLayout =
                    findViewById<LinearLayout>(R.id.productCardBarcodeLayout)?.apply {
                        addView(_productCardHeader, 0)}
                (tabPageLayout?.parent as? ScrollView)?.fullScroll(View.FOCUS_UP)
            }

            PageType.ASSIGNMENT_PAGE -> {
                tabPageLayout =
                    findViewById<LinearLayout>(R.id.productCardAssignmentLayout)?.apply {
                        addView(_productCardHeader, 0)}
                (tabPageLayout?.parent as? ScrollView)?.fullScroll(View.FOCUS_UP)
            }
        }

        // Each branch finds its page layout by id. A null result here means that page's layout is
        // not in the current view hierarchy.
        Validate.notNull(tabPageLayout)

        if (!_isHeaderFilled) {
            val productNameLabel = findViewById<Label>(R.id.productNameLabel)
            productNameLabel.text = _productWarehouse?.product?.fullName
            productNameLabel.textSize = 14.7f
            productNameLabel.setTypeface(Typeface.BOLD)
            productNameLabel.setTextColor(Color.BLACK)

            // The star icon appears only in the trader variant with favourites enabled. Errors
            // while checking are handled here, so the rest of the header is still filled.
            if (Variant.getVariant() == ApplicationVariant.MobileTrader &&
                FavouriteHelper.getCurrentMode() != FavouriteMode.DISABLED) {
                try {
                    val productId = _product?.productId ?: 0
                    val userId = FavouriteHelper.getCurrentUserId()
                    val repo = FavouriteProductRepository()
                    val isFav = if (_favCustomerId == null && _favDocTypeId == null)
                        repo.isAnyFavourite(productId, userId)
                    else
                        repo.isFavourite(productId, userId, _favCustomerId, _favDocTypeId)
                    if (isFav) {
                        productNameLabel.compoundDrawablePadding = 8
                        productNameLabel.setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.ico_favourite_star, 0, 0, 0)
                    }
                } catch (e: Exception) {
                    ExceptionHandler.handleException(e)
                }
            }

            // The label is built from two spans: a dark grey caption at size 11 and a black value
            // at size 12. A missing index shows the caption alone.
            val productCatalogIndexLabel = findViewById<Label>(R.id.productCatalgoIndex)
            val catalogIndex = _product?.catalogIndex ?: ""
            val catalogIndexLabel = SpannableStringBuilder()
            catalogIndexLabel.append(
                SpannableTextUtils.createFormatedText(
                    resources.getString(R.string.CatalogIndexLabel) + ": ",
                    Color.DKGRAY, 11.0f, Typeface.NORMAL))
            catalogIndexLabel.append(
                SpannableTextUtils.createFormatedText(
                    catalogIndex, Color.BLACK, 12.0f, Typeface.NORMAL))
            productCatalogIndexLabel.setTextValue(catalogIndexLabel)

            val productTradeIndexLabel = findViewById<Label>(R.id.productTradeIndex)
            val tradeIndex = _product?.tradeIndex ?: ""
            val indexLabel = SpannableStringBuilder()
            indexLabel.append(
                SpannableTextUtils.createFormatedText(
                    resources.getString(R.string.TradeIndexLabel) + ": ",
                    Color.DKGRAY, 11.0f, Typeface.NORMAL))
            indexLabel.append(
                SpannableTextUtils.createFormatedText(
                    tradeIndex, Color.BLACK, 12.0f, Typeface.NORMAL))
            // Only the trader and storekeeper variants show the trade index; other variants get an
            // empty label.
            productTradeIndexLabel.setTextValue(
                when (Variant.getVariant()) {
                    ApplicationVariant.MobileTrader, ApplicationVariant.MobileStorekeeper -> indexLabel
                    else -> ""
                })

            val productCardImage = findViewById<ImageView>(R.id.productCardImage)
            val productType = _productWarehouse?.product?.productType

            // The product type picks the header icon. Product's value and the values 3 and 4 share
            // the product icon, Service gets the services icon, and Package and Deposit get the
            // packages icon. Any other type leaves the layout's default image.
            when {
                productType == ProductTypeType.Product.value || productType == 3 || productType == 4 -> {
                    productCardImage.setImageResource(R.drawable.ico_header_product)
                }
                productType == ProductTypeType.Service.value -> productCardImage.setImageResource(R.drawable.ico_header_services)
                productType == ProductTypeType.Package.value || productType == ProductTypeType.Deposit.value -> productCardImage.setImageResource(R.drawable.ico_header_packages)
            }

            // Set only after every label is written. If something above throws, the flag stays
            // false and the next fillHeader call tries again.
            _isHeaderFilled = true
        }
    }

    /**
     * Called on every tab selection. The header move always happens, but the page body is built
     * only on the first visit, recorded in _pagesFilled once its branch has finished.
     */
    private fun fillPage(pageType: PageType) {
        fillHeader(pageType)
        if (!_pagesFilled.contains(pageType)) {
            when (pageType) {
                PageType.INFO_PAGE -> {
                    // Information page: a one-element entity data holding the record is shown
                    // through the product card info repository, without a header row.
                    _informationDetailList =
                        findViewById(R.id.productInformationList)
                    if (_informationDetailList != null) {
                        val data = EntityData()
                        val entity = Entity(EntityType.ProductWarehouse.value)
                        data.addEntityElement(entity, _productWarehouse)
                        _informationDetailList?.showHeader(false)
                        _informationDetailList?.fillList(
                            RepositoryIdentity(RepositoryType.DataProductCardInfo.value),
                            1, data, true)
                    }
                }

                // Each list page follows the same pattern: create the list from its repository,
                // add it below the header, then load rows with its reload method. refreshTab and
                // onResume reuse those same reload methods later.
                PageType.STOCK_PAGE -> {
                    val layout = findViewById<LinearLayout>(R.id.productCardStockLayout)
                    _stockList = CardActivityHelper.createListFromRepository(
                        this, RepositoryType.ProductStockList,
                        resources.getString(R.string.ListStockTitle), true)
                    layout.addView(_stockList)
                    reloadStock()
                }

                PageType.PRICE_PAGE -> {
                    val layout = findViewById<LinearLayout>(R.id.productCardPriceLayout)
                    _priceList = CardActivityHelper.createListFromRepository(
                        this, RepositoryType.DataProductCardPrice,
                        resources.getString(R.string.ListPriceTitle), true)
                    layout.addView(_priceList)

                    // The price and unit lists share the price page. reloadPrice fills both, and
                    // does nothing until both exist.
                    _unitList = CardActivityHelper.createListFromRepository(
                        this, RepositoryType.ProductUnitList,
                        resources.getString(R.string.ListUnitTitle), true)
                    layout.addView(_unitList)
                    reloadPrice()
                }

                PageType.REMARKS_PAGE -> {
                    val marginSize = 9
                    val descriptionCaptionLabel =
                        findViewById<Label>(R.id.productCardDescriptionLabel)
                    val descriptionLabel =
                        findViewById<Label>(R.id.productCardDescriptionTextBox)
                    val remarkCaptionLabel =
                        findViewById<Label>(R.id.productCardRemarksLabel)
                    val remarkLabel =
                        findViewById<Label>(R.id.productCardRemarksTextBox)

                    // A margin of 9 is scaled by DisplayMeasure for the screen before being used
                    // as padding on all four sides of each label.
                    val scaledMargin = DisplayMeasure.getInstance().scalePixelLength(marginSize)

                    descriptionCaptionLabel.setBackgroundColor(
                        ListColumnTypeSettings.NameColumnBackgroundColor)
                    descriptionCaptionLabel.setTextColor(ListColumnTypeSettings.NameColumnTextColor)
                    descriptionCaptionLabel.setTypeface(Typeface.BOLD)
                    descriptionCaptionLabel.setPadding(scaledMargin, scaledMargin,
                        scaledMargin, scaledMargin)
                    descriptionCaptionLabel.text = resources.getString(R.string.LabelDescriptionText)

                    descriptionLabel.setPadding(scaledMargin, scaledMargin,
                        scaledMargin, scaledMargin)
                    descriptionLabel.setTextColor(Color.BLACK)
                    // Description and remarks come from the product. reloadRemarks rewrites these
                    // same two labels after the product is edited.
                    descriptionLabel.text = _productWarehouse?.product?.description

                    remarkCaptionLabel.setBackgroundColor(
                        ListColumnTypeSettings.NameColumnBackgroundColor)
                    remarkCaptionLabel.setTextColor(ListColumnTypeSettings.NameColumnTextColor)
                    remarkCaptionLabel.setTypeface(Typeface.BOLD)
                    remarkCaptionLabel.setPadding(scaledMargin, scaledMargin,
                        scaledMargin, scaledMargin)
                    remarkCaptionLabel.text = resources.getString(R.string.LabelRemarksText)

                    remarkLabel.setPadding(scaledMargin, scaledMargin,
                        scaledMargin, scaledMargin)
                    remarkLabel.setTextColor(Color.BLACK)
                    remarkLabel.text = _productWarehouse?.product?.remarks
                }

                PageType.GALERY_PAGE -> {
                    val layout = findViewById<LinearLayout>(R.id.productCardGaleryLayout)

                    // Gallery page: a grey section header followed by the gallery view. The view's
                    // empty text remains when loadImageCollection finds no image.
                    val section = Section(this)
                    section.orientation = LinearLayout.VERTICAL
                    section.layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT)
                    section.setHeaderStyle(BackgroundStyle.WaproGray)
                    section.setHeaderText(resources.getString(R.string.GalerySectionTitle))

                    layout.addView(section)

                    _galleryView = GalleryView(this)
                    _galleryView?.setEmptyInfoText(resources.getString(R.string.EmptyGalery))
                    layout.addView(_galleryView)

                    loadImageCollection()
                }

                PageType.LOCATION_PAGE -> {
                    val layout = findViewById<LinearLayout>(R.id.productCardLocationLayout)
                    _locationList = CardActivityHelper.createListFromRepository(
                        this, RepositoryType.SignedLocationList,
                        resources.getString(R.string.PageLocationTitle), true)
                    // The context menu is attached to the list and shown at the long-pressed row.
                    // Its position is what the delete and edit actions read later.
                    _locationList?.addControl(getContextMenu(), ControlLayoutInfo(0, null))
                    _locationList?.setOnLongItemClicked {_contextMenu?.show(it)}
                    // When the card was opened with "LocationPickMode", tapping a location returns
                    // its full name as "SelectedLocationName", along with Position and
                    // AddDocumentDetail=false, and closes the card. Otherwise the tap only shows
                    // the name in a dialog.
                    val isComingFromLocationPickFlow = intent.getBooleanExtra("LocationPickMode", false)
                    _locationList?.setOnItemClicked {
                        if (isComingFromLocationPickFlow) {
                            val fullName = getLocationUnitFullName(it)
                            val intent = Intent()
                            intent.putExtra("Position", this.position)
                            intent.putExtra("AddDocumentDetail", false)
                            intent.putExtra("SelectedLocationName", fullName)
                            setResult(Activity.RESULT_OK, intent)
                            finish()
                        } else {
                            val fullName = getLocationUnitFullName(it)
                            showMessageDialog(
                                resources.getString(R.string.locations),
                                fullName, null,
                                resources.getString(R.string.OK), null)
                        }
                    }


                    // For services and deposits the list is not added to the page, though it is
                    // still created and refreshed below. A null product counts as neither type, so
                    // the list is added.
                    if (!(_product != null &&
                                _product?.productType == ProductTypeType.Service.value))
                        if (!(_product != null &&
                                    _product?.productType == ProductTypeType.Deposit.value))
                            layout.addView(_locationList)

                    reloadLocation()

                    // The flat location list appears only when the product has a non-empty
                    // localisation text. reloadFlatLocation uses that same text as its filter.
                    val localisation = _product?.localisation
                    if (!localisation.isNullOrEmpty()) {
                        _flatLocationList =
                            CardActivityHelper.createListFromRepository(
                                this, RepositoryType.FlatLocationList,
                                resources.getString(R.string.FlatLocationTitle), true)
                        layout.addView(_flatLocationList)
                        reloadFlatLocation()
                    }
                }

                PageType.BARCODE_PAGE -> {
                    val layout = findViewById<LinearLayout>(R.id.productCardBarcodeLayout)
                    _barcodeList =
                        CardActivityHelper.createListFromRepository(
                            this, RepositoryType.BarcodesList,
                            resources.getString(R.string.PageBarcodeTitle), true)
                    // Barcode rows behave like location rows: a long press opens the barcode
                    // context menu. A tap shows the row's Description in a dialog, and a null or
                    // empty description shows nothing.
                    _barcodeList?.addControl(getContextBarcodeMenu(), ControlLayoutInfo(0, null))
                    _barcodeList?.setOnLongItemClicked {_contextBarcodeMenu?.show(it)}
                    _barcodeList?.setOnItemClicked {
                        val remarks = getBarcodeFullDescription(it)
                        if (!remarks.isNullOrEmpty()) {
                            showMessageDialog(
                                resources.getString(R.string.Remarks),
                                remarks, null,
                                resources.getString(R.string.OK), null)
                        }
                    }

                    layout.addView(_barcodeList)

                    reloadBarcode()
                }

                PageType.ASSIGNMENT_PAGE -> {
                    val layout = findViewById<LinearLayout>(R.id.productCardAssignmentLayout)
                    _assignmentList =
                        CardActivityHelper.createListFromRepository(
                            this, RepositoryType.ProductAssignmentList,
                            resources.getString(R.string.PageAssignmentTitle), true)
                    layout.addView(_assignmentList)
                    reloadAssignment()
                }
            }
            // Marked only here, so a page counts as built only after its branch ran without
            // throwing.
            _pagesFilled.add(pageType)
        }
    }

    /**
     * Asks the product-photo attribute logic for the first gallery value of the product's catalog
     * index. A null result leaves the gallery showing its empty text.
     */
    private fun loadImageCollection() {
        val withType = AttributeBL(AppCardIdentifier.ProductPhoto)
        val catalogIndex: String? = _productWarehouse?.product?.catalogIndex
        val productFirstGalleryAttributeValue = withType.getProductFirstGalleryAttributeValue(catalogIndex)
        if (productFirstGalleryAttributeValue != null)
            _galleryView?.setImageData(productFirstGalleryAttributeValue)
    }

    /**
     * Builds the tab control and adds pages in a fixed order, each under a companion key name that
     * the selection listener and getCurrentPage test. Which pages exist depends on review mode,
     * variant, parameters, access rights and product type. onCreate computes tab indices from the
     * same rules, so a change to one needs a matching change in the other.
     */
    private fun preapareTabPages() {
        val inflater = this.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        _tab = Tab(this).apply {
            addOnSelectedChanged(_selectedChanged)
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
            setTabsStyle(TabsStyle.Normal)
            addContent(this)
        }

        // Only the trader and storekeeper variants get the stock, price and gallery pages.
        val isTradeORStorage =
            Variant.getVariant() == ApplicationVariant.MobileTrader ||
                    Variant.getVariant() == ApplicationVariant.MobileStorekeeper

        // The information page is always added, and always first.
        try {
            var tabPage = TabPage(this)
            tabPage.setIndicator(resources.getString(R.string.PageInfoTitleP))
            var scrollView =
                inflater.inflate(R.layout.product_card_info_page, null) as ScrollView
            tabPage.addView(scrollView, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT))
            _tab?.addPage(PageInfoName, tabPage)

            // The stock and price pages are added only in review mode.
            if (_isReview) {
                // The stock page needs a record whose product is neither a service nor a deposit;
                // a record without a product passes both checks. The page is built here but added
                // only when ShowStockOnPositions is on (its default).
                if (isTradeORStorage && _productWarehouse != null &&
                    !(_productWarehouse?.product != null &&
                            _productWarehouse?.product?.productType == ProductTypeType.Service.value)) {
                    if (!(_productWarehouse?.product != null &&
                                _productWarehouse?.product?.productType == ProductTypeType.Deposit.value)) {
                        tabPage = TabPage(this)
                        tabPage.setIndicator(resources.getString(R.string.PageStockTitle))
                        scrollView = inflater.inflate(R.layout.product_card_stock_page, null) as ScrollView
                        tabPage.addView(scrollView, ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT))

                        if (ParameterManager.getBoolean(ParameterType.ShowStockOnPositions_ON_OFF, true))
                            _tab?.addPage(PageStockName, tabPage)
                    }
                }

                if (isTradeORStorage) {
                    tabPage = TabPage(this)
                    tabPage.setIndicator(resources.getString(R.string.PagePriceTitle))
                    scrollView =
                        inflater.inflate(R.layout.product_card_price_page, null) as ScrollView
                    tabPage.addView(scrollView, ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT))
                    _tab?.addPage(PagePriceName, tabPage)
                }
            }

            // The gallery page is added for these variants in both review and step mode.
            if (isTradeORStorage) {
                tabPage = TabPage(this)
                tabPage.setIndicator(resources.getString(R.string.PageGaleryTitle))
                scrollView =
                    inflater.inflate(R.layout.product_card_galery_page, null) as ScrollView
                tabPage.addView(scrollView, ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT))
                _tab?.addPage(PageGalleryName, tabPage)
            }

            tabPage = TabPage(this)
            tabPage.setIndicator(resources.getString(R.string.PageRemarksTitle))
            scrollView = inflater.inflate(R.layout.product_card_remarks_page, null) as ScrollView
            tabPage.addView(scrollView, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT))

            // The location page needs EnableLocations = 1, a product that is neither a service nor
            // a deposit (a null product passes), and read access to locations.
            if (ParameterManager.getInteger(ParameterType.EnableLocations, 0) == 1)
                if (!(_product != null && _product?.productType == ProductTypeType.Service.value))
                    if (!(_product != null && _product?.productType == ProductTypeType.Deposit.value)) {
                        tabPage = TabPage(this)
                        tabPage.setIndicator(resources.getString(R.string.PageLocationName))
                        scrollView =
                            inflater.inflate(R.layout.product_card_location_page, null) as ScrollView
                        tabPage.addView(scrollView, ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT))
                        if (AccessDefinitionRepository(null).CheckAccessDefinition(
                                AccessCode.KLocations, AccessRange.KOdczyt, null, null))
                            _tab?.addPage(PageLocationName, tabPage)
                    }

            tabPage = TabPage(this)
            tabPage.setIndicator(resources.getString(R.string.PageBarcodeTitle))
            scrollView = inflater.inflate(R.layout.product_card_barcode_page, null) as ScrollView
            tabPage.addView(scrollView, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT))
            // The barcode page needs only read access to product barcodes, whatever the variant or
            // product type.
            if (AccessDefinitionRepository(null).CheckAccessDefinition(
                    AccessCode.KProdBarcodes, AccessRange.KOdczyt, null, null))
                _tab?.addPage(PageBarcodeName, tabPage)

            tabPage = TabPage(this)
            tabPage.setIndicator(resources.getString(R.string.PageAssignmentTitle))
            scrollView =
                inflater.inflate(R.layout.product_card_assignment_page, null) as ScrollView
            tabPage.addView(scrollView, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT))

            // The assignment page is left out only for deposits.
            if (!(_product !=null &&
                        _product?.productType ==  ProductTypeType.Deposit.value))
                _tab?.addPage(PageAssignmentName, tabPage)

        } catch (ex: Exception) {
            ExceptionHandler.handleException(ex)
        }
    }

    /**
     * Reports the selected page from its key. The information page has no branch and gives null,
     * which onActivityResult treats as INFO_PAGE.
     */
    private fun getCurrentPage(): PageType? {
        return when {
            _tab?.isTabSelected(PageStockName) == true   -> PageType.STOCK_PAGE
            _tab?.isTabSelected(PagePriceName) == true   -> PageType.PRICE_PAGE
            _tab?.isTabSelected(PageRemarksName) == true -> PageType.REMARKS_PAGE
            _tab?.isTabSelected(PageGalleryName) == true -> PageType.GALERY_PAGE
            _tab?.isTabSelected(PageLocationName) == true -> PageType.LOCATION_PAGE
            _tab?.isTabSelected(PageBarcodeName) == true -> PageType.BARCODE_PAGE
            _tab?.isTabSelected(PageAssignmentName) == true -> PageType.ASSIGNMENT_PAGE
            else                           -> null
        }
    }

    /**
     * Page kinds used as arguments to fillPage and fillHeader and as the entries of _pagesFilled.
     */
    enum class PageType {
        INFO_PAGE, STOCK_PAGE, PRICE_PAGE, REMARKS_PAGE,
        GALERY_PAGE, LOCATION_PAGE, BARCODE_PAGE, ASSIGNMENT_PAGE
    }

    /**
     * Every path reports the item as handled by returning true, including items passed on to the
     * superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Location add mode: passes the product unique id as "ProductId" together with the
            // warehouse id. The location list is refreshed in onResume once the editor closes.
            R.id.menu_add -> {
                val locationEditIntent = Intent(this, LocationEditActivity::class.java)
                locationEditIntent.putExtra("ProductId", _productUniqueId ?: 0)
                locationEditIntent.putExtra("DeleteMode", false)
                locationEditIntent.putExtra("WarehouseId", _productWarehouse?.warehouseId ?: 0)
                startActivityForResult(locationEditIntent, LocationAddRCode)
            }
            // Adding a barcode passes both the product id and the product unique id, plus the
            // warehouse.
            R.id.menu_add_barcode -> {
                val locationEditIntent = Intent(this, BarcodeEditActivity::class.java)
                locationEditIntent.putExtra("ProductId", _productWarehouse?.product?.productId ?: 0)
                locationEditIntent.putExtra("ProductUniqueId", _productUniqueId ?: 0)
                locationEditIntent.putExtra("EditMode", false)
                locationEditIntent.putExtra("WarehouseId", _productWarehouse?.warehouseId ?: 0)
                startActivityForResult(locationEditIntent, BarcodeAddRCode)
            }
            R.id.menu_delete -> {
                val locationEditIntent = Intent(this, LocationEditActivity::class.java)
                locationEditIntent.putExtra("ProductId", _productUniqueId ?: 0)
                locationEditIntent.putExtra("DeleteMode", true)
                startActivityForResult(locationEditIntent, LocationDeleteRCode)
            }
            // History opens the document history window. It passes the product unique id and, when
            // known, the product name through container data.
            R.id.menu_history -> {
                try {
                    val application = application as WaproMobileApplication
                    val data = EntityData()
                    val documentListEntity =
                        Entity(EntityType.DocumentList.value)
                    data.setValue(documentListEntity, "ProductUniqueId", _productUniqueId)
                    if (_productWarehouse != null && _productWarehouse?.product != null)
                        data.setValue(documentListEntity, "ProductName",
                            _productWarehouse?.product?.name)
                    application.addContainerData(WindowType.HistoryDocument.value, data)
                    application.startActivity(WindowType.HistoryDocument)
                } catch (ex: Exception) {
                    ExceptionHandler.handleException(ex)
                }
            }
            else -> {
                // Up navigation returns the same result as the back key: the caller's position and
                // AddDocumentDetail=false.
                if (item.itemId == android.R.id.home) {
                    val intent = Intent()
                    intent.putExtra("Position", this.position)
                    intent.putExtra("AddDocumentDetail", false)
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                    return true
                }
                super.onOptionsItemSelected(item)
            }
        }
        return true
    }

    /**
     * Reads the SellHistory parameter, which defaults to true. A failure while reading it also
     * counts as enabled.
     */
    private fun isSellHistoryEnabled(): Boolean {
        return try {
            ParameterManager.getBoolean(ParameterType.SellHistory, true)
        } catch (e: Exception) {
            true
        }
    }

    /**
     * Location add needs the storekeeper variant, EnableLocations on, at least one location in the
     * warehouse, and location add access. Barcode add needs barcode add access. History needs the
     * trader variant with sell history enabled. Edit, Delete and the favourite toggle are added in
     * code rather than taken from the menu resource.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        if (super.onPrepareOptionsMenu(menu)) {
            menuInflater.inflate(R.menu.activity_product_card_list, menu)
            val addItem = menu.findItem(R.id.menu_add)
            val barAddItem = menu.findItem(R.id.menu_add_barcode)
            val deleteLocationAssign = menu.findItem(R.id.menu_delete)
            val historyItem = menu.findItem(R.id.menu_history)
            // The options menu's location delete item is hidden here and never shown again below.
            // The barcode add item starts hidden and is shown further down only with add access.
            deleteLocationAssign.isVisible = false
            barAddItem.isVisible = false
            historyItem.isVisible = Variant.getVariant() == ApplicationVariant.MobileTrader &&
                    isSellHistoryEnabled()
            try {
                if (Variant.getVariant() != ApplicationVariant.MobileStorekeeper ||
                    ParameterManager.getInteger(ParameterType.EnableLocations, 0) == 0) {
                    addItem.isVisible = false
                    deleteLocationAssign.isVisible = false
                }
                // A missing record checks warehouse id 0.
                if (!LocationRepository(null).isAnyLocationExists(_productWarehouse?.warehouseId
                        ?: 0)
                ) {
                    addItem.isVisible = false
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            try {
                val accessDefinitionRepo = AccessDefinitionRepository(null)

                if (accessDefinitionRepo.CheckAccessDefinition(
                        AccessCode.KProdukty,
                        AccessRange.KModyfikacja, null, null
                    )
                ) {
                    val editItem =
                        menu.add(Menu.NONE, Menu.NONE, Menu.NONE, resources.getString(R.string.Edit))
                    editItem.setIcon(
                        ResourcesCompat.getDrawable(resources, R.drawable.ico_edit, null)
                    )
                    editItem.setOnMenuItemClickListener(_menuEditClicked)
                }
                val userCanDelete =
                    accessDefinitionRepo.CheckAccessDefinition(AccessCode.KProdukty, AccessRange.KUsuwanie, null, null)
                // Delete is offered only when the record may be deleted (isUsed false) and the
                // user has product delete access.
                if (!isUsed() && userCanDelete) {
                    val deleteItem =
                        menu.add(Menu.NONE, Menu.NONE, Menu.NONE, resources.getString(R.string.Delete))
                    deleteItem.setIcon(
                        ResourcesCompat.getDrawable(resources, R.drawable.ico_delete, null)
                    )
                    deleteItem.setOnMenuItemClickListener(_menuDeleteClicked)
                }
            } catch (ex: Exception) {
                ExceptionHandler.handleException(ex)
            }

            try {
                if (AccessDefinitionRepository(null).CheckAccessDefinition(
                        AccessCode.KProdBarcodes, AccessRange.KDodawanie, null, null
                    )
                ) {
                    barAddItem.isVisible = true
                }
                if (!AccessDefinitionRepository(null).CheckAccessDefinition(
                        AccessCode.KLocations, AccessRange.KDodawanie, null, null
                    )
                ) {
                    addItem.isVisible = false
                }
            } catch (ex: Exception) {
                ExceptionHandler.handleException(ex)
            }

            // The toggle's title reflects the current favourite state, and the click lambda
            // captures that same state. The menu therefore has to be rebuilt after each toggle,
            // which toggleFavourite does through invalidateOptionsMenu.
            if (Variant.getVariant() == ApplicationVariant.MobileTrader &&
                FavouriteHelper.getCurrentMode() != FavouriteMode.DISABLED) {
                try {
                    val productId = _productWarehouse?.productId ?: 0
                    val userId = FavouriteHelper.getCurrentUserId()
                    val repo = FavouriteProductRepository()
                    val isFav = if (_favCustomerId == null && _favDocTypeId == null)
                        repo.isAnyFavourite(productId, userId)
                    else
                        repo.isFavourite(productId, userId, _favCustomerId, _favDocTypeId)
                    val title = if (isFav)
                        resources.getString(R.string.FavouriteRemoveFromFavourites)
                    else
                        resources.getString(R.string.FavouriteAddToFavourites)
                    val favMenuItem = menu.add(Menu.NONE, Menu.NONE, Menu.NONE, title)
                    favMenuItem.setIcon(
                        ResourcesCompat.getDrawable(
                            resources, R.drawable.ico_selected_positions, null))
                    favMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
                    favMenuItem.setOnMenuItemClickListener {
                        toggleFavourite(productId, userId, isFav)
                        false
                    }
                } catch (e: Exception) {
                    ExceptionHandler.handleException(e)
                }
            }
        }
        return true
    }

    /**
     * Removes or adds the favourite for the current filters, updates the star on the header label
     * to match, and invalidates the menu so the toggle's title flips. Example: with
     * currentlyFavourite true, the entry is removed and the label's drawables are cleared.
     */
    private fun toggleFavourite(productId: Int, userId: Int, currentlyFavourite: Boolean) {
        try {
            val repo = FavouriteProductRepository()
            if (currentlyFavourite)
                repo.removeFavourite(productId, userId, _favCustomerId, _favDocTypeId)
            else
                repo.addFavourite(productId, userId, _favCustomerId, _favDocTypeId)
            val productNameLabel = findViewById<Label>(R.id.productNameLabel)
            if (currentlyFavourite) {
                productNameLabel?.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            } else {
                productNameLabel?.compoundDrawablePadding = 8
                productNameLabel?.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.ico_favourite_star, 0, 0, 0)
            }
            invalidateOptionsMenu()
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
    }

    /**
     * Marks the record Deleted and persists it, then leaves a note for the product list window and
     * closes. If persisting fails, the note is not written and the card stays open.
     */
    private fun deletePosition() {
        try {
            _productWarehouse?.state = EntityState.Deleted
            _productWarehouse?.persist()
            setIsDelete()
            finish()
        } catch (ex: Exception) {
            ExceptionHandler.handleException(ex)
        }
    }

    /**
     * Container data for the products list window carries the unique id and IsDelete=true.
     */
    private fun setIsDelete() {
        val application = application as WaproMobileApplication
        val data = EntityData().apply {
            setValue(_productWarehouseEntity, "ProductUniqueId", _productWarehouse?.productUniqueId)
            setValue(_productWarehouseEntity, "IsDelete", true)
        }
        application.addContainerData(WindowType.ProductsList.value, data)
    }

    /**
     * The dialog object is created once and reused on later calls.
     */
    private fun askForDelete() {
        if (_closeQuestionDialog == null)
            _closeQuestionDialog = QuestionDialog()
        _closeQuestionDialog?.showDialog(this, resources.getString(R.string.DeleteTitle),
            resources.getString(R.string.DeleteMessage), _deletePositionYesClick, null)
    }

    /**
     * Starts as true, so a failed check counts as "used" and the Delete item is not offered.
     */
    private fun isUsed(): Boolean {
        var isUsed = true
        try {
            val productWarehouseRepository = ProductWarehouseRepository(null)
            isUsed = !productWarehouseRepository.canDeleteProductWarehouse(
                    _productWarehouse?.productUniqueId ?: 0)
        } catch (ex: Exception) {
            ExceptionHandler.handleException(ex)
        }
        return isUsed
    }

    /**
     * Only RESULT_OK from the product editor is handled here. Changes from the location and
     * barcode editors are picked up by onResume reloading those lists.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == AddProductRequestCode && resultCode == Activity.RESULT_OK) {
            val application = application as WaproMobileApplication
            val containerData =
                (application.getContainerData(WindowType.ProductsList.value)
                        as EntityData?)
            // A missing data intent and a missing extra both end as 0. Example: with data null,
            // null != 0 is true, and then data?.getIntExtra(...) ?: 0 gives 0.
            val productUniqueId: Int =
                if (data?.getIntExtra("ProductUniqueId", 0) != 0)
                    data?.getIntExtra("ProductUniqueId", 0) ?: 0
                else 0
            // The record is reloaded when the product list container has data or a non-zero id
            // came back. setIsChange then records that id for the list window.
            if (containerData != null || productUniqueId != 0) {
                try {
                    _productWarehouse = ProductWarehouse.find(productUniqueId)
                    _product = _productWarehouse?.product
                    setIsChange()
                } catch (ex: Exception) {
                    ExceptionHandler.handleException(ex)
                }
            }

            // The header is rebuilt on the page shown (the tab control detaches the hidden pages,
            // so another page's layout is not found) from the reloaded product, then every
            // already built list is refreshed.
            _isHeaderFilled = false
            try {
                fillHeader(getCurrentPage() ?: PageType.INFO_PAGE)
            } catch (e: Exception) {
                ExceptionHandler.handleException(e)
            }
            refreshTab()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Only review-mode state is saved: the unique id, the review flag and whichever favourite
     * filters are set.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        _productUniqueId?.let {
            outState.putInt("productUniqueId", _productUniqueId ?: 0)
            outState.putBoolean("isReview", _isReview)
            _favCustomerId?.let { outState.putInt("favCustomerId", _favCustomerId ?: 0) }
            _favDocTypeId?.let { outState.putInt("favDocTypeId", _favDocTypeId ?: 0) }
        }
    }

    /**
     * Uses the same container key as setIsDelete, but writes only the id, without IsDelete.
     */
    private fun setIsChange() {
        val application = application as WaproMobileApplication
        val data = EntityData().apply {
            setValue(_productWarehouseEntity, "ProductUniqueId", _productWarehouse?.productUniqueId)
        }
        application.addContainerData(WindowType.ProductsList.value, data)
    }

    /**
     * Refreshes every page. Each reload does nothing when its page was never built, so only
     * visited pages are queried again.
     */
    private fun refreshTab() {
        try {
            reloadInformation()
            reloadStock()
            reloadPrice()
            reloadRemarks()
            reloadLocation()
            reloadFlatLocation()
            reloadBarcode()
            reloadAssignment()
        } catch (ex: Exception) {
            ExceptionHandler.handleException(ex)
        }
    }

    /**
     * Uses the description label as the sign that the remarks page has been built; without it
     * nothing happens.
     */
    private fun reloadRemarks() {
        findViewById<Label>(R.id.productCardDescriptionTextBox)?.let { descriptionLabel ->
            val remarksLabel = findViewById<Label>(R.id.productCardRemarksTextBox)
            descriptionLabel.text = _productWarehouse?.product?.description
            remarksLabel?.text = _productWarehouse?.product?.remarks
        }
    }

    /**
     * The price list gets the record, the document line if any, and TradeOperation=1. The unit
     * list gets only the product unique id.
     */
    private fun reloadPrice() {
        if (_priceList != null && _unitList != null) {
            val data = EntityData().apply {
                setValue(_productWarehouseEntity, "ProductUniqueId", _productUniqueId)
            }
            val data1 = EntityData().apply {
                addEntityElement(_productWarehouseEntity, _productWarehouse)
                _documentDetail?.let { addEntityElement(_documentDetailEntity, it) }
                setValue(Entity(EntityType.ProductWarehouse.value), "TradeOperation", 1)
            }
            _priceList?.refresh(data1)
            _unitList?.refresh(data)
        }
    }

    /**
     * Filters by the product unique id, passed under the key "ProductId".
     */
    private fun reloadLocation() {
        _locationList?.let {
            val data = EntityData().apply {
                setValue(_productWarehouseEntity, "ProductId", _productUniqueId)
            }
            val data1 = EntityData().apply {
                addEntityElement(_productWarehouseEntity, _productWarehouse)
            }
            it.refresh(data)
        }
    }

    /**
     * Filters the flat location list by the product's localisation text, passed as the
     * FlatLocation "Name".
     */
    private fun reloadFlatLocation() {
        _flatLocationList?.let {
            val data = EntityData().apply {
                setValue(
                    Entity(EntityType.FlatLocation.value), "Name",
                    _product?.localisation
                )
            }
            it.refresh(data)
        }
    }

    /**
     * Filters by the product's productId, not by the unique id that the location and assignment
     * lists use.
     */
    private fun reloadBarcode() {
        _barcodeList?.let {
            val data = EntityData().apply {
                setValue(
                    _productWarehouseEntity, "ProductId",
                    _productWarehouse?.product?.productId
                )
            }

            val data1 = EntityData().apply {
                addEntityElement(_productWarehouseEntity, _productWarehouse)
            }
            it.refresh(data)
        }
    }

    private fun reloadAssignment() {
        _assignmentList?.let {
            val data = EntityData().apply {
                setValue(_productWarehouseEntity, "ProductId", _productUniqueId)
            }
            it.refresh(data)
        }
    }

    private fun reloadInformation() {
        _informationDetailList?.let {
            val data = EntityData().apply {
                addEntityElement(Entity(EntityType.ProductWarehouse.value),
                    _productWarehouse)
            }
            it.refresh(data)
        }
    }

    /**
     * Uses the record's productId as "ProductId".
     */
    private fun reloadStock() {
        _stockList?.let {
            val data = EntityData().apply {
                setValue(_productWarehouseEntity, "ProductId", _productWarehouse?.productId)
            }
            it.refresh(data)
        }
    }

    /**
     * Reloads the lists that the editors started from this card can change, so those changes
     * appear when the card is resumed. Errors thrown here are ignored.
     */
    override fun onResume() {
        super.onResume()
        try {
            reloadLocation()
            reloadBarcode()
            reloadAssignment()
        } catch (ex: Exception) {
        }
    }

    /**
     * Builds a new menu on each call and stores it in _contextMenu. The delete and edit items are
     * added only with the matching location access, so a user with neither right gets an empty
     * menu.
     */
    private fun getContextMenu(): ContextMenu {
        _contextMenu = ContextMenu(contentView?.context ?: this).apply {
            val contextMenuItem =
                ContextMenuItem(this@ProductWarehouseCardActivity).apply {
                    setText(resources.getString(R.string.delet_loc_assign))
                    setOnItemClicked { askForLocDelete() }
                }
            val contextMenuItem1 =
                ContextMenuItem(this@ProductWarehouseCardActivity).apply {
                    setText(resources.getString(R.string.edit_loc_assign))
                    setOnItemClicked { EditLocation(_contextMenu?.position ?: 0) }
                }

            if (AccessDefinitionRepository(null).CheckAccessDefinition(
                    AccessCode.KLocations, AccessRange.KUsuwanie, null, null))
                addControl(contextMenuItem, null)
            if (AccessDefinitionRepository(null).CheckAccessDefinition(
                    AccessCode.KLocations, AccessRange.KModyfikacja, null, null))
                addControl(contextMenuItem1, null)
        }
        // _contextMenu was assigned just above, so the !! here does not throw.
        return _contextMenu!!
    }

    /**
     * Same structure as the location menu, gated by barcode delete and modify access.
     */
    private fun getContextBarcodeMenu(): ContextMenu {
        _contextBarcodeMenu = ContextMenu(contentView?.context ?: this).apply {
            val contextMenuItem =
                ContextMenuItem(this@ProductWarehouseCardActivity).apply {
                    setText(resources.getString(R.string.delet_barcode))
                    setOnItemClicked { askForBarDelete() }
                }
            val contextMenuItem1 =
                ContextMenuItem(this@ProductWarehouseCardActivity).apply {
                    setText(resources.getString(R.string.edit_barcode))
                    setOnItemClicked { EditBarcode(_contextBarcodeMenu?.position ?: 0) }
                }

            if (AccessDefinitionRepository(null).CheckAccessDefinition(
                    AccessCode.KProdBarcodes, AccessRange.KUsuwanie, null, null))
                addControl(contextMenuItem, null)
            if (AccessDefinitionRepository(null).CheckAccessDefinition(
                    AccessCode.KProdBarcodes, AccessRange.KModyfikacja, null, null))
                addControl(contextMenuItem1, null)
        }
        return _contextBarcodeMenu!!
    }

    /**
     * Confirmation dialog for barcode deletion; its yes button runs _deleteBarYesClick, which
     * reads the context menu's position.
     */
    private fun askForBarDelete() {
        val questionDialog = QuestionDialog(
            WaproDictionary.YesDeleteButtonText,
            resources.getString(R.string.NIE)
        )
        questionDialog.showDialog(
            this,
            resources.getString(R.string.deleteLocCommit),
            resources.getString(R.string.deleteBarAsk), _deleteBarYesClick, null
        )
    }

    private fun askForLocDelete() {
        val questionDialog = QuestionDialog(
            WaproDictionary.YesDeleteButtonText,
            resources.getString(R.string.NIE)
        )
        questionDialog.showDialog(
            this,
            resources.getString(R.string.deleteLocCommit),
            resources.getString(R.string.deleteLocAsk), _deleteYesClick, null
        )
    }

    /**
     * Opens the location editor in edit mode for the LocationUnitId of the row at pos, or 0 if the
     * row or its value is missing.
     */
    private fun EditLocation(pos: Int) {
        val locationEditIntent = Intent(this, LocationEditActivity::class.java)
        val flowdataRow: DataRow? = _locationList?.getDataRow(pos)
        val id: Int = flowdataRow?.getValueAsInt("LocationUnitId") ?: 0
        locationEditIntent.putExtra("ProductId", _productUniqueId ?: 0)
        locationEditIntent.putExtra("LocationUnitId", id)
        locationEditIntent.putExtra("EditMode", true)
        locationEditIntent.putExtra("WarehouseId", _productWarehouse?.warehouseId ?: 0)
        startActivityForResult(locationEditIntent, LocationEditRCode)
    }

    /**
     * Blocked once today's counter reaches the daily limit. The trader variant takes its limit
     * from the trader parameter, other variants from the other parameter, and 0 means no limit.
     * The counter only counts when its stored reset date is today. Example: limit 5, stored date
     * today, count 5 shows a message and does not open the editor.
     */
    private fun EditBarcode(pos: Int) {
        // Pobierz parametry skanowań
        val sharedPreferences = getSharedPreferences("AppData", Context.MODE_PRIVATE)
        val zdarzenia = sharedPreferences.getInt("event_barcode_count", 0)
        var param = ParameterManager.getInteger(ParameterType.DEBarcodePerDayMagInw, 0)
        if (Variant.getVariant() == ApplicationVariant.MobileTrader)
            param = ParameterManager.getInteger(ParameterType.DEBarcodePerDayHandl, 0)
        // Must use the same format as checkAndResetCounterIfNewDay, because the two date strings
        // are compared for equality.
        val currentDate = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        val lastResetDate = sharedPreferences.getString("last_barcode_reset_date", null)
        if (currentDate == lastResetDate && param != 0) {
            if (zdarzenia >= param) {
                showMessageDialog(resources.getString(R.string.AttensionDialogTitle), resources.getString(R.string.barcodeEditBlock), null, resources.getString(R.string.OK), null);
                return
            }
        }

        val flowdataRow: DataRow? = _barcodeList?.getDataRow(pos)
        val id: Int = flowdataRow?.getValueAsInt("BarcodeId") ?: 0
        val locationEditIntent = Intent(this, BarcodeEditActivity::class.java)
        locationEditIntent.putExtra("BarcodeId", id)
        locationEditIntent.putExtra("ProductUniqueId", _productUniqueId ?: 0)
        locationEditIntent.putExtra("EditMode", true)
        startActivityForResult(locationEditIntent, BarcodeEditRCode)
    }

    /**
     * Deletes the location unit with the row's LocationUnitId (0 when the row is missing), then
     * queries the list again.
     */
    private fun deleteLocationUnit(position: Int) {
        val flowdataRow: DataRow? = _locationList?.getDataRow(position)
        val id: Int = flowdataRow?.getValueAsInt("LocationUnitId") ?: 0
        val locationUnitRepository = LocationUnitRepository(null)
        locationUnitRepository.deleteLocationUnit(id)
        reloadLocation()
    }

    /**
     * Same daily limit check as EditBarcode. A completed delete refreshes the list and then adds
     * one to the counter.
     */
    private fun deleteBarcode(position: Int) {
        // Pobierz parametry skanowań
        val sharedPreferences = getSharedPreferences("AppData", Context.MODE_PRIVATE)
        val zdarzenia = sharedPreferences.getInt("event_barcode_count", 0)
        var param = ParameterManager.getInteger(ParameterType.DEBarcodePerDayMagInw, 0)
        if (Variant.getVariant() == ApplicationVariant.MobileTrader)
            param = ParameterManager.getInteger(ParameterType.DEBarcodePerDayHandl, 0)
        val currentDate = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        val lastResetDate = sharedPreferences.getString("last_barcode_reset_date", null)
        if (currentDate == lastResetDate && param != 0) {
            if (zdarzenia >= param) {
                showMessageDialog(resources.getString(R.string.AttensionDialogTitle), resources.getString(R.string.barcodeEditBlock), null, resources.getString(R.string.OK), null);
                return
            }
        }
        val flowdataRow: DataRow? = _barcodeList?.getDataRow(position)
        val id: Int = flowdataRow?.getValueAsInt("BarcodeId") ?: 0
        val barcodeRepository = BarcodeRepository(null)
        barcodeRepository.deleteBarcode(id)
        reloadBarcode()
        incrementCounter()
    }


    /**
     * Keeps the counter per calendar day. When no date or a different date is stored, a count of 0
     * and today's date are written together.
     */
    fun checkAndResetCounterIfNewDay() {
        val sharedPreferences = getSharedPreferences("AppData", Context.MODE_PRIVATE)

        // Pobierz aktualną datę
        val currentDate = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())

        // Pobierz zapisaną datę ostatniego resetu
        val lastResetDate = sharedPreferences.getString("last_barcode_reset_date", null)

        // Jeśli data jest inna niż zapisana, zresetuj licznik
        if (lastResetDate == null || lastResetDate != currentDate) {
            sharedPreferences.edit()
                .putInt("event_barcode_count", 0)  // Reset licznika
                .putString("last_barcode_reset_date", currentDate) // Zapisz nową datę
                .apply()
        }
    }

    /**
     * apply() updates the in-memory preferences immediately, so the read that follows sees the
     * reset value. Example: stored date yesterday with count 7 is reset to 0, then written as 1.
     */
    fun incrementCounter() {
        val sharedPreferences = getSharedPreferences("AppData", Context.MODE_PRIVATE)

        // Najpierw sprawdź i zresetuj licznik, jeśli to nowy dzień
        checkAndResetCounterIfNewDay()

        // Pobierz aktualną wartość i zwiększ o 1
        val currentCount = sharedPreferences.getInt("event_barcode_count", 0)
        sharedPreferences.edit().putInt("event_barcode_count", currentCount + 1).apply()
    }


    /**
     * Returns an empty string when the row or its FullName is missing.
     */
    private fun getLocationUnitFullName(position: Int): String {
        val flowdataRow: DataRow? = _locationList?.getDataRow(position)
        return flowdataRow?.getValueAsString("FullName") ?: ""
    }

    private fun getBarcodeFullDescription(position: Int): String? {
        val flowdataRow: DataRow? = _barcodeList?.getDataRow(position)
        return flowdataRow?.getValueAsString("Description")
    }

    /**
     * The result is set and the window closed only when handleBackKey returns true.
     */
    override fun onBackPressed() {
        try {
            if (handleBackKey()) {
                val intent = Intent()
                intent.putExtra("Position", this.position)
                intent.putExtra("AddDocumentDetail", false)
                setResult(Activity.RESULT_OK, intent)
                super.onBackPressed()
            }
        } catch (ex: Exception) {
            ExceptionHandler.handleException(ex)
        }
    }

    /**
     * The page keys identify tabs inside the Tab control. The request codes tell apart the
     * activities started with startActivityForResult.
     */
    companion object {
        protected const val AddProductRequestCode = 10
        private const val PageInfoName = "INFO"
        private const val PageStockName = "STOCK"
        private const val PagePriceName = "PRICE"
        private const val PageRemarksName = "REMARKS"
        private const val PageGalleryName = "GALERY"
        private const val PageLocationName = "LICATION"
        private const val PageBarcodeName = "BARCODE"
        private const val PageAssignmentName = "ASSIGNMENT"
        private val LocationAddRCode = 2009
        private val LocationDeleteRCode = 2010
        private val LocationEditRCode = 2011
        private val BarcodeAddRCode = 3009
        private val BarcodeEditRCode = 3011
    }
}
