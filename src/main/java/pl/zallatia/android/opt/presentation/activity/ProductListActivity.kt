/*
 * Shows a list of products and lets the user filter, search, sort and find them by barcode, then
 * either open a product's card or return the chosen product to the caller. loadData reads the
 * products and favourite ids on a background executor, and its completion step calls initialize,
 * which builds the adapter, the filter panel and the default sort. filterDataSource turns the
 * filter panel's map into a Specification on the adapter, search ANDs a text Specification onto
 * that filter, and sortData reorders the adapter's rows. Barcodes arrive from the Honeywell reader
 * callbacks, from two broadcast receivers, from hardware key events collected by dispatchKeyEvent,
 * and from the camera scanner's result; every route ends in
 * barcodeFinderPanel.handleBarcodeScanned. Filter and sort choices are saved in
 * SharedPreferencesManager under fixed keys and restored the next time the list is built. onCreate
 * must set pManager and barcodeFinderPanel before loadData runs, because the later steps read
 * both.
 */
package pl.zallatia.android.opt.presentation.activity

import ZallaTia.Common.Dictionary.ContextType
import ZallaTia.Common.Dictionary.Dictionary
import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Common.Exception.LibraryException
import ZallaTia.Common.FilterOperation
import ZallaTia.Common.FilterValue
import ZallaTia.Common.IColumnInfo
import ZallaTia.Common.IControl
import ZallaTia.Common.Logger
import ZallaTia.Common.OnActivityResult
import ZallaTia.Common.OnActivityStateChanged
import ZallaTia.Common.SortDirection
import ZallaTia.Controls.ComboBox.ComboBox
import ZallaTia.Controls.Dialog.OnClickListener
import ZallaTia.Controls.DisplayMeasure
import ZallaTia.Controls.EmptyView
import ZallaTia.Controls.Events.OnApplyFilter
import ZallaTia.Controls.IApplication
import ZallaTia.Controls.MultiRowList.Sort.SortDialog
import ZallaTia.Controls.MultiRowList.Sort.SortParameters

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Bundle
import android.os.Handler
import android.util.AttributeSet
import android.view.Gravity
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TableLayout
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.gson.Gson
import com.honeywell.aidc.AidcManager
import com.honeywell.aidc.BarcodeFailureEvent
import com.honeywell.aidc.BarcodeReadEvent
import com.honeywell.aidc.BarcodeReader
import com.honeywell.aidc.ScannerUnavailableException
import com.honeywell.aidc.TriggerStateChangeEvent
import com.honeywell.aidc.UnsupportedPropertyException

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import pl.zallatia.android.opt.domain.model.Product
import pl.zallatia.android.opt.domain.service.ProductService
import pl.zallatia.android.opt.domain.specifications.ProductActivePromotionSpecification
import pl.zallatia.android.opt.domain.specifications.ProductAvailableSpecification
import pl.zallatia.android.opt.domain.specifications.ProductBarcodeSearchSpecification
import pl.zallatia.android.opt.domain.specifications.ProductCatalogIndexSpecification
import pl.zallatia.android.opt.domain.specifications.ProductCategoryIdSpecification
import pl.zallatia.android.opt.domain.specifications.ProductCategoryNameSpecification
import pl.zallatia.android.opt.domain.specifications.ProductCategoryTreeIdSpecification
import pl.zallatia.android.opt.domain.specifications.ProductDynamicLocalisationPrefixSpecification
import pl.zallatia.android.opt.domain.specifications.ProductDynamicLocalisationSpecification
import pl.zallatia.android.opt.domain.specifications.ProductFavouriteSpecification
import pl.zallatia.android.opt.domain.specifications.ProductLocalisationExactSpecification
import pl.zallatia.android.opt.domain.specifications.ProductLocalisationSpecification
import pl.zallatia.android.opt.domain.specifications.ProductLoyaltySpecification
import pl.zallatia.android.opt.domain.specifications.ProductName2Specification
import pl.zallatia.android.opt.domain.specifications.ProductNameSpecification
import pl.zallatia.android.opt.domain.specifications.ProductProducerIndexSpecification
import pl.zallatia.android.opt.domain.specifications.ProductProducerSpecification
import pl.zallatia.android.opt.domain.specifications.ProductTradeIndexSpecification
import pl.zallatia.android.opt.domain.specifications.ProductTypeIdSpecification
import pl.zallatia.android.opt.domain.specifications.ProductWarehouseSpecification
import pl.zallatia.android.opt.presentation.ProductSortFields
import pl.zallatia.android.opt.presentation.adapter.ProductListAdapter
import pl.zallatia.android.opt.presentation.control.BarcodeFinderCloseListener
import pl.zallatia.android.opt.presentation.control.BarcodeFinderGetItemsListener
import pl.zallatia.android.opt.presentation.control.BarcodeFinderMarkItemListener
import pl.zallatia.android.opt.presentation.control.BarcodeFinderOpenListener
import pl.zallatia.android.opt.presentation.control.BarcodeFinderPanel
import pl.zallatia.android.opt.presentation.control.LocationTreeFilterControl
import pl.zallatia.android.opt.presentation.control.OnSearchListener
import pl.zallatia.android.opt.presentation.control.ProductCategoryFilterControl
import pl.zallatia.android.opt.presentation.control.ProductProducerFilterControl
import pl.zallatia.android.opt.presentation.control.QuickSearchView
import pl.zallatia.android.opt.presentation.control.SimpleFilterView
import pl.zallatia.android.opt.presentation.control.SimpleProductFilterView
import pl.zallatia.android.opt.presentation.control.SlidingDrawer
import pl.zallatia.android.opt.presentation.shared.CustomExecutorService
import pl.zallatia.android.opt.repository.ProductRepository
import pl.zallatia.android.opt.tools.BoolOperations
import pl.zallatia.android.opt.tools.specification.Specification
import pl.zallatia.android.wapromobile.ApplicationVariant
import pl.zallatia.android.wapromobile.ApplicationVersion
import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.Variant
import pl.zallatia.android.wapromobile.Version
import pl.zallatia.android.wapromobile.WaproMobileApplication
import pl.zallatia.android.wapromobile.activity.BaseActivity
import pl.zallatia.android.wapromobile.activity.WindowType
import pl.zallatia.android.wapromobile.activity.filter.BusinessFilterFactory
import pl.zallatia.android.wapromobile.barcodescanner.BarcodeBroadcastReceiver
import pl.zallatia.android.wapromobile.barcodescanner.BarcodeScannerConfiguration
import pl.zallatia.android.wapromobile.barcodescanner.OnBarcodeScannedListener
import pl.zallatia.android.wapromobile.cacheddictionary.ParameterManager
import pl.zallatia.android.wapromobile.control.IndexPanel
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.document.DocumentDetailSortMode
import pl.zallatia.android.wapromobile.entity.favourite.FavouriteMode
import pl.zallatia.android.wapromobile.entity.parameter.ParameterType
import pl.zallatia.android.wapromobile.repository.ColumnsDataFactory
import pl.zallatia.android.wapromobile.repository.RepositoryType
import pl.zallatia.android.wapromobile.repository.accessDefinition.AccessCode
import pl.zallatia.android.wapromobile.repository.accessDefinition.AccessDefinitionRepository
import pl.zallatia.android.wapromobile.repository.accessDefinition.AccessRange
import pl.zallatia.android.wapromobile.repository.favourite.FavouriteHelper
import pl.zallatia.android.wapromobile.repository.favourite.FavouriteProductRepository
import pl.zallatia.android.wapromobile.utils.CameraFeature
import pl.zallatia.android.wapromobile.utils.manager.SharedPreferencesManager
import pl.zallatia.android.wapromobile.utils.preferences.AppConfigurationPref

/**
 * The activity implements the Honeywell reader's barcode and trigger listener interfaces, so the
 * reader created in activeHoneywellReader delivers its events straight to onBarcodeEvent and
 * onTriggerEvent. Most view fields are nullable and are filled in onCreate or initialize. Code
 * that runs before those steps must therefore guard against null.
 */
class ProductListActivity constructor() : BaseActivity(), BarcodeReader.BarcodeListener, BarcodeReader.TriggerListener {
    /**
     * Holds the sorted, distinct, non-empty ERP localisations exactly as they were passed to the
     * localisation combo. The apply callback treats the combo's selected object as an index into
     * this list, so this list and the combo items must keep the same order.
     */
    private var localisationValues: List<String> = listOf()

    /**
     * Stores the state of the activity
     *
     * @param outState Stored data
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // onCreate falls back to this saved flag only when the application holds no container data
        // for the product list window. When container data is present, the container's value is
        // used instead.
        outState.putBoolean(KEY_CHOOSE_PRODUCT_MODE, _chooseProductMode)
    }

    /**
     * Both drawers are created in onCreate, and both report to slidingDrawerListener. The search
     * drawer is placed inside hideLayout, while the filter drawer is inserted at index 0 of the
     * products frame layout.
     */
    private var slidingDrawerSearch: SlidingDrawer? = null
    private var slidingDrawerFilter: SlidingDrawer? = null
    private var searchView: QuickSearchView? = null
    private var listView: ListView? = null
    /**
     * Created once by createFilterPanel. applyFilters, filterProducts and the business filter
     * callback dereference it with !!, so those calls need createFilterPanel to have run first.
     */
    private var filterView: SimpleFilterView? = null
    private var hideLayout: LinearLayout? = null
    /**
     * Set by prepareBusinessFilters. applyFilters calls it only when the filter view reports a
     * changed business filter, which copies each control's selection into the filter view before
     * the filter map is read.
     */
    private var onApplyFilter: OnApplyFilter? = null
    private var productCategoryFilter: ProductCategoryFilterControl? = null
    private var productTypeFilter: ComboBox? = null
    private var availableFilter: ComboBox? = null
    private var activePromotionFilter: ComboBox? = null
    private var favouriteFilter:ComboBox? = null
    private var loyaltyFilter:ComboBox? = null


    // Deklaracja komponentu w activity
    private var locationTreeFilterControl: LocationTreeFilterControl? = null
    // Deklaracja komponentu w activity
    private var localisationFilter: ComboBox? = null
    // Deklaracja komponentu w activity
    private var producerFilterControl: ProductProducerFilterControl? = null
    /**
     * Returns information about whether to load or not a multi-level structure of categories.
     *
     * @return True if categories are tree structures.
     */
    var mShowMultiLevelCategories: Boolean =
        ParameterManager.getBoolean(ParameterType.MultiLevelProductCategories, false)

    /**
     * loadData replaces this reference on its background thread. initialize then gives the same
     * instance to the adapter. The add and edit result branches change the list in place and pass
     * it back to the adapter through updateProductList.
     */
    private var productList: MutableList<Product> = ArrayList()
    private var adapter: ProductListAdapter? = null
    private var emptyView: EmptyView? = null
    private lateinit var barcodeFinderPanel: BarcodeFinderPanel
    private var pref: AppConfigurationPref? = null
    /**
     * sortData switches on this value. SORT_UNDEFINE matches none of its branches, so the rows
     * keep their current order apart from the optional grouping of favourites.
     */
    private var sortFieldId: Int = ProductSortFields.SORT_UNDEFINE
    private var sortAsc: Boolean = true

    /**
     * Captured in initialize right after the right padding is set to the index panel width.
     * showBarcodeFinderPanel restores these four values and adds BARCODE_FINDER_PANEL_HEIGHT to
     * the bottom padding while the finder panel is shown.
     */
    private var listViewLeftPadding: Int = 0
    private var listViewTopPadding: Int = 0
    private var listViewRightPadding: Int = 0
    private var listViewBottomPadding: Int = 0
    /**
     * Filled by loadData and replaced by the refresh in onResume, but only for MobileTrader with
     * favourites enabled. sortData groups favourites only when this set is not empty, and the
     * Favourite filter builds its Specification from the set as it stands at that moment.
     */
    private var _favouriteIds: Set<Int> = emptySet()
    /**
     * Overwritten from the FavouriteSortFirst preference in loadData, in onSortRequested and when
     * the sort dialog closes. The default true only matters until one of those runs.
     */
    private var _favouritesFirst: Boolean = true

    /**
     * managerAidc and ownBarcodeReader are the objects this instance created, kept apart from the
     * shared companion barcodeReader. onDestroy closes only these, and it clears the shared field
     * only when that field still points at ownBarcodeReader.
     */
    private var managerAidc: AidcManager? = null
    private var ownBarcodeReader: BarcodeReader? = null
    /**
     * Created in loadData only when the ReaderSoundConfirm preference is true. While it stays
     * null, the scan handlers skip the confirmation tone.
     */
    private var toneGenerator: ToneGenerator? = null

    /**
     * Registers receiver for two scanner broadcast actions. onCreate and onRestart call it, and
     * onStop unregisters it, so the registration stays paired across stop and restart.
     */
    private fun registerSReceiver() {
        val filter = IntentFilter()
        filter.addAction(ACTION_DATA_CODE_RECEIVED)
        filter.addAction("shmaker.android.intent.action.SCANER_DECODE_DATA")
        registerReceiver(receiver, filter)
    }

    /**
     * Stays -1 until loadData reads the preferences. dispatchKeyEvent treats keys as reader input
     * only when the value is above 0, and only the value 2 turns on the repeated-key counting and
     * the ZebraReading classification.
     */
    private var UseExtendedReader: Int = -1
    /**
     * Creating the manager is asynchronous, and all setup runs in its callback. The callback
     * creates the reader, registers this activity for barcode and trigger events, sets automatic
     * trigger control, applies honeywellScannerProperties and claims the reader. A failure while
     * creating the reader is swallowed and leaves the reader null, which skips every later step.
     * The companion field is overwritten, so any reader stored there earlier is replaced.
     */
    override fun activeHoneywellReader() {
        AidcManager.create(this, AidcManager.CreatedCallback { aidcManager ->
            this@ProductListActivity.managerAidc = aidcManager
            try {
                barcodeReader = managerAidc?.createBarcodeReader()
                ownBarcodeReader = barcodeReader
            }
            catch (e: Exception){}
            if (barcodeReader != null) {
                // register bar code event listener
                barcodeReader?.addBarcodeListener(this@ProductListActivity)

                // set the trigger mode to auto control
                try {
                    // Readers that reject this property throw UnsupportedPropertyException. The
                    // exception is ignored, and the trigger listener and the properties are still
                    // set.
                    barcodeReader?.setProperty(
                        BarcodeReader.PROPERTY_TRIGGER_CONTROL_MODE,
                        BarcodeReader.TRIGGER_CONTROL_MODE_AUTO_CONTROL
                    )
                } catch (e: UnsupportedPropertyException) {
                }


                barcodeReader?.addTriggerListener(this@ProductListActivity)
                barcodeReader?.setProperties(this@ProductListActivity.honeywellScannerProperties)
            }
            if (barcodeReader != null) {
                try {
                    // Claiming gives this activity the reader's input. onPause releases it and
                    // onResume claims it again. A ScannerUnavailableException here is only
                    // printed, and the reader remains registered.
                    barcodeReader?.claim()
                } catch (e: ScannerUnavailableException) {
                    e.printStackTrace()
                }
            }
        })
    }

    /**
     * Called on the reader's thread. The work is posted to the UI thread because the panel changes
     * views. Any exception from the panel is rethrown there as a RuntimeException rather than
     * swallowed.
     */
    override fun onBarcodeEvent(event: BarcodeReadEvent) {
        runOnUiThread(Runnable {
            val dataBarcode: String? = event.barcodeData
            try {
                barcodeFinderPanel.handleBarcodeScanned(false, dataBarcode, null)
            } catch (e: Exception) {
                throw RuntimeException(e)
            }
        })
    }

    /**
     * Failed reads are ignored, so no feedback is shown for them.
     */
    override fun onFailureEvent(event: BarcodeFailureEvent) {
    }

    /**
     * Trigger changes need no handling here, because the reader was set to automatic trigger
     * control.
     */
    override fun onTriggerEvent(event: TriggerStateChangeEvent) {
    }


    /**
     * The order matters here: configuration and receivers come first, then the layout, then
     * pManager, then the finder panel and the drawers, then the choose mode flag, and finally
     * loadData. The drawer listeners are attached last, after loading has been started.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Routes the base class's resume and pause notifications to onResumeTasks and onPauseTasks
        // through activityStateChanged.
        super.setOnActivityStateChanged(activityStateChanged)

        val context: Context = applicationContext
        // Must be built before the check below, which reads the configured reader value from it.
        _barcodeScannerConf = BarcodeScannerConfiguration(context)

        registerSReceiver()
        // Only the configured reader value -6 starts the Honeywell reader path. Any other value
        // leaves barcodeReader as it is.
        if (_barcodeScannerConf?.getUseReader() == -6) activeHoneywellReader()

        // MobileTrader and MobileStorekeeper show the products title, and every other variant
        // shows the SrTrwale string.
        val windowTitle = if (Variant.getVariant() == ApplicationVariant.MobileTrader ||
            Variant.getVariant() == ApplicationVariant.MobileStorekeeper
        )
            resources.getString(R.string.products)
        else
            resources.getString(R.string.SrTrwale)
        setWindowTitle(windowTitle)

        setContentView(R.layout.product_list_opt)

        // pManager is lateinit and is read by initialize, the filter restore code and sorting, so
        // it must be set before loadData.
        pManager = SharedPreferencesManager(this.applicationContext)

        createEmptyView()

        setDisplayHomeAsUpEnabled(true)

        // barcodeFinderPanel is lateinit and must exist before any scan can arrive. The receivers
        // registered above and the Honeywell callback may deliver a barcode as soon as setup
        // finishes.
        barcodeFinderPanel = BarcodeFinderPanel(this)
        barcodeFinderPanel.setGetItemsListener(barcodeFinderGetItemsListener)
        barcodeFinderPanel.setSelectedListener(barcodeFinderMarkItemListener)
        barcodeFinderPanel.setOpenListener(barcodeFinderOpenListener)
        barcodeFinderPanel.setCloseListener(barcodeFinderCloseListener)
        // Docked to the bottom of the frame at its natural height. showBarcodeFinderPanel adds
        // matching bottom padding to the list so the panel does not cover the last rows.
        barcodeFinderPanel.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM
        )

        val productsLayout: FrameLayout = findViewById<FrameLayout>(R.id.productsFrameLayout)!!
        productsLayout.addView(barcodeFinderPanel)

        // showSearchView performs the same lookup, so hideLayout is found whichever of the two
        // runs first.
        if (hideLayout == null) {
            hideLayout = findViewById<LinearLayout>(R.id.emptyLayout)
        }
        slidingDrawerSearch = SlidingDrawer(this, null as AttributeSet?)
        slidingDrawerFilter = SlidingDrawer(this, null as AttributeSet?)

        val slidingDrawerLayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        // Index 0 puts the filter drawer first in the frame's child order, which draws it beneath
        // the later children. displayIndex later calls bringToFront on both drawers to lift them
        // above the index panel.
        productsLayout.addView(slidingDrawerFilter, 0, slidingDrawerLayoutParams )
        hideLayout!!.addView(slidingDrawerSearch)

        try {
            // Container data for the product list window takes priority over the saved state. For
            // example, if entity data exists but has no ChooseProductMode value, the comparison
            // with true fails, choose mode becomes false and the saved bundle is ignored. Any
            // exception here leaves the flag false.
            val app = getApplication() as WaproMobileApplication
            val entityData =
                app.getContainerData(WindowType.ProductsList.value) as EntityData?
            if (entityData != null) {
                _chooseProductMode =
                    true == entityData.getValue(
                        Entity(EntityType.ProductWarehouse.value),
                        "ChooseProductMode"
                    )
            }
            else if (savedInstanceState != null && savedInstanceState.containsKey(KEY_CHOOSE_PRODUCT_MODE)) {
                _chooseProductMode = savedInstanceState.getBoolean(KEY_CHOOSE_PRODUCT_MODE)
            }
        } catch (_: Exception) {
        }

        // Starts the background load. The adapter, filters and sort are built later, in
        // initialize, from the completion step.
        loadData()

        slidingDrawerSearch!!.setOnSlidingDrawerListener(slidingDrawerListener)
        slidingDrawerFilter!!.setOnSlidingDrawerListener(slidingDrawerListener)
    }

    /**
     * Sets the extra key before registering, so the first broadcast is already read with the
     * configured key. onResume calls this only when ReaderUsesBroadcastReceiverAPI is true, and
     * onStop unregisters under the same preference.
     */
    private fun registerBarcodeBroadcastReceiver(action: String, extras: String) {
        barcodeBroadcastReceiver.setExtraString(extras)
        registerReceiver(barcodeBroadcastReceiver, IntentFilter(action))
    }

    override fun onPrepareOptionsMenu(
        menu: Menu
    ): Boolean {
        // Inflates activity_product_list into the menu passed in, then sets each item's state from
        // the camera feature, the parameters, the access rights and choose mode.
        super.onPrepareOptionsMenu(menu)
        val inflater = this.menuInflater
        inflater.inflate(R.menu.activity_product_list, menu)
        val itemBarcodeScanner = menu.findItem(R.id.menu_barcode_scanner)
        itemBarcodeScanner.isEnabled = CameraFeature.isCamera(this.applicationContext)

        // Defaults to true only for the Start version when the CanAddAndEditProduct parameter has
        // no value. Both conditions are needed: in choose mode the add item stays hidden even when
        // the parameter allows it.
        val z = (ParameterManager.getBoolean(
            ParameterType.CanAddAndEditProduct, (Version.getVersion() == ApplicationVersion.Start)
        ))
        menu.findItem(R.id.menu_add).isVisible = (!_chooseProductMode && z)

        val itemAdd = menu.findItem(R.id.menu_add_product)
        if (_chooseProductMode) {
            itemAdd.isVisible = false
        } else {
            try {
                // Visible only when the access definition grants KDodawanie on KProdukty. An
                // exception is passed to the handler and leaves the item's visibility as inflated.
                itemAdd.isVisible = AccessDefinitionRepository(null).CheckAccessDefinition(AccessCode.KProdukty, AccessRange.KDodawanie, null, null)
            } catch (e: Exception) {
                ExceptionHandler.handleException(e)
            }
        }

        return true
    }

    override fun onOptionsItemSelected(
        item: MenuItem
    ): Boolean {

        // Every branch, including the one that falls to the base class, ends with true, so the
        // result of super.onOptionsItemSelected is not returned.
        when (item.itemId) {
            // Uses the same AddProductRequestCode as onAddProduct, so results from both add
            // entries are handled by one branch of onActivityResult.
            R.id.menu_add -> (application as WaproMobileApplication).startActivityForResult(this, WindowType.Product, AddProductRequestCode)
            R.id.menu_add_product -> onAddProduct()
            R.id.menu_barcode_scanner -> onBarcodeScannerRequested()
            R.id.menu_filter -> onFilterRequested()
            R.id.menu_search -> onSearchRequested()
            R.id.menu_sort -> onSortRequested()
            else -> super.onOptionsItemSelected(item)
        }

        return true
    }



    /**
     * Runs only when isTaskCanDoWork allows it. The first step reads all products and, for
     * MobileTrader with favourites enabled, the user's favourite ids. The second step loads the
     * FavouriteSortFirst preference and calls initialize. The reader preferences are then read
     * outside the executor.
     */
    private fun loadData() {
        if (isTaskCanDoWork()) {
            // A new single-thread executor is made for each call. shutdown right after execute
            // lets the queued work finish but accepts no new tasks.
            val service: ExecutorService = Executors.newSingleThreadExecutor()
            val customExecutorService = CustomExecutorService(
                service, this,
                resources.getString(R.string.loadProductList), 1, null
            )
            customExecutorService.execute({
                try {
                    val productRepo =
                        ProductRepository()
                    // An exception during loading is swallowed, so productList keeps its previous
                    // contents, which start as an empty list, and the completion step still builds
                    // the list from them.
                    productList = productRepo.getData() as MutableList<Product>
                    val currentVariant = Variant.getVariant()

                    if (currentVariant == ApplicationVariant.MobileTrader && FavouriteHelper.getCurrentMode() != FavouriteMode.DISABLED) { // Mobile Trader feature
                        val currentUserId = FavouriteHelper.getCurrentUserId()
                        _favouriteIds =
                            FavouriteProductRepository().getFavouriteProductIds(currentUserId)
                    }
                } catch (_: Exception) {
                }
            }, {
                try {
                    val currentVariant = Variant.getVariant()

                    // Repeats the variant and favourites check, so FavouriteSortFirst is read only
                    // when favourite ids could have been loaded.
                    if (currentVariant == ApplicationVariant.MobileTrader && FavouriteHelper.getCurrentMode() != FavouriteMode.DISABLED) { // Mobile Trader feature
                        if (pref == null)
                        {
                            val app = application as WaproMobileApplication
                            pref = app.getAppConfigurationPrefs()
                        }

                        _favouritesFirst = pref!!.getValue("FavouriteSortFirst", true);
                    }
                    // initialize builds the adapter from the productList that was just loaded. Its
                    // exceptions go to the handler, and a failure inside the handler is itself
                    // swallowed.
                    initialize()
                } catch (e: Exception) {
                    try {
                        ExceptionHandler.handleException(e)
                    } catch (_: Exception) {
                    }
                }
            })
            customExecutorService.shutdown()

            // pref is read here if the completion step or onResume has not filled it yet. While
            // UseExtendedReader stays at -1, dispatchKeyEvent treats no key as reader input.
            if (pref == null)
                pref = (application as WaproMobileApplication).getAppConfigurationPrefs()
            if (pref != null) {
                // The value is set only once, while it is still -1. When
                // ReaderUsesBroadcastReceiverAPI is true it becomes 0, which disables the
                // key-event reader path. Otherwise it is parsed from UseReader, so "2" selects the
                // counting path and the default "0" turns key reading off.
                if (UseExtendedReader == -1) {
                    UseExtendedReader = if (!pref!!.getValue("ReaderUsesBroadcastReceiverAPI", false))
                        Integer.parseInt(pref!!.getValue("UseReader", "0"))
                    else
                        0
                }

                if (pref!!.getValue("ReaderSoundConfirm", true))
                    // Created on the notification stream at volume 100, the top of ToneGenerator's
                    // 0 to 100 range.
                    toneGenerator = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100)
            }
        }
    }


    /**
     * Method is responsible for sorting of data and display results.
     */
    protected fun sortData(progressStyle: Int) {
        if (isTaskCanDoWork()) {
            val service: ExecutorService = Executors.newSingleThreadExecutor()
            val customExecutorService = CustomExecutorService(
                service, this,
                resources.getString(R.string.sorting), progressStyle, null
            )
            customExecutorService.execute({

                // Each branch sorts the adapter by one field in the direction given by sortAsc.
                // Warehouse has a branch here even though the default sort modes never select it;
                // it is reached only through a stored or chosen mapping.
                when (sortFieldId) {
                    ProductSortFields.SORT_PRODUCT_NAME -> adapter?.sortByName(sortAsc)
                    ProductSortFields.SORT_PRODUCT_CATALOG_INDEX -> adapter?.sortByCatalogIndex(sortAsc)
                    ProductSortFields.SORT_PRODUCT_TRADE_INDEX -> adapter?.sortByTradeIndex(sortAsc)
                    ProductSortFields.SORT_PRODUCT_WAREHOUSE -> adapter?.sortByWarehouse(sortAsc)
                    ProductSortFields.SORT_PRODUCT_LOCATION -> adapter?.sortByLocation(sortAsc)
                    ProductSortFields.SORT_PRODUCT_DYNAMIC_LOCATION -> adapter?.sortByDynamicLocation(sortAsc)
                    ProductSortFields.SORT_PRODUCT_PRODUCER_INDEX -> adapter?.sortByProducerIndex(sortAsc)
                }

                // Favourites are not moved to the top when sorting by location
                val isSortByLocation = (sortFieldId == ProductSortFields.SORT_PRODUCT_LOCATION) || (sortFieldId == ProductSortFields.SORT_PRODUCT_DYNAMIC_LOCATION) // Localisation OR Dynamic Location
                // The grouping runs after the field sort. For example, with sortFieldId set to
                // SORT_PRODUCT_NAME and two favourite ids, favourites are grouped first. With
                // SORT_PRODUCT_LOCATION, the location order is left as it is.
                if (_favouritesFirst && _favouriteIds.isNotEmpty() && !isSortByLocation)
                    adapter?.sortByFavouritesFirst(_favouriteIds)

            }, {
                try {
                    adapter?.notifyDataSetChanged()

                } catch (_: Exception) {
                }
            })
            customExecutorService.shutdown()
        }
    }

    /**
     * Builds a hidden EmptyView with 15 scaled pixels of vertical padding and adds it on top of
     * the content at full size. showEmptyViewIfNoItem switches its visibility from the adapter's
     * count.
     */
    private fun createEmptyView() {

        val padding = DisplayMeasure.getInstance().scalePixelLength(15)

        emptyView = EmptyView(this)
        emptyView!!.setPadding(0, padding, 0, padding)
        emptyView!!.visibility = View.GONE
        this.addContentView(emptyView, TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT, 1f))
    }

    /**
     * Method applies filters for list.
     */
    @Throws(LibraryException::class)
    fun applyFilters() {
        // Nothing is refiltered unless the panel reports a change. The business callback must run
        // before filterMap is read, because it is what writes the controls' selections into that
        // map.
        if (filterView != null && (filterView!!.isFilterChanged || filterView!!.isBusinessFilterChanged)) {
            if (filterView!!.isBusinessFilterChanged && onApplyFilter != null)
                onApplyFilter!!.applyFilter()
            filterDataSource(filterView!!.filterMap)
            setItemsCountText()
        }

        // Clears the filter view's child views on every call, whether or not a change was applied.
        filterView?.removeAllViews()
    }

    /**
     * Method is responsible for filtering data source.
     * @param filterMap The map is necessary for filtering with proper parameters.
     */
    @Throws(LibraryException::class)
    fun filterDataSource(filterMap: Map<String, Map<FilterOperation, FilterValue>>?) {

        val gson = Gson()
        val ListOfPar = arrayListOf<String>()
        var specification: Specification<Product>? = null
        // A null map throws LibraryException with the translated msgSortNull text. Callers must
        // catch it.
        if (filterMap == null) {
            throw LibraryException(
                Dictionary.getInstance().translate(
                    "8f0ee7fb-6cbb-4953-b42f-2b8749386b9c",
                    resources.getString(R.string.msgSortNull),
                    ContextType.Error
                )
            )
        }
        // An empty map clears both saved selections, and specification stays null for the adapter.
        if (filterMap.isEmpty()) {
            pManager.putString("chosenWarehouseFilterValues", "")
            pManager.putString("ChosedCategoryFilterValues", "")
        } else {

            // The outer key is the column name, and the inner entries pair an operation with a
            // value. Only the column name chooses a branch, so two operations on one column add
            // two ANDed clauses, and the operation itself does not change the clause.
            for (filterEntry in filterMap.entries) { // (columnName, map<FilterOperation, FilterValue>)
                for (innerValue in filterEntry.value.entries){

                    when (filterEntry.key)
                    {
                        "Producer" -> {

                            // The value must be an ArrayList of producer names. The first name
                            // starts the chain and each later name is ORed onto it, so
                            // ["P1","P2","P3"] becomes (P1 OR P2) OR P3.
                            val list = innerValue.value.value as ArrayList<String>

                            var spec: Specification<Product>? = null
                            for (item in list) {
                                if (spec != null) {
                                    spec = BoolOperations.addSpecification(
                                        spec,
                                        ProductProducerSpecification(item),
                                        BoolOperations.BoolOperation.OR
                                    )
                                    // When addSpecification returns null, the loop falls through
                                    // and restarts the chain from the current item. Otherwise
                                    // continue keeps the combined Specification.
                                    if (spec != null) continue
                                }
                                spec = ProductProducerSpecification(item)
                            }
                            if (spec != null) {
                                specification = BoolOperations.addSpecification(
                                    specification,
                                    spec,
                                    BoolOperations.BoolOperation.AND
                                )
                            }
                        }

                        "Localisation" -> {
                            // This uses an exact localisation match. The text search uses
                            // ProductLocalisationSpecification instead.
                            val prefix = innerValue.value.value as String
                            specification = BoolOperations.addSpecification(
                                specification,
                                ProductLocalisationExactSpecification(prefix),
                                BoolOperations.BoolOperation.AND
                            )
                        }

                        "ProductCategoryName" -> {
                            // Records that this column is present, so the clearing step after each
                            // entry keeps the saved category values.
                            ListOfPar.add("ProductCategoryName")
                            var orSpecification: Specification<Product>? = null
                            for (item in innerValue.value.value as ArrayList<String>) {
                                if (orSpecification != null) {
                                    orSpecification = BoolOperations.addSpecification(
                                        orSpecification,
                                        ProductCategoryNameSpecification(item),
                                        BoolOperations.BoolOperation.OR
                                    )
                                    if (orSpecification != null) continue
                                }
                                orSpecification = ProductCategoryNameSpecification(item)
                            }
                            if (orSpecification != null) {
                                specification = BoolOperations.addSpecification(
                                    specification,
                                    orSpecification,
                                    BoolOperations.BoolOperation.AND
                                )
                            }
                            // Writes the selected values back into the filter view under
                            // IsEqualTo, so the panel keeps showing them.
                            filterProducts(
                                "ProductCategoryName",
                                innerValue.value.value,
                                FilterOperation.IsEqualTo
                            )
                            val productCategory = innerValue.value.value as ArrayList<String>
                            // Saved as a JSON array. createFilterPanel parses it with Gson to
                            // restore the selection when the panel is next built.
                            pManager.putString(
                                "ChosedCategoryFilterValues",
                                gson.toJson(productCategory)
                            )

                        }

                        "CatalogIndex" -> {
                            // Catalog index, trade index and name each add a single ANDed clause,
                            // and their value must be a String.
                            specification = BoolOperations.addSpecification(
                                specification,
                                ProductCatalogIndexSpecification(innerValue.value.value as String),
                                BoolOperations.BoolOperation.AND
                            )
                        }

                        "WarehouseName" -> {
                            // Same OR-then-AND pattern as the category branch, with the warehouse
                            // names saved under chosenWarehouseFilterValues for the next restore.
                            ListOfPar.add("WarehouseName")
                            var orSpecification: Specification<Product>? = null
                            for (item in innerValue.value.value as ArrayList<String>) {
                                if (orSpecification != null) {
                                    orSpecification = BoolOperations.addSpecification(
                                        orSpecification,
                                        ProductWarehouseSpecification(item),
                                        BoolOperations.BoolOperation.OR
                                    )
                                    if (orSpecification != null) continue
                                }
                                orSpecification = ProductWarehouseSpecification(item)
                            }
                            if (orSpecification != null) {
                                specification = BoolOperations.addSpecification(
                                    specification,
                                    orSpecification,
                                    BoolOperations.BoolOperation.AND
                                )
                            }
                            filterProducts(
                                "WarehouseName",
                                innerValue.value.value,
                                FilterOperation.IsEqualTo
                            )
                            val chosedwarehouse = innerValue.value.value as ArrayList<String>
                            pManager.putString(
                                "chosenWarehouseFilterValues",
                                gson.toJson(chosedwarehouse)
                            )

                        }

                        "TradeIndex" -> {
                            specification = BoolOperations.addSpecification(
                                specification,
                                ProductTradeIndexSpecification(innerValue.value.value as String),
                                BoolOperations.BoolOperation.AND
                            )
                        }

                        "Name" -> {
                            specification = BoolOperations.addSpecification(
                                specification,
                                ProductNameSpecification(innerValue.value.value as String),
                                BoolOperations.BoolOperation.AND
                            )
                        }

                        "CategoryId" -> {
                            var orSpecification: Specification<Product>? = null
                            // Each id arrives as a String and is parsed with Integer.valueOf. A
                            // non-numeric id throws NumberFormatException, and that exception
                            // leaves filterDataSource.
                            for (item in innerValue.value.value as ArrayList<String>) {
                                if (orSpecification != null) {
                                    orSpecification = BoolOperations.addSpecification(
                                        orSpecification,
                                        ProductCategoryIdSpecification(Integer.valueOf(item)),
                                        BoolOperations.BoolOperation.OR
                                    )
                                    if (orSpecification != null) continue
                                }

                                orSpecification = ProductCategoryIdSpecification(Integer.valueOf(item))
                            }

                            if (orSpecification != null) {
                                specification = BoolOperations.addSpecification(
                                    specification,
                                    orSpecification,
                                    BoolOperations.BoolOperation.AND
                                )
                            }
                        }

                        "CategoryTreeId" -> {
                            // The ids come from the category tree control, which the apply
                            // callback writes under CategoryTreeId.
                            var orSpecification: Specification<Product>? = null
                            for (item in innerValue.value.value as ArrayList<String>) {
                                if (orSpecification != null) {
                                    orSpecification = BoolOperations.addSpecification(
                                        orSpecification,
                                        ProductCategoryTreeIdSpecification(Integer.valueOf(item)),
                                        BoolOperations.BoolOperation.OR
                                    )
                                    if (orSpecification != null) continue
                                }

                                orSpecification = ProductCategoryTreeIdSpecification(Integer.valueOf(item))
                            }

                            if (orSpecification != null) {
                                specification = BoolOperations.addSpecification(
                                    specification,
                                    orSpecification,
                                    BoolOperations.BoolOperation.AND
                                )
                            }
                        }

                        "Available" -> {
                            // Available, ProductTypeId and ActivePromotion values must be Int. Any
                            // other type throws ClassCastException.
                            specification = BoolOperations.addSpecification(
                                specification,
                                ProductAvailableSpecification(innerValue.value.value as Int),
                                BoolOperations.BoolOperation.AND
                            )
                        }

                        "ProductTypeId" -> {
                            specification = BoolOperations.addSpecification(
                                specification,
                                ProductTypeIdSpecification(innerValue.value.value as Int),
                                BoolOperations.BoolOperation.AND
                            )
                        }

                        "IndexProducer" -> {
                            specification = BoolOperations.addSpecification(
                                specification,
                                ProductProducerIndexSpecification(innerValue.value.value as String),
                                BoolOperations.BoolOperation.AND
                            )
                        }

                        "ActivePromotion" -> {
                            specification = BoolOperations.addSpecification(
                                specification,
                                ProductActivePromotionSpecification(
                                    innerValue.value.value as Int
                                ),
                                BoolOperations.BoolOperation.AND
                            )
                        }

                        "ProductDynamicLocalisation" -> {
                            // Filtrowanie po prefiksie ProductDynamicLocalisation
                            val prefix = innerValue.value.value as String
                            // The prefix comes from the location tree control's selected prefix,
                            // written under ProductDynamicLocalisation.
                            specification = BoolOperations.addSpecification(
                                specification,
                                ProductDynamicLocalisationPrefixSpecification(prefix),
                                BoolOperations.BoolOperation.AND
                            )
                        }

                        "Favourite" -> {
                            val rawValue = innerValue.value.value
                            // A value that is not an Int counts as 1, which keeps only favourites.
                            // The value 0 uses the negated Specification.
                            val isSelected: Int = if (rawValue is Int) rawValue else 1

                            // Value 0 selects the products that are not favourites
                            val specNew = ProductFavouriteSpecification(_favouriteIds)

                            // Matches against _favouriteIds as it stands when the filter is built.
                            specification = BoolOperations.addSpecification(
                                specification,
                                if (isSelected == 0) specNew.not(specNew) else specNew,
                                (BoolOperations.BoolOperation.AND)
                            )
                        }

                        "LoyaltyFilter" -> {
                            val rawValue = innerValue.value.value
                            // A value that is not an Int counts as 0, which is what
                            // ProductLoyaltySpecification receives.
                            val isSelected: Int = if (rawValue is Int) rawValue else 0
                            val specNew = ProductLoyaltySpecification(isSelected)
                            specification = BoolOperations.addSpecification(
                                specification,
                                specNew,
                                (BoolOperations.BoolOperation.AND)
                            )
                        }
                    }

                    // Runs after every inner entry. It clears a saved selection as long as its
                    // column has not been seen yet. For example, with Name before WarehouseName,
                    // the warehouse value is cleared after Name and then written again by the
                    // WarehouseName branch.
                    if (!ListOfPar.contains("WarehouseName")) {
                        pManager.putString("chosenWarehouseFilterValues", "")

                    }
                    if (!ListOfPar.contains("ProductCategoryName")) {
                        pManager.putString("ChosedCategoryFilterValues", "")

                    }
                }
            }
        }

        // specTemporary keeps the pure filter Specification, so search can AND its text
        // Specification onto it without losing the filters.
        adapter?.specTemporary = specification
        adapter?.setSpecification(specification)

        setItemsCountText()
        // Re-sorts with progress style 1, because a change of filter does not by itself keep the
        // chosen order.
        sortData(1)
    }

    protected fun setItemsCountText() {
        // Shows the adapter's count as the subtitle, which follows the current filter and search.
        // Without an adapter the count is 0.
        val count = adapter?.count ?: 0
        setSubtitle("$count")
    }

    protected fun displayIndex(indexLayout: LinearLayout) {
        // The panel width equals the right padding that initialize gave the list, so the index
        // panel sits in that empty strip on the right edge.
        val indexLayoutParams = FrameLayout.LayoutParams(IndexPanel.IndexPanelWidth, FrameLayout.LayoutParams.MATCH_PARENT)
        indexLayoutParams.gravity = Gravity.END
        indexLayout.layoutParams = indexLayoutParams
        indexLayout.setBackgroundColor(Color.rgb(242, 243, 244))
        indexLayout.gravity = Gravity.CENTER_HORIZONTAL
        indexLayout.orientation = LinearLayout.VERTICAL

        indexLayout.setOnClickListener(null)

        val layout = findViewById<FrameLayout>(R.id.productsFrameLayout)!!
        // With clipChildren false, children may draw outside their bounds. bringToFront then keeps
        // both drawers above the index panel, which was added last.
        layout.clipChildren = false
        layout.addView(indexLayout)
        slidingDrawerSearch?.bringToFront()
        slidingDrawerFilter?.bringToFront()

    }

    /**
     * Method is responsible for initializing the application elements.
     */
    @Throws(Exception::class)
    protected fun initialize() {
        listView = findViewById<ListView>(R.id.listViewProducts)
        listView!!.isClickable = true

        // Add extra right padding for index panel
        listView!!.setPadding(0, 0, IndexPanel.IndexPanelWidth, 0)

        // Because of the call above, listViewRightPadding equals IndexPanel.IndexPanelWidth, and
        // the other three captured values are 0.
        listViewLeftPadding = listView!!.paddingLeft
        listViewTopPadding = listView!!.paddingTop
        listViewRightPadding = listView!!.paddingRight
        listViewBottomPadding = listView!!.paddingBottom

        // The adapter receives the same list instance that productList points to, together with
        // the current favourite ids.
        adapter = ProductListAdapter(this, productList, ProductService()).apply {
            setFavouriteIds(_favouriteIds)
        }

        listView!!.adapter = adapter
        // When a drawer is open, the tap only closes it. In choose mode the tapped product's
        // ProductUniqueId and Name are returned with RESULT_OK and the activity finishes.
        // Otherwise the product card opens.
        listView!!.onItemClickListener = AdapterView.OnItemClickListener { view, v, position, i ->
            try {
                // Close an open drawer and stop handling the click.
                if (slidingDrawerSearch!!.isOpen) {
                    slidingDrawerSearch!!.setOpen(false, false)
                    return@OnItemClickListener
                } else if (slidingDrawerFilter!!.isOpen) {
                    slidingDrawerFilter!!.setOpen(false, true)
                    return@OnItemClickListener
                }
            } catch (e: Exception) {
                ExceptionHandler.handleException(e)
            }

            // position indexes the adapter's current filtered and sorted rows, so the product must
            // come from the adapter rather than from productList.
            val product = adapter!!.getItem(position) as Product
            if (_chooseProductMode) {
                val data = Intent()
                data.putExtra("ProductUniqueId", product.uniqueIdKt)
                data.putExtra("Name", product.nameKt)
                setResult(RESULT_OK, data)
                finish()
                return@OnItemClickListener
            }
            showProductCard(product)
        }


        showEmptyViewIfNoItem()

        // The filter panel is built only once, and later calls of initialize keep the existing
        // one.
        if (filterView == null)
            createFilterPanel()

        setDefaultSort()
        setItemsCountText()
        displayIndex(IndexPanel(this, listView))

        // Sorting is skipped when there are no rows to order.
        if (adapter!!.count > 0)
            sortData(1)

        // When no rows remain, which includes an empty product table as well as restored filters
        // that match nothing, the saved warehouse and category values are cleared, every filter is
        // reset and applyFilters runs again.
        if(adapter!!.count==0){

            pManager.putString("chosenWarehouseFilterValues", "")
            pManager.putString("ChosedCategoryFilterValues", "")
            filterView?.clearAllFilters()
            filterView?.refreshFilters()
            applyFilters()

        }
    }

    /**
     * A sort mapping saved under the class's simple name takes priority. With none saved, the
     * ProductsSortMode parameter picks the field, and MobileStocktakingSoftlab always falls back
     * to alphabetical order. For this class the simple name is "ProductListActivity", the same key
     * string that onSortRequested and the sort dialog use.
     */
    private fun setDefaultSort() {
        try {
            val defaultSortMode = if (Variant.getVariant() == ApplicationVariant.MobileStocktakingSoftlab)
                DocumentDetailSortMode.Alphabetically
            else
                DocumentDetailSortMode.Entry

            // Przywrócenie wybranego trybu sortowania
            val sortFieldMapping = pManager.getSelectedSortMapping(javaClass.simpleName)
            // -1 means no direction was stored, which is read as ascending.
            val sortDir : SortDirection = pManager.getSortDocumentListVector(javaClass.simpleName).let { storedValue ->
                if (storedValue == -1)
                    SortDirection.getType(1) // default value: ascending
                else
                    SortDirection.getType(storedValue)
            }
            _sortDirection = sortDir

            var mode :DocumentDetailSortMode? = defaultSortMode
            var currentSortMode : Int? = null

            try {
                // An error while reading the parameter is only printed and leaves currentSortMode
                // null, which keeps the default mode.
                currentSortMode = ParameterManager.getInteger(ParameterType.ProductsSortMode)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Tryb sortowania można zmienić jedynie w zależności od innej wersji niż Stocktaking Softlab
            if (currentSortMode != null && (Variant.getVariant() != ApplicationVariant.MobileStocktakingSoftlab))
                // An unknown code makes getSortMode return null, which falls back to the variant
                // default. For example, Entry has no branch below and gives SORT_UNDEFINE.
                mode = DocumentDetailSortMode.getSortMode(currentSortMode)
                    ?: defaultSortMode

            // set sort direction if sort mapping is empty, else check mapping and set direction
            if (sortFieldMapping == "") {
                // In this branch every mode sorts ascending, whatever direction was stored,
                // because the stored direction is applied only together with a stored mapping.
                when (mode) {
                    DocumentDetailSortMode.Alphabetically -> {
                        sortFieldId = ProductSortFields.SORT_PRODUCT_NAME
                        sortAsc = true
                    }

                    DocumentDetailSortMode.TradeIndex -> {
                        sortFieldId = ProductSortFields.SORT_PRODUCT_TRADE_INDEX
                        sortAsc = true
                    }

                    DocumentDetailSortMode.CatalogIndex -> {
                        sortFieldId = ProductSortFields.SORT_PRODUCT_CATALOG_INDEX
                        sortAsc = true
                    }

                    DocumentDetailSortMode.IndexProducer -> {
                        sortFieldId = ProductSortFields.SORT_PRODUCT_PRODUCER_INDEX
                        sortAsc = true
                    }

                    DocumentDetailSortMode.Location -> {
                        sortFieldId = ProductSortFields.SORT_PRODUCT_LOCATION
                        sortAsc = true
                    }

                    DocumentDetailSortMode.DynamicLocation -> {
                        sortFieldId = ProductSortFields.SORT_PRODUCT_DYNAMIC_LOCATION
                        sortAsc = true
                    }

                    else -> sortFieldId = ProductSortFields.SORT_UNDEFINE
                }
            } else {
                // A stored mapping also sorts the adapter directly here. initialize calls sortData
                // afterwards as well when rows exist. An unknown mapping gives SORT_UNDEFINE and
                // sets sortAsc to false.
                sortAsc = (_sortDirection == SortDirection.Ascending)
                when (sortFieldMapping) {
                    "Name" -> {
                        sortFieldId = ProductSortFields.SORT_PRODUCT_NAME;
                        adapter?.sortByName(sortAsc)
                    }
                    "CatalogIndex" -> {
                        sortFieldId = ProductSortFields.SORT_PRODUCT_CATALOG_INDEX;
                        adapter?.sortByCatalogIndex(sortAsc)
                    }
                    "TradeIndex" -> {
                        sortFieldId = ProductSortFields.SORT_PRODUCT_TRADE_INDEX;
                        adapter?.sortByTradeIndex(sortAsc)
                    }
                    "WarehouseName" -> {
                        sortFieldId = ProductSortFields.SORT_PRODUCT_WAREHOUSE;
                        adapter?.sortByWarehouse(sortAsc)
                    }
                    "Localisation" -> {
                        sortFieldId = ProductSortFields.SORT_PRODUCT_LOCATION;
                        adapter?.sortByLocation(sortAsc)
                    }
                    "ProductDynamicLocalisation" -> {
                        sortFieldId = ProductSortFields.SORT_PRODUCT_DYNAMIC_LOCATION;
                        adapter?.sortByDynamicLocation(sortAsc)
                    }
                    "IndexProducer" -> {
                        sortFieldId = ProductSortFields.SORT_PRODUCT_PRODUCER_INDEX;
                        adapter?.sortByProducerIndex(sortAsc)
                    }
                    else -> {
                        sortFieldId = ProductSortFields.SORT_UNDEFINE;
                        sortAsc = false;
                    }
                }
            }

        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
    }

    /**
     * Collects the ProductWarehouseList columns, hiding the extra stocktaking filters for both
     * stocktaking variants, and then builds the business filter controls. It creates the filter
     * view, restores saved selections through filterProducts, applies them and finally puts the
     * view into the filter drawer.
     */
    private fun createFilterPanel() {
        val arrayList = ArrayList<IColumnInfo>()
        val columnsDataFactory = ColumnsDataFactory()
        val currentApp = Variant.getVariant()
        columnsDataFactory.setHideStocktakingBestExcessFilters(
            currentApp == ApplicationVariant.MobileStocktakingBest ||
                    currentApp == ApplicationVariant.MobileStocktakingSoftlab
        )
        columnsDataFactory.createColumnsData(RepositoryType.ProductWarehouseList)

        val columnsData = columnsDataFactory.columnsData
        val columnColumnInfoList = columnsData?.columnColumnInfoList ?: emptyList()

        for (registry in columnColumnInfoList) {
            arrayList.add(registry)
        }

            // Without a filter drawer there is nowhere to show the panel, so the method returns
            // before filterView is created.
            if (slidingDrawerFilter == null) {
                return
            }

            try {
                val businessFilters: ArrayList<IControl> = prepareBusinessFilters()
                filterView = SimpleProductFilterView(this, arrayList, productList, slidingDrawerFilter!!, businessFilters)
                // Restore the saved filter values
                if(pManager.getInt("ProductListActivityAvailableFilterValue")!=-1){
                    // A stored value of -1 means no selection was saved, because the apply
                    // callback stores -1 when a combo is cleared.
                    val filterAvailability=pManager.getInt("ProductListActivityAvailableFilterValue")
                    filterProducts("Available", filterAvailability, FilterOperation.IsEqualTo)
                }
                if(pManager.getInt("ProductListActivityActivePromotionValue")!=-1){
                    val filterActivePromotion=pManager.getInt("ProductListActivityActivePromotionValue")
                    filterProducts("ActivePromotion", filterActivePromotion, FilterOperation.IsEqualTo)
                }

                // restore category filter
                val ChosedCategoryFilterValues =
                    pManager.getString("ChosedCategoryFilterValues")
                // An empty string means nothing is saved, because filterDataSource stores "" to
                // clear the value. Otherwise the JSON array is parsed back into names and set
                // under IsEqualTo.
                if(ChosedCategoryFilterValues!="") {

                    val productCategoryy =
                        Gson().fromJson(ChosedCategoryFilterValues, ArrayList::class.java) as ArrayList<String>
                    filterProducts(
                        "ProductCategoryName",
                        productCategoryy,
                        FilterOperation.IsEqualTo
                    )
                }
                // warehouse Filter
                val chosedwarehouse =
                    pManager.getString("chosenWarehouseFilterValues")

                if(chosedwarehouse!="") {

                    val warehouseNames =
                        Gson().fromJson(chosedwarehouse, ArrayList::class.java) as ArrayList<String>

                    filterProducts("WarehouseName", warehouseNames, FilterOperation.IsEqualTo)
                }
                // Applies the restored values now. applyFilters acts only if the filter view
                // reports that its values changed.
                applyFilters()


        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }

        slidingDrawerFilter!!.addContentView(filterView!!)

    }

    @Throws(LibraryException::class)
    private fun filterProducts(columnName: String, value: Any?, operation: FilterOperation) {
        // Wraps any value, lists included, into FilterValue. filterView must already exist,
        // because it is dereferenced with !!.
        val filterValue = FilterValue(value)
        filterView!!.setFilterValue(columnName, operation, filterValue)
    }

    /**
     * Builds the controls according to the variant, the parameters and the access rights. It
     * restores saved combo selections and registers the apply callback that copies each selection
     * into the filter view. An exception at any step stops adding further controls, but the
     * controls already added are still returned and the callback is still registered.
     */
    private fun prepareBusinessFilters(): ArrayList<IControl> {
        // Filtry "Typ produktu", "Dostępne" i promocji są ukryte dla aplikacji MobileStocktaking.
        val businessFilters: ArrayList<IControl> = arrayListOf()

        try {
            if (Variant.getVariant() != ApplicationVariant.MobileStocktakingBest &&
                Variant.getVariant() != ApplicationVariant.MobileStocktakingSoftlab)
            {
                val productTypeLabel = resources.getString(R.string.ProductType)
                val availabilityLabel = resources.getString(R.string.stany_magazyn)
                val promotionsLabel = resources.getString(R.string.PromoProducts)
                // The last argument is the column key that filterDataSource switches on, here
                // ProductTypeId, and then Available and ActivePromotion below.
                productTypeFilter = BusinessFilterFactory.createProductTypeFilter(this,
                    productTypeLabel, "Name", "ProductTypeId");businessFilters.add(productTypeFilter!!)
                availableFilter = BusinessFilterFactory.createAvailableFilter(this,
                    availabilityLabel, "Name", "Available");businessFilters.add(availableFilter!!)
                activePromotionFilter = BusinessFilterFactory.createActivePromotionFilter(this, promotionsLabel, "Name", "ActivePromotion").also { businessFilters.add(it!!) }
            }

            // ONLY FOR MOBILE TRADER + IF FAVOURITES MODULE ACTIVE
            if (Variant.getVariant() == ApplicationVariant.MobileTrader && FavouriteHelper.getCurrentMode() != FavouriteMode.DISABLED)
            {
                val favouritesLabel = resources.getString(R.string.FavouriteFilterLabel)
                favouriteFilter = BusinessFilterFactory.createFavouriteFilter(this, favouritesLabel, "Name", "Favourite").also { businessFilters.add(it!!) }
            }

            if (isLoyaltyProgramEnabled() && isLoyaltyProgramReadAllowed()) {
                val filterLabel = resources.getString(R.string.LoyaltyFilterLabel)
                loyaltyFilter =
                    BusinessFilterFactory.createLoyaltyParticipationFilter(
                        this,
                        filterLabel,
                        "Name",
                        "LoyaltyFilter"
                    )
                        .also { businessFilters.add(it!!) }
            }

            // Restores the saved combo selections. -1 means none was saved, and a control that was
            // not created is skipped.
            if (pManager.getInt("ProductListActivityAvailableFilterValue")!=-1){
                this.availableFilter?.let { filter ->
                    filter.manager?.setSelectedValue(pManager.getInt("ProductListActivityAvailableFilterValue"))
                }
            }

            if (pManager.getInt("ProductListActivityActivePromotionValue")!=-1){
                this.activePromotionFilter?.let { filter ->
                    filter.manager?.setSelectedValue(pManager.getInt("ProductListActivityActivePromotionValue"))
                }
            }

            if(pManager.getInt("ProductListActivityFavouriteFilterValue")!=-1){
                this.favouriteFilter?.let {
                    it.manager?.setSelectedValue(pManager.getInt("ProductListActivityFavouriteFilterValue"))
                }
            }

            if(pManager.getInt("ProductListActivityLoyaltyFilterValue")!=-1){
                this.loyaltyFilter?.let {
                    it.manager?.setSelectedValue(pManager.getInt("ProductListActivityLoyaltyFilterValue"))
                }
            }

            if (mShowMultiLevelCategories) {
                productCategoryFilter = ProductCategoryFilterControl(this@ProductListActivity).also {
                    it.layoutParams = TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT)
                    // With the argument -1 the tree loads from its root level, and its selection
                    // is later written under CategoryTreeId.
                    it.loadData(-1)
                    businessFilters.add(it)
                }
            }

            // Jak dostępna jest jakakolwiek wartość, dodaj filtr drzewiasty
            LocationTreeFilterControl.buildPrefixMap(
                productList.mapNotNull { it.locationTreePathKt }
            ).let { prefixes ->
                if (prefixes.isNotEmpty()) {
//                  Instancja nowego filtra, elementu wyboru drzewa lokalizacji
                    locationTreeFilterControl = LocationTreeFilterControl(this, prefixes).also { businessFilters.add(it) }
                }
            }
            // Filtr lokalizacji (ERP)
            productList
                .mapNotNull { it.getLocalisation().takeIf (String::isNotEmpty) }
                .distinct()
                .sorted()
                .takeIf { it.isNotEmpty() }
                ?.let { sortedLocs ->

                    localisationValues = sortedLocs

                    // The combo items are the sorted distinct localisations. For example, the
                    // values "B2", "A1", "" and "A1" give ["A1","B2"], and a selected index 1 is
                    // turned back into "B2" by the apply callback.
                    localisationFilter = BusinessFilterFactory.createLocalisationFilter(
                        this,
                        "Lokalizacja (ERP)",
                        sortedLocs
                    ).also { businessFilters.add(it!!) }
                }

            // Filtr producentów
            val isRepositoryEnabled = Variant.getVariant() == ApplicationVariant.MobileTrader || Variant.getVariant() == ApplicationVariant.MobileStorekeeper
            // The producer filter exists only for MobileTrader and MobileStorekeeper, and only
            // with read access to KProdProducer. An error in the access check is handled and
            // counts as no access.
            if (isRepositoryEnabled)
            {
                val isAccessEnabled = try {
                    AccessDefinitionRepository(null)
                        .CheckAccessDefinition(AccessCode.KProdProducer, AccessRange.KOdczyt, null, null)
                } catch (e: Exception) {
                    ExceptionHandler.handleException(e)
                    false
                }
                if (isAccessEnabled) {

                    // The lambda lists producers from the adapter's current rows, so the choices
                    // follow the active filter and search and may contain nulls.
                    producerFilterControl = ProductProducerFilterControl(
                        this,
                        resources.getString(R.string.txtProducent)
                    ) {
                        (0 until (adapter?.count ?: 0)).map { index ->
                            (adapter?.getItem(index) as? Product)?.producerKt
                        }
                    }.also { businessFilters.add(it) }
                }
            }
        }
        catch (ex: LibraryException) {
            ex.printStackTrace()
            ExceptionHandler.handleException(ex)
        }
        catch (exc: Exception) {
            exc.printStackTrace()
            ExceptionHandler.handleException(exc)
        }

        // The callback runs from applyFilters, before the filter map is read. For each control it
        // writes the selection, or null when nothing is selected, into the filter view's business
        // map, and for four combos it also saves the value.
        setOnApplyFilter(
            object : OnApplyFilter {

                @Throws(Exception::class)
                override fun applyFilter() {

                    productTypeFilter?.let {
                        // The product type selection is not saved, unlike availability, promotion,
                        // favourites and loyalty, so it is not restored on the next visit.
                        val filterVal = it.manager.selectedObject
                        val filterMap = if (filterVal != null) {
                            hashMapOf<FilterOperation, FilterValue>().apply {
                                put(FilterOperation.Contains, FilterValue(filterVal))
                            }
                        }
                        else
                            null

                        filterView!!.addOrUpdateBusinesFilterMap(it.manager.valueMapping, filterMap)
                    }

                    //apply filter
                    availableFilter?.let {
                        val filterVal = it.manager.selectedObject
                        val filterMap = if (filterVal != null) {
                            val map = hashMapOf<FilterOperation, FilterValue>().apply {
                                put(FilterOperation.Contains, FilterValue(filterVal))
                            }
                            // Saves the selection as an Int for prepareBusinessFilters to restore.
                            // A selection that is not an Int throws ClassCastException.
                            pManager.putInt("ProductListActivityAvailableFilterValue",filterVal as Int)
                            map
                        }
                        else {
                            pManager.putInt("ProductListActivityAvailableFilterValue",-1)
                            null }

                        filterView!!.addOrUpdateBusinesFilterMap(it.manager.valueMapping, filterMap)
                    }

                    activePromotionFilter?.let {
                        val filterVal = it.manager.selectedObject
                        val filterMap = if (filterVal != null) {
                            val map = hashMapOf<FilterOperation, FilterValue>().apply {
                                put(FilterOperation.Contains, FilterValue(filterVal))
                            }
                            pManager.putInt("ProductListActivityActivePromotionValue",filterVal as Int)
                            map
                        }
                        else {
                            pManager.putInt("ProductListActivityActivePromotionValue",-1)
                            null }

                        filterView!!.addOrUpdateBusinesFilterMap(
                            it.manager.valueMapping,
                            filterMap
                        )
                    }

                    // Relies on the tree control existing whenever the flag is true, since it is
                    // read with !!.
                    if (mShowMultiLevelCategories) {
                        val categoryFilterVal = productCategoryFilter!!.getSelectedItems()
                        val categoryFilterMap = if (categoryFilterVal != null) {
                            hashMapOf<FilterOperation, FilterValue>().apply {
                                put(FilterOperation.Contains, FilterValue(categoryFilterVal))
                            }
                        }
                        else
                            null

                        filterView!!.addOrUpdateBusinesFilterMap("CategoryTreeId", categoryFilterMap)
                    }

                    favouriteFilter?.let {
                        val filterVal = it.manager.selectedObject
                        val filterMap = if (filterVal != null) {
                            val map = hashMapOf<FilterOperation, FilterValue>().apply {
                                put(FilterOperation.Contains, FilterValue(filterVal))
                            }
                            pManager.putInt("ProductListActivityFavouriteFilterValue",filterVal as Int)
                            map
                        }
                        else {
                            pManager.putInt("ProductListActivityFavouriteFilterValue",-1)
                            null }

                        filterView!!.addOrUpdateBusinesFilterMap(it.manager.valueMapping, filterMap)
                    }

                    loyaltyFilter?.let {
                        val filterVal = it.manager.selectedObject
                        val filterMap = if (filterVal != null) {
                            val map = hashMapOf<FilterOperation, FilterValue>().apply {
                                put(FilterOperation.Contains, FilterValue(filterVal))
                            }
                            pManager.putInt("ProductListActivityLoyaltyFilterValue",filterVal as Int)
                            map
                        }
                        else {
                            pManager.putInt("ProductListActivityLoyaltyFilterValue",-1)
                            null }

                        filterView!!.addOrUpdateBusinesFilterMap(it.manager.valueMapping, filterMap)
                    }



                    locationTreeFilterControl?.let { ctrl ->
                        val dynamicLocFilter = ctrl.getSelectedPrefix()
                        val filterMap =
                            if (dynamicLocFilter != null)
                                hashMapOf<FilterOperation, FilterValue>().apply {
                                    put(FilterOperation.Contains, FilterValue(dynamicLocFilter))
                                }
                            else
                                null

                        filterView!!.addOrUpdateBusinesFilterMap("ProductDynamicLocalisation", filterMap)
                    }

                    localisationFilter?.let { combo ->
                        val selIdx = try { combo.manager.selectedObject as? Int } catch(_: Exception){null}
                        val locVal = selIdx?.let { localisationValues.getOrNull(it) }
                        val filterMap =
                            if (locVal != null)
                                hashMapOf<FilterOperation, FilterValue>().apply {
                                    put(FilterOperation.Contains, FilterValue(locVal))
                                }
                            else
                                null

                        filterView!!.addOrUpdateBusinesFilterMap("Localisation", filterMap)
                    }

                    // Odczytanie wartości z kontrolera producentów i zapisanie do podstawowego filterView
                    producerFilterControl?.let { ctrl ->
                        val selectedProducers = ctrl.value as? ArrayList<*>
                        val filterMap: Map<FilterOperation, FilterValue>? =
                            selectedProducers?.let {
                                hashMapOf<FilterOperation, FilterValue>()
                                    .apply { put(FilterOperation.IsContainedIn, FilterValue(it)) }
                            }

                        filterView!!.addOrUpdateBusinesFilterMap("Producer", filterMap)
                    }
                }
            }
        )

        return businessFilters
    }

    /**
     * An error reading the parameter counts as enabled, while an error in the access check counts
     * as not allowed. Both must be true for the loyalty filter to appear.
     */
    private fun isLoyaltyProgramEnabled(): Boolean = try {
        ParameterManager.getBoolean(ParameterType.LoyaltyProgramEnabled, true)
    } catch (_: Exception) { true }
    private fun isLoyaltyProgramReadAllowed(): Boolean = try {
        AccessDefinitionRepository(null).CheckAccessDefinition(
            AccessCode.KLoyaltyProgram,
            AccessRange.KOdczyt,
            null,
            null
        )
    } catch (_: Exception) { false }



    /**
     * The listeners are removed from the shared reader. The reader and manager this instance
     * created are closed, and the companion field is cleared if it still holds that reader.
     */
    override fun onDestroy() {
        // The pending tasks, the adapter and the filtered collection are cleaned up before
        // super.onDestroy. The reader cleanup follows after it.
        onDestroyTasks()
        adapter?.free()
        filterView?.clearFilteredProductListCollection()
        super.onDestroy()
        barcodeReader?.let {
            it.removeBarcodeListener(this@ProductListActivity)
            it.removeTriggerListener(this@ProductListActivity)
        }
        ownBarcodeReader?.close()
        if (barcodeReader === ownBarcodeReader) barcodeReader = null
        ownBarcodeReader = null
        managerAidc?.close()
        managerAidc = null
        toneGenerator?.release()
    }

    override fun onStop() {
        // Unregisters barcodeBroadcastReceiver under the same preference that made onResume
        // register it. pref must already be set, because it is read with !!.
        if (pref!!.getValue("ReaderUsesBroadcastReceiverAPI", false))
            unregisterReceiver(barcodeBroadcastReceiver)

        try {
            // unregisterReceiver throws when the receiver is not registered. That exception is
            // swallowed here.
            unregisterReceiver(receiver)
        }
        catch (_: Exception){}
        super.onStop()
    }

    override fun onRestart() {
        super.onRestart()
        // Registers receiver again after onStop unregistered it.
        registerSReceiver()
    }

    fun setOnApplyFilter(applyFilter: OnApplyFilter) {
        this.onApplyFilter = applyFilter
    }

    private fun showEmptyViewIfNoItem() {
        val count = adapter?.count ?: 0
        // Shows the empty view when the adapter has no rows or does not exist.
        emptyView?.visibility = if ((count == 0)) ListView.VISIBLE else ListView.GONE
    }


    /**
     * Reads the saved direction and mapping before opening the dialog. An unknown or empty mapping
     * keeps the previous _sortFieldMapping. The dialog is built only once, from the Product
     * columns rather than the ProductWarehouseList columns used by the filters.
     */
    fun onSortRequested() {
        // Przywrócenie wybranego trybu sortowania
        val sortDocumentListVector = pManager.getSortDocumentListVector("ProductListActivity")
        if (sortDocumentListVector != -1)
            _sortDirection = SortDirection.getType(sortDocumentListVector)

        when (pManager.getSelectedSortMapping("ProductListActivity")) {
            "Name" -> _sortFieldMapping = "Name"
            "CatalogIndex" -> _sortFieldMapping = "CatalogIndex"
            "TradeIndex" -> _sortFieldMapping = "TradeIndex"
            "WarehouseName" -> _sortFieldMapping = "WarehouseName"
            "Localisation" -> _sortFieldMapping = "Localisation"
            "ProductDynamicLocalisation" -> _sortFieldMapping = "ProductDynamicLocalisation"
            "IndexProducer" -> _sortFieldMapping = "IndexProducer"
        }

        try {
            val hasFavouriteFeature =
                Variant.getVariant() == ApplicationVariant.MobileTrader && FavouriteHelper.getCurrentMode() != FavouriteMode.DISABLED

            if (_sortDialog == null) {

                val columnsDataFactory = ColumnsDataFactory()
                val currentApp: ApplicationVariant = Variant.getVariant()
                val isStocktakingBest = ((currentApp == ApplicationVariant.MobileStocktakingBest) || (currentApp == ApplicationVariant.MobileStocktakingSoftlab))

                columnsDataFactory.setHideStocktakingBestExcessFilters(isStocktakingBest)
                columnsDataFactory.createColumnsData(RepositoryType.Product)

                val sortColumns: ArrayList<IColumnInfo> = columnsDataFactory.columnsData?.columnColumnInfoList?.toCollection(ArrayList<IColumnInfo>())
                    ?: arrayListOf()

                // The dialog offers the favourites-first option only for MobileTrader with
                // favourites enabled.
                _sortDialog = SortDialog(this, sortColumns, hasFavouriteFeature)
                _sortDialog!!.setOnClickListener(_sortDialogClose)
            }

            // Read again on every opening, so the dialog shows the latest saved choice. pref must
            // already be set.
            _favouritesFirst = pref!!.getValue("FavouriteSortFirst", true)

            // Open sort dialog
            _sortDialog!!.show(SortParameters(_sortFieldMapping, _sortDirection, _favouritesFirst))
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }

    }


    protected fun search(pattern: String) {
        // The pattern is matched against names, indices, warehouse, producer index and both
        // localisations, and a row passes if any of them matches.
        var specification: Specification<Product>? = ProductNameSpecification(pattern)
            .or(ProductName2Specification(pattern))
            .or(ProductTradeIndexSpecification(pattern))
            .or(ProductCatalogIndexSpecification(pattern))
            .or(ProductWarehouseSpecification(pattern))
            .or(ProductProducerIndexSpecification(pattern))
            .or(ProductLocalisationSpecification(pattern))
            .or(ProductDynamicLocalisationSpecification(pattern))

        // Barcodes join the search only when the SearchFilterBarcode preference is on.
        if (pref!!.getValue("SearchFilterBarcode", false))
            specification = specification!!.or(ProductBarcodeSearchSpecification(pattern))


        // With filters active, the result is filter AND text. For example, a warehouse A filter
        // and the pattern "AB" keep only rows in warehouse A that also match "AB". With no filter,
        // the text Specification is used on its own.
        adapter?.specTemporary?.let { specTemporary ->
                specification =
                    BoolOperations.addSpecification(
                        specTemporary, specification!!,
                        BoolOperations.BoolOperation.AND
                    )
            }
        adapter?.setSpecification(specification)

        setItemsCountText()
        // Uses progress style 0, unlike the filter path, which uses 1.
        sortData(0)
    }

    protected fun search() {
        val pattern: String = searchView?.text ?: ""

        // An empty pattern only re-sorts and leaves the adapter's current Specification in place.
        if (pattern.isNotEmpty()) {
            search(pattern)
        } else {
            sortData(1)
        }
    }

    /**
     * Closes the filter drawer and hides the finder panel, creates the search view on first use,
     * and then toggles its visibility. The result is true whichever way it toggles.
     */
    override fun onSearchRequested(): Boolean {
        try {
            slidingDrawerFilter!!.setOpen(false, true)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        barcodeFinderPanel.hide()

        if (searchView == null) {
            createQuickSearchView()
        }
        if (searchView!!.isShown == false) {
            showSearchView(true)
        } else {
            showSearchView(false)
        }
        return true
    }

    private fun createQuickSearchView() {
        searchView = QuickSearchView(this)
        searchView!!.setOnSearchListener(object : OnSearchListener {
            override fun onSearch(pattern: String) {
                search(pattern)
            }
        })
        // The cancel button hides the panel but does not clear the search text.
        searchView!!.setCancelButtonOnClickListener { v -> showSearchView(false) }
        slidingDrawerSearch!!.setSearchPanelView(searchView as LinearLayout)
    }

    /**
     * Event after click 'Barcode Scanner' on Top Menu
     *
     * @return Always true.
     */
    fun onBarcodeScannerRequested(): Boolean {
        // Hides the finder panel, then starts the camera scan. Any error is passed to the handler,
        // and the method still returns true.
        barcodeFinderPanel.hide()

        try {
            handleBarcodeScannerClicked()
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }

        return true
    }

    /**
     * @param show whether the search panel should be visible
     */
    protected fun showSearchView(show: Boolean) {
        try {
            // Sets hideLayout's height to the search drawer's handler height plus 15, whether the
            // panel is being shown or hidden.
            slidingDrawerSearch!!.setSearchPanelVisibility(if (show) View.VISIBLE else View.GONE)

            if (hideLayout == null) {
                hideLayout = findViewById<LinearLayout>(R.id.emptyLayout)
            }
            // Expand the layout to the handler height.
            hideLayout!!.layoutParams = TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, slidingDrawerSearch!!.handlerHeight + 15)
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }

    }

    private fun clearSearch() {
        searchView?.clear()
    }

    /**
     * Metoda otwiera panel filtrów listy produktów
     */
    private fun onFilterRequested() {
        // Opens the filter drawer. When the search view is visible with empty text, it is cleared
        // as well, and text the user has typed is kept.
        barcodeFinderPanel.hide()

        try {
            if (slidingDrawerFilter != null) {
                slidingDrawerFilter!!.setOpen(true, true)
                if (searchView != null && searchView!!.isShown && searchView!!.text.length == 0)
                    clearSearch()
            }
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }

    }

    private val barcodeFinderMarkItemListener: BarcodeFinderMarkItemListener =
        object : BarcodeFinderMarkItemListener {
            override fun userSelectOption(
                selectedItemId: Int, increase: Boolean,
                label: String
            ): Boolean {
                // Selecting an option does the same as marking the item.
                return this.onMark(selectedItemId, increase, label)
            }

            override fun tryHandleWieghtCode(label: String): Boolean {
                // Always reports the weight code as handled, so no further processing of it
                // happens here.
                return true
            }

            override fun onMark(
                selectedItemId: Int,
                increase: Boolean,
                label: String
            ): Boolean {
                // Finds the product's position in the adapter. The marking and scrolling are
                // posted to the list, so they run later on the UI thread. When the product is not
                // found, the position is -1 and nothing changes.
                val position = adapter?.getPosition(selectedItemId) ?: -1
                if (position > -1 && listView != null) {
                    listView!!.post {
                        adapter?.markedPosition = position
                        listView?.setSelection(position)
                    }
                }
                return true
            }

            // Cycles the mark through every row that holds the product. For example, with
            // positions [3,7,12] and the mark on 7, increasing moves it to 12; from 12 nothing is
            // greater, so the last value set is list[0], 3, which wraps around. Decreasing from 3
            // ends on 12 in the same way. A single position changes nothing.
            override fun handleSelectedItemChanged(
                selectedItemId: Int,
                increase: Boolean
            ): Boolean {
                val list = adapter?.getProductPositions(selectedItemId);
                if (list != null) {

                    // Without an adapter, 0 is used as the current mark.
                    val markedPosition = adapter?.markedPosition ?: 0

                    if (list.size > 1) {
                        if (increase) {
                            for (i in list.indices) {
                                if (list[i] > markedPosition) {
                                    adapter?.markedPosition = list[i].toInt();
                                    listView?.setSelection(list[i]);
                                    break;
                                } else {
                                    adapter?.markedPosition = list[0].toInt();
                                    listView?.setSelection(list[0]);
                                }
                            }
                        } else {
                            for (i in list.size - 1 downTo 0) {
                                if (list[i] < markedPosition) {
                                    adapter?.markedPosition = list[i].toInt();
                                    listView?.setSelection(list[i]);
                                    break;
                                } else {
                                    adapter?.markedPosition = list[list.size - 1].toInt()
                                    listView?.setSelection(list[list.size - 1])
                                }
                            }
                        }
                    }
                }
                return true
            }
        }



    private val _barcodeScannerClosed: OnActivityResult = object : OnActivityResult {
        @Throws(Exception::class)
        override fun closed(requestCode: Int, resultCode: Int, data: Intent?) {
            // When the panel reports that another scan is wanted, the camera scanner opens again.
            // A null result leaves it closed.
            if (data != null && barcodeFinderPanel.handleBarcodeScannerClosed(resultCode, data)) {
                handleBarcodeScannerClicked()
            }
        }
    }

    /**
     * Interface definition for a callback to be invoked when been click button Done on
     * one of Dialog
     */
    private val _sortDialogClose = object : OnClickListener {
        // Reads the direction, mapping and favourites choice from the dialog. It saves the
        // direction, the FavouriteSortFirst preference and the mapping, sets sortFieldId, closes
        // the dialog, and then re-runs search so the list is refiltered and re-sorted.
        override fun onClick(view: View): Boolean {
            try {
                _sortDirection = _sortDialog!!.getDirection()
                sortAsc = (_sortDialog!!.getDirection() == SortDirection.Ascending)
                _sortFieldMapping = _sortDialog!!.getSortMapping()
                // Zapisanie wybranego trybu sortowania
                pManager.setSortDocumentListVector(
                    "ProductListActivity",
                    _sortDirection.value
                )

                _favouritesFirst = _sortDialog!!.isFavouritesFirst()
                pref!!.setValue("FavouriteSortFirst", _favouritesFirst);
                pref!!.Save()

                // Both hints are shown only when the index panel preference is on and the chosen
                // sort is not by name.
                if (pref!!.getValue("UseIndexPanelOnDocumentPositions", false) && _sortFieldMapping != "Name") {
                    Toast.makeText(applicationContext, FirstSideBarInfo, Toast.LENGTH_LONG).show()
                    Toast.makeText(applicationContext, SecondSideBarInfo, Toast.LENGTH_SHORT).show()
                }

                when (_sortFieldMapping) {
                    "Name" -> {
                        sortFieldId = ProductSortFields.SORT_PRODUCT_NAME
                        pManager.setSelectedSortMapping("ProductListActivity", "Name")
                    }

                    "CatalogIndex" -> {
                        sortFieldId = ProductSortFields.SORT_PRODUCT_CATALOG_INDEX
                        pManager.setSelectedSortMapping("ProductListActivity", "CatalogIndex")
                    }

                    "TradeIndex" -> {
                        sortFieldId = ProductSortFields.SORT_PRODUCT_TRADE_INDEX
                        pManager.setSelectedSortMapping("ProductListActivity", "TradeIndex")
                    }

                    "WarehouseName" -> {
                        sortFieldId = ProductSortFields.SORT_PRODUCT_WAREHOUSE
                        pManager.setSelectedSortMapping("ProductListActivity", "WarehouseName")
                    }

                    "Localisation" -> {
                        sortFieldId = ProductSortFields.SORT_PRODUCT_LOCATION
                        pManager.setSelectedSortMapping("ProductListActivity", "Localisation")
                    }

                    "ProductDynamicLocalisation" -> {
                        sortFieldId = ProductSortFields.SORT_PRODUCT_DYNAMIC_LOCATION
                        pManager.setSelectedSortMapping(
                            "ProductListActivity",
                            "ProductDynamicLocalisation"
                        )
                    }

                    "IndexProducer" -> {
                        sortFieldId = ProductSortFields.SORT_PRODUCT_PRODUCER_INDEX;
                        pManager.setSelectedSortMapping("ProductListActivity", "IndexProducer")
                    }

                    else -> sortFieldId = ProductSortFields.SORT_UNDEFINE
                }

                _sortDialog!!.cancel()
                // With text in the search view this re-runs the search, which also sorts.
                // Otherwise it only calls sortData(1).
                search()

            } catch (e: Exception) {
                ExceptionHandler.handleException(e)
            }

            return true
        }
    }


    private val barcodeFinderGetItemsListener: BarcodeFinderGetItemsListener =
        object : BarcodeFinderGetItemsListener {
            override fun getItems(barcode: String, itemsIdsList: MutableList<Int>) {
                // The panel passes an empty list, and the adapter appends the ids of the products
                // that match the barcode.
                adapter?.findProductsByBarcode(barcode, itemsIdsList)
            }
        }
    private val barcodeFinderOpenListener: BarcodeFinderOpenListener =
        object : BarcodeFinderOpenListener {
            override fun onOpen() {
                // Adds the panel's height to the list's bottom padding, so the panel does not
                // cover the last rows.
                showBarcodeFinderPanel(true)
            }
        }
    private val barcodeFinderCloseListener: BarcodeFinderCloseListener =
        object : BarcodeFinderCloseListener {
            override fun onClose() {
                showBarcodeFinderPanel(false)
                // Clearing the mark to -1 and refreshing removes the highlight from the last found
                // row.
                adapter?.markedPosition = -1
                adapter?.notifyDataSetChanged()
            }
        }

    /**
     * Metoda wywoływana jest tylko wtedy, gdy wybrano dodanie produktu.
     */
    private fun onAddProduct() {

        val app = application as WaproMobileApplication
        // Its result arrives in the AddProductRequestCode branch of onActivityResult.
        app.startActivityForResult(
            this@ProductListActivity,
            WindowType.AddProductActivity,
            AddProductRequestCode
        )
    }

    protected fun handleBarcodeScannerClicked() {
        // Clears the search and registers _barcodeScannerClosed to receive the scanner's result.
        // Without camera permission it only requests that permission, under the base class's
        // REQUEST_CAMERA code.
        clearSearch()
        setOnActivityResult(_barcodeScannerClosed)

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA)
        }
        else
            (applicationContext as IApplication).showBarcodeScanner(this)

    }

    /**
     * Otwiera kartę wybranego produktu.
     */
    private fun showProductCard(product: Product) {
        val app = application as WaproMobileApplication
        val productData = EntityData()
        val entity = Entity(EntityType.ProductWarehouse.value)
        // The product card reads its ids from container data stored under its own window. The edit
        // branch of onActivityResult later reads the product list window's container data.
        productData.setValue(entity, "ProductUniqueId", product.uniqueIdKt)
        productData.setValue(entity, "ProductId", product.productIdKt)
        app.addContainerData(WindowType.ProductCard.value, productData)
        app.startActivityForResult(this, WindowType.ProductCard, ProductListActivity.EditProductRequestCode)
    }

    private fun showBarcodeFinderPanel(show: Boolean) {
        // Always starts from the padding captured in initialize, so showing and hiding the panel
        // repeatedly does not keep adding space.
        listView?.setPadding(listViewLeftPadding, listViewTopPadding, listViewRightPadding, listViewBottomPadding + if (show) BARCODE_FINDER_PANEL_HEIGHT else 0)
    }

    private val activityStateChanged: OnActivityStateChanged = object : OnActivityStateChanged {
        override fun onStop() {
        }

        override fun onStart() {
        }

        // Resume and pause are forwarded to the base class's task hooks, and stop and start need
        // no handling here.
        override fun onResume() {
            onResumeTasks()
        }

        override fun onPause() {
            onPauseTasks()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        // barcode scanner result
        if (requestCode == 100001) {
            if (resultCode == RESULT_OK) {
                // A missing Barcode extra becomes "0", which is still searched. Only an empty
                // string is skipped.
                val sCode: String = data?.getStringExtra("Barcode") ?: "0"
                if (sCode != "")
                    try {
                        barcodeFinderPanel.handleBarcodeScanned(sCode, null, true)
                    } catch (e: Exception) {
                        throw RuntimeException(e)
                    }
            }

        } else

            if (requestCode == AddProductRequestCode && resultCode == RESULT_OK) {
            val app = application as WaproMobileApplication
            val containerData = app.getContainerData(WindowType.ProductsList.value) as EntityData?
            if (containerData != null || data != null) {

                try {
                    // Without the extra ("Dodaj produkt") uniqueId is the one the product editor ("Dodaj") put in the
                    // container, else 0. The rows loaded for it are appended to productList.
                    val containerUniqueId: Int = containerData?.getValue(Entity(EntityType.ProductWarehouse.value), "ProductUniqueId") as Int? ?: 0
                    // The ProductUniqueId extra in the result takes priority over the container
                    // value.
                    val uniqueId: Int = data?.getIntExtra("ProductUniqueId", containerUniqueId) ?: containerUniqueId
                    val productRepository =
                        ProductRepository(uniqueId)
                    val newProductsData = productRepository.getData()
                    // The newly loaded rows are appended, so they start at the end of the list
                    // until sortData reorders them. The adapter then receives the list again, and
                    // the location tree is rebuilt from every row's path.
                    productList.addAll(newProductsData)

                    adapter?.updateProductList(productList)
                    locationTreeFilterControl?.rebuild(
                        LocationTreeFilterControl.buildPrefixMap(
                            productList.mapNotNull { it.locationTreePathKt }
                        )
                    )
                    setItemsCountText()
                    showEmptyViewIfNoItem()
                    if (adapter!!.count > 0)
                        sortData(1)
                } catch (ex: Exception) {
                    Logger.logMessage(
                        Logger.LogType.Error,
                        "ProductListActivity/onActivityResult/EntityData... " + ex.message
                    )
                    ExceptionHandler.handleException(ex)
                }
            }
            adapter?.notifyDataSetChanged()
        } else if (requestCode == ProductListActivity.EditProductRequestCode) {
            val app = application as WaproMobileApplication
            val productData =
                app.getContainerData(WindowType.ProductsList.value) as EntityData?
            if (productData != null) {
                try {
                    val dataId = Entity(EntityType.ProductWarehouse.value)
                    val uniqueId = productData.getValue(dataId, "ProductUniqueId") as Int?
                    val isDelete = productData.getValue(dataId, "IsDelete") as Boolean?
                    val productList = productList

                    // For a deletion, the first product whose uniqueIdKt matches is removed. For
                    // example, deleting id 5 from ids [3,5,5] leaves [3,5].
                    if (((isDelete != null) && isDelete) && (productList != null) && (uniqueId != null)) {
                        var count = 0
                        for (pr in productList) {
                            if (pr.uniqueIdKt == uniqueId) {
                                this.productList.removeAt(count)
                                break
                            }
                            count++
                        }
                        setItemsCountText()
                        showEmptyViewIfNoItem()
                    } else {
                        val productRepository =
                            ProductRepository(uniqueId)
                        val newProductsData = productRepository.getData()
                        // Otherwise the product is reloaded, and only the first returned row
                        // replaces the first matching row. No change happens when the reload
                        // returns nothing or the id is null.
                        if ((this.productList != null) && (uniqueId != null) && (newProductsData.isNotEmpty())) {

                            var count = 0
                            for (pr in this.productList) {
                                if (pr.uniqueIdKt == uniqueId) {
                                    this.productList[count] = newProductsData[0]
                                    break
                                }
                                count++
                            }
                        }
                    }

                    // The adapter gets the changed list and the location tree is rebuilt, but no
                    // sortData call follows, so a renamed product keeps its place until the next
                    // sort.
                    adapter?.let { adapter ->
                        this@ProductListActivity.productList?.let { productList ->
                            adapter.updateProductList(productList)
                            locationTreeFilterControl?.rebuild(
                                LocationTreeFilterControl.buildPrefixMap(
                                    productList.mapNotNull { it.locationTreePathKt }
                                )
                            )
                        }
                    }
                } catch (ex: LibraryException) {
                    ExceptionHandler.handleException(ex)
                } catch (ex: Exception) {
                    Logger.logMessage(
                        Logger.LogType.Error,
                        "ProductListActivity/onActivityResult/EntityData... " + ex.message
                    )
                    ExceptionHandler.handleException(ex)
                }
            }
            adapter?.notifyDataSetChanged()
        }



        // The base class receives every result after the local handling, including the requests
        // this method does not recognise.
        super.onActivityResult(requestCode, resultCode, data)
    }

    private var barCode: String? = null
    private var _barcodeScannerConf: BarcodeScannerConfiguration? = null

    /**
     * Key events pass through the reader handling only when UseExtendedReader is above 0 and the
     * key is not DEL, BACK or MENU. Mode 2 counts repeated non-up events and classifies some
     * source, key code and flag combinations into ZebraReading 1 or 2. Keys that match the reader
     * conditions are collected by ReadDigitFromBarCode.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {

        var isControl = false;
        if (UseExtendedReader > 0 && (event.keyCode != KeyEvent.KEYCODE_DEL && event.keyCode != KeyEvent.KEYCODE_BACK && event.keyCode != KeyEvent.KEYCODE_MENU)) {
            ZebraReading = 0
            if (UseExtendedReader == 2) {
                if (event.action == KeyEvent.ACTION_UP)
                    // Any up event resets the counter, and every other action increments it.
                    CountGetActionAction_DOWN = 0
                else
                    CountGetActionAction_DOWN++

                if (event.source == 1281 && event.keyCode == 103 && (event.flags == 40 || event.flags == 168))
                {
                    ZebraReading = 1
                }

                else {
                    if (event.source == 0 && event.keyCode == 66 && event.flags == 6) {
                        ZebraReading = 2
                    }
                }

                // With part of a code already collected and at least two non-up events in a row,
                // isControl passes the next event to ReadDigitFromBarCode even when it is not an
                // up event.
                if ((barCode != null && barCode!!.length > 0 && CountGetActionAction_DOWN >= 2))
                {
                    isControl = true
                    CountGetActionAction_DOWN = 0
                }
            }

            // Because && binds tighter than ||, this reads (flags in {8,0,40} and source 257) or
            // ZebraReading above 0 or isControl.
            if (((event.flags == 8 || event.flags == 0 || event.flags == 40)) && event.source == 257 || ZebraReading > 0 || isControl) {
                try {
                    if (event.action == KeyEvent.ACTION_UP || isControl)
                        ReadDigitFromBarCode(event, isControl)
                } catch (e: Exception) {
                    Toast.makeText(applicationContext, e.message, Toast.LENGTH_SHORT).show()
                }

                // In ZebraReading state 2, ENTER returns false without calling super, so views do
                // not receive it.
                if (ZebraReading == 2 && event.keyCode == KeyEvent.KEYCODE_ENTER) {
                    ZebraReading = 0
                    return false
                }
                ZebraReading = 0
                return super.dispatchKeyEvent(event)
            }
        }

        // DEL always reaches the views, so editing text keeps working.
        if (event.keyCode == KeyEvent.KEYCODE_DEL)
            return super.dispatchKeyEvent(event)
        if (event.action == KeyEvent.ACTION_UP) {
            if (event.keyCode == KeyEvent.KEYCODE_BACK)
                super.onBackPressed()
        }
        // Every other key is consumed without being dispatched to views, and BACK triggers
        // onBackPressed only on key up.
        return true
    }

    private lateinit var pManager: SharedPreferencesManager
    private var _chooseProductMode: Boolean = false
    /**
     * Counts consecutive non-up key events for the mode-2 repeat check, and any up event resets
     * it.
     */
    private var CountGetActionAction_DOWN: Int = 0
    /**
     * Collects the key events of a hardware barcode reader and handles the complete code.
     *
     * @param event
     * @param handleBarCodeByRepeat
     */
    @Throws(Exception::class)
    private fun ReadDigitFromBarCode(event: KeyEvent, handleBarCodeByRepeat: Boolean) {
        // The buffer is null between codes and starts as empty text on the first event of a new
        // code.
        if (barCode == null)
            barCode = ""

        // Classifies the event by its flags, and for flags 40 also by key code 103. Events with
        // flags 6, with flags 40 plus key code 103, or with flags 8 reset the buffer on a key that
        // is neither a digit nor a terminator.
        val utf8 =
            ((event.flags == 6) || ((event.flags == 40) && (event.keyCode == 103)))
        val utf16 = (event.flags == 8)
        val utf32 = (event.flags == 0)

        when (event.keyCode) {
            // A digit key appends the character that its unicodeChar gives.
            KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_8, KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_6 ->  // if is DIGIT event then add to barCode
                barCode += event.unicodeChar.toChar()

            // PERIOD, ENTER and BUTTON_R1 end the code. For events with flags 0, "!0" is removed
            // first and then "!", so "12!034!" becomes "1234".
            KeyEvent.KEYCODE_PERIOD, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_BUTTON_R1 -> {  // end read
                if (utf32)
                    barCode = barCode!!.replace("!0", "").replace("!", "")

                showBarcodeFinderPanel(true)
                // The panel is shown and searched even when the buffer is empty. The toast and the
                // tone are given only for a non-empty code.
                val result: Boolean = barcodeFinderPanel.handleBarcodeScanned(false, barCode, null)
                if (barCode != null && barCode!!.isNotEmpty()) {
                    toast?.cancel()
                    toast = Toast.makeText(
                        applicationContext,
                        (if (result)
                            resources.getString(R.string.FOUND)
                        else
                            resources.getString(R.string.NOTFOUND)) + "\n" + barCode,
                        Toast.LENGTH_SHORT
                    )

                    toast!!.show()

                    // The tone type depends on whether the panel found the code, and it plays for
                    // 200 ms.
                    val tone: Int = if (result) 41 else 93
                    toneGenerator?.startTone(tone, 200)
                }

                barCode = null
            }

            else ->  // else anything barCode = null
                if (utf8 || utf16 || handleBarCodeByRepeat)
                    // Events with flags 0 keep the buffer on other keys, unless this call came
                    // from the repeat check.
                    barCode = null
        }
    }

    /**
     * Holds the last result toast so a new scan can cancel it, which stops toasts from queueing up
     * during rapid scans.
     */
    private var toast: Toast? = null


    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The DATA_SUNMI extra is read first, and DATA_BULBAKI is tried when that extra is
            // missing or empty.
            var barcode:String? = intent.getStringExtra(DATA_SUNMI)
            if (barcode == null || barcode.length == 0)
                barcode = intent.getStringExtra(DATA_BULBAKI)
            showBarcodeFinderPanel(true)
            // An error from the panel counts as not found, so a NOTFOUND toast still appears for a
            // non-empty code.
            val result: Boolean = try {
                barcodeFinderPanel.handleBarcodeScanned(false, barcode, null)
            } catch (e: Exception) {
                e.printStackTrace()
                false
            }
            if (barcode != null && barcode.isNotEmpty()) {
                toast?.cancel()
                toast = Toast.makeText(
                    applicationContext,
                    (if (result)
                        resources.getString(R.string.FOUND)
                    else
                        resources.getString(R.string.NOTFOUND)) + "\n" + barcode,
                    Toast.LENGTH_SHORT
                )
                toast!!.show()
                val tone: Int =
                    if (result) 41 else 93
                toneGenerator?.startTone(tone, 200)
            }
        }
    }


    override fun onPause() {
        // Releases the shared reader when the activity pauses, and onResume claims it again.
        barcodeReader?.release()
        super.onPause()
    }

    override fun onResume() {
        // Ensures pref is loaded, registers the broadcast reader when configured, pads the drawers
        // for the index panel, takes back the shared reader and claims it, refreshes favourites,
        // and may open the options menu after a short delay.
        super.onResume()

        if (pref == null) {
            val app = getApplication() as WaproMobileApplication
            pref = app.getAppConfigurationPrefs()
        }

        if (pref!!.getValue("ReaderUsesBroadcastReceiverAPI", false)) {
            // A missing action or extra falls back to an empty string before registration.
            val barcodeBroadcastAction: String =
                pref!!.getValue("ReaderBroadcastAction", "") ?: ""
            val barcodeBroadcastExtra: String? =
                pref!!.getValue("ReaderBroadcastExtras", "")
            this.registerBarcodeBroadcastReceiver(
                barcodeBroadcastAction,
                barcodeBroadcastExtra ?: ""
            )
        }

        if (pref!!.getValue("UseIndexPanelOnDocumentPositions", false)) {
            // The drawers get the same right padding as the list, so they leave the index panel's
            // strip free.
            slidingDrawerFilter?.setPadding(0, 0, IndexPanel.IndexPanelWidth, 0)
            slidingDrawerSearch?.setPadding(0, 0, IndexPanel.IndexPanelWidth, 0)
        }
        // Points the shared field back at this instance's own reader, since another instance may
        // have replaced it while this one was paused.
        ownBarcodeReader?.let { barcodeReader = it }
        if (barcodeReader != null)
        {
            try {
                barcodeReader!!.claim()
            } catch (e: ScannerUnavailableException) {
                e.printStackTrace()
            }
        }

        val currentVariant = Variant.getVariant()
        if (currentVariant == ApplicationVariant.MobileTrader && FavouriteHelper.getCurrentMode() != FavouriteMode.DISABLED) { // Mobile Trader feature
            // Refresh Favourite Ids collection
            if (adapter != null) {
                val activity = this
                // The favourite ids are read on a plain background thread, then applied to the
                // field and the adapter on the UI thread. The rows are redrawn but not re-sorted.
                Thread {
                    try {
                        val currentUserId = FavouriteHelper.getCurrentUserId()
                        val favProducts: Set<Int> =
                            FavouriteProductRepository().getFavouriteProductIds(currentUserId)

                        // update UI, set favourites
                        activity.runOnUiThread {
                            activity._favouriteIds = favProducts
                            activity.adapter?.setFavouriteIds(favProducts)
                            activity.adapter?.notifyDataSetChanged()
                        }
                    }
                    catch (e: Exception)
                    {
                        ExceptionHandler.handleException(e)
                    }
                }.start()

            }
        }

        val iActivity = this
        // The no-argument Handler uses the current thread's looper, which is the UI thread here.
        // After 100 ms the options menu opens when Open_ConsumerAndProduct_List_Options_Menu is
        // true.
        Handler().postDelayed({
            if (iActivity.pref == null) {
                val app = iActivity.getApplication() as WaproMobileApplication
                iActivity.pref = app.getAppConfigurationPrefs()
            }
            if (iActivity.pref != null)
                if (iActivity.pref!!.getValue("Open_ConsumerAndProduct_List_Options_Menu", false))
                    iActivity.openOptionsMenu()
        }, 100)
    }

    companion object {
        private const val ACTION_DATA_CODE_RECEIVED = "com.sunmi.scanner.ACTION_DATA_CODE_RECEIVED"
        private const val KEY_CHOOSE_PRODUCT_MODE = "chooseProductMode"
        private const val DATA_BULBAKI: String = "extra_decode_data"
        private const val DATA_SUNMI: String = "data"
        /**
         * The add and edit results are told apart by these codes in onActivityResult.
         */
        private const val AddProductRequestCode = 20
        private const val EditProductRequestCode = 21
        /**
         * Both hints are translated once, when the companion is first initialised, and the sort
         * dialog's close handler shows them as toasts.
         */
        private val FirstSideBarInfo: String = Dictionary.getInstance().translate(
            "3bcb3ea6-c124-4a06-a2f2-93cdcae8090c", "Boczny pasek nawigacji uwzględnia kryterium sortowania.",
            ContextType.UserMessage
        )
        private val SecondSideBarInfo: String = Dictionary.getInstance().translate(
            "a1a36a7a-d685-4a64-b976-27ec0c6a5de1", "Zalecamy sortowanie po nazwie",
            ContextType.UserMessage
        )
        /**
         * Shared by all instances and exposed to Java as a plain field. activeHoneywellReader and
         * onResume write to it, and onDestroy clears it only when it still holds that instance's
         * own reader.
         */
        @JvmField
        var barcodeReader: BarcodeReader? = null
        /**
         * Scaled once, when the companion is first initialised. showBarcodeFinderPanel adds this
         * height to the list's bottom padding.
         */
        private val BARCODE_FINDER_PANEL_HEIGHT = DisplayMeasure.getInstance().scalePixelLength(44)
    }
    private val barcodeBroadcastReceiver = BarcodeBroadcastReceiver(object : OnBarcodeScannedListener {
        override fun onBarcodeScanned(barcode: String) {
            // Barcodes from the configurable broadcast go to the same finder panel path as the
            // other readers, without a toast or tone.
            searchByBarcode(barcode)
        }
    })
    private fun searchByBarcode(barcode: String) {
        // The panel is shown before the search so the result is visible, and errors are only
        // printed.
        showBarcodeFinderPanel(true)
        try {
            barcodeFinderPanel.handleBarcodeScanned(false, barcode, null)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    /**
     * Set by dispatchKeyEvent to 1 or 2 for the key patterns of mode 2, and reset to 0 after each
     * event that is handled.
     */
    private var ZebraReading: Int = 0

    private val slidingDrawerListener = object : SlidingDrawer.OnSlidingDrawerListener {
        @Throws(LibraryException::class)
        override fun onSlidingDrawerClosed(slidingDrawer: SlidingDrawer) {
            // Closing either drawer applies the pending filters and then re-runs a non-empty
            // visible search, so the text Specification is combined with the new filter.
            applyFilters()
            if (searchView != null && searchView!!.isShown && searchView!!.text.isNotEmpty())
                searchView!!.searchAgain()
        }

        override fun onSlidingDrawerOpened(slidingDrawer: SlidingDrawer) {
            // Opening a drawer hides the finder panel so the two do not overlap.
            barcodeFinderPanel.hide();
        }

        override fun onSlidingDrawerBeforeOpen(slidingDrawer: SlidingDrawer) {
            if (filterView != null) {
                // Gives the filter view a chance to prepare its content before the drawer opens.
                filterView!!.onOpenView()
            }
        }
    }

    /**
     * Name and Ascending apply until onSortRequested loads the values saved under
     * "ProductListActivity", and the sort dialog replaces all three fields when it closes.
     */
    var _sortFieldMapping: String = "Name"
    var _sortDirection = SortDirection.Ascending
    var _sortDialog: SortDialog? = null
}
