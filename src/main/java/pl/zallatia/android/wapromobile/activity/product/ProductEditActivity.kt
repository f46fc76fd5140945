/*
 * Runs a step-by-step wizard that creates or edits one ProductWarehouse record and its product,
 * then saves it. onCreate takes the product id from the application's container data or from saved
 * state. It loads or creates the record and adds steps whose number depends on the application
 * variant, binding each control by property name. Pressing Next on the remarks step opens the
 * ProductCard activity as a summary, and its result leads through validateProduct to saveProduct.
 * Unit, price and individual-price editors are started with request codes, exchange entities
 * through container data and report back in onActivityResult, where _isNewItem decides whether a
 * returned item is appended.
 */
package pl.zallatia.android.wapromobile.activity.product

import ZallaTia.Common.ControlLayoutInfo
import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Entity.OnValueChange
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Controls.ComboBox.ComboBox
import ZallaTia.Controls.Dialog.OnClickListener
import ZallaTia.Controls.DisplayMeasure
import ZallaTia.Controls.KeyboardType
import ZallaTia.Controls.Label
import ZallaTia.Controls.List.ListView
import ZallaTia.Controls.Panel
import ZallaTia.Controls.VerticalSpacer
import ZallaTia.Controls.Wizard.OnEndClicked
import ZallaTia.Controls.Wizard.OnSaveClicked
import ZallaTia.Controls.Wizard.OnSwitchClicked
import ZallaTia.Controls.Wizard.Step
import ZallaTia.Controls.Wizard.StepType
import ZallaTia.Controls.Wizard.Wizard
import ZallaTia.Replication.DBExecutor

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.Toast

import androidx.core.content.ContextCompat

import java.math.BigDecimal

import pl.zallatia.android.opt.presentation.control.DocumentDetailListComponent
import pl.zallatia.android.wapromobile.ApplicationVariant
import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.Variant
import pl.zallatia.android.wapromobile.WaproDictionary
import pl.zallatia.android.wapromobile.WaproMobileApplication
import pl.zallatia.android.wapromobile.activity.BaseEditActivity
import pl.zallatia.android.wapromobile.activity.FakeStepType
import pl.zallatia.android.wapromobile.activity.WindowType
import pl.zallatia.android.wapromobile.activity.product.individualprice.IndividualPriceListAdapter
import pl.zallatia.android.wapromobile.activity.product.productprice.ProductPriceListAdapter
import pl.zallatia.android.wapromobile.activity.product.productunit.ProductUnitListAdapter
import pl.zallatia.android.wapromobile.control.WizardHelper
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.dictionary.IndividualPrice
import pl.zallatia.android.wapromobile.entity.dictionary.ProductPrice
import pl.zallatia.android.wapromobile.entity.product.ProductUnit
import pl.zallatia.android.wapromobile.entity.product.ProductWarehouse
import pl.zallatia.android.wapromobile.entity.sku.PriceSourceType
import pl.zallatia.android.wapromobile.entity.unit.Unit
import pl.zallatia.android.wapromobile.repository.RepositoryType
import pl.zallatia.android.wapromobile.repository.product.UnitRepository
import pl.zallatia.android.wapromobile.utils.BinaryService

/**
 * All state revolves around _productWarehouse, which onCreate assigns before any step is built;
 * every create*Step method and every listener reads it, so none of them may run earlier.
 */
class ProductEditActivity : BaseEditActivity() {

    /**
     * Key under which the record and its extra values are stored in each EntityData this activity
     * builds for the summary card and for the products list; the same key reads ProductUniqueId in
     * onCreate.
     */
    private val _productWarehouseEntity: Entity = Entity(EntityType.ProductWarehouse.value)
    /**
     * Assigned once in onCreate, either a record found by id or a freshly prepared one; being
     * lateinit, any access before that throws UninitializedPropertyAccessException.
     */
    private lateinit var _productWarehouse: ProductWarehouse
    
    /**
     * List views and their adapters exist only once the matching list step has been built; until
     * then they stay null, which is why the refresh helpers check the adapters for null.
     */
    private var _indyvidualCustPriceList: ListView? = null
    private var _individualCustPriceAdapter: IndividualPriceListAdapter? = null
    private var _priceList: ListView? = null
    private var _productPriceAdapter: ProductPriceListAdapter? = null
    /**
     * Set to this at the start of onCreate; the click listeners pass it to startActivityForResult
     * and the duplicate-item toast uses it.
     */
    private lateinit var _context: Context
    /**
     * Assigned in createUnitStep and bound to the record's UnitId, SaleUnitId and PurchaseUnitId;
     * refreshUnityCombos dereferences all three with !!.
     */
    private var _unitCombo: ComboBox? = null
    private var _salesUnitCombo: ComboBox? = null
    private var _purchaseUnitCombo: ComboBox? = null
    /**
     * Filled by createUnitStep2 together with _productUnitAdapter; the unit row click listener
     * reads rows from that adapter.
     */
    private var _unitList: ListView? = null
    private var _productUnitAdapter: ProductUnitListAdapter? = null
    /**
     * Always assigned by createBaseStep, in Softlab as a hidden combo; refreshProductCategoryCombo
     * reloads it.
     */
    private var _productCategoryCombo: ComboBox? = null
    private var _wizard: Wizard? = null
    /**
     * Zero-based index of the step whose Next opens the summary. The long layout adds base, units,
     * two price steps, individual prices, remarks and end, so remarks sits at index 5; the short
     * layout adds only base, remarks and end, and onCreate sets 1.
     */
    private var _stepNumberWhenShowSummary = 5
    /**
     * Step references are kept so later code can reach them: showFakeStepSummary validates
     * _stepRemarks, and onCreate marks _stepEnd as StepType.End.
     */
    private var _stepBaseInformation: Step? = null
    private var _stepUnit1: Step? = null
    private var _stepPrice: Step? = null
    private var _stepPrice2: Step? = null
    private var _stepRemarks: Step? = null
    private var _stepEnd: Step? = null
    private var _stepIndywidualCustomerPrice: Step? = null

    /**
     * Opens the category editor; its result arrives in onActivityResult with
     * ProductCategoryEditRequestCode, which reloads _productCategoryCombo so a new category can be
     * picked at once.
     */
    var _onClickButtonNewCategory = View.OnClickListener {
        val app = application as WaproMobileApplication
        app.startActivityForResult(_context, WindowType.ProductCategoryEditActivity, ProductCategoryEditRequestCode)
    }

    /**
     * Called from the Next handler on the remarks step in place of the normal advance, so the last
     * real step of the wizard is the external summary card.
     */
    private fun showFakeStepSummary() {
        val step = _stepRemarks
        // The remarks step is validated here because the wizard is kept from moving on by itself;
        // on failure the wizard flags the error and no summary is opened.
        if (!step!!.validate()) {
            _wizard!!.validationError()
            return
        }
        _wizard!!.setupSteps()
        val app = application as WaproMobileApplication
        // The card receives the live record object plus display values stored under the same
        // entity key as extra values.
        val entityData = EntityData()
        entityData.addEntityElement(_productWarehouseEntity, _productWarehouse)
        entityData.setValue(_productWarehouseEntity, "IsReview", false)
        entityData.setValue(_productWarehouseEntity, "Title", StepEndTitle)
        entityData.setValue(_productWarehouseEntity, "StepsCount", 7)
        entityData.setValue(_productWarehouseEntity, "CurrentStepIndex", 6)
        // The card reads these in both modes; unset, they fall through to the ProductWarehouse element and throw.
        entityData.setValue(_productWarehouseEntity, "LocationTabPage", 0)
        entityData.setValue(_productWarehouseEntity, "BarcodeTabPage", 0)
        entityData.setValue(_productWarehouseEntity, "BarcodesTabPage", 0)
        entityData.setValue(_productWarehouseEntity, "Position", -1)
        app.addContainerData(WindowType.ProductCard.value, entityData)
        // The card's answer comes back with FakeStepType.PRODUCT_SUMMARY as request code;
        // onActivityResult then either cancels the wizard or runs validateProduct.
        app.startActivityForResult(this, WindowType.ProductCard, FakeStepType.PRODUCT_SUMMARY.value)
    }

    /**
     * Builds the whole wizard once per creation: wizard shell, record lookup, variant-specific
     * defaults, steps, then the Next handler. Any exception in the lookup or step building is
     * handed to ExceptionHandler and the activity stays open with whatever steps were added up to
     * then.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setWindowTitle(WizardTitle)
        _context = this

        // The wizard must exist before the try block, because every addControl call below
        // dereferences _wizard with !!, and the save and end handlers are attached inside
        // initializeWizard.
        initializeWizard()

        try {
            val app = application as WaproMobileApplication

            var productUniqueId: Int? = null

            // Container data, when present, wins over saved state; the saved key is read only when
            // no caller placed data for this window.
            val data = app.getContainerData(WindowType.ProductEdit.value) as EntityData?
            if (data != null)
            {
                productUniqueId = data.getValue(_productWarehouseEntity, "ProductUniqueId") as Int?
            }
            else if (savedInstanceState != null && savedInstanceState.containsKey(KEY_PRODUCT_UNIQUE_ID))
            {
                productUniqueId = savedInstanceState.getInt(KEY_PRODUCT_UNIQUE_ID)
            }

            // A missing id and an id that finds nothing both lead to a new, prepared record, so
            // the wizard always has a record to bind its controls to.
            var productWarehouse = if (productUniqueId != null) ProductWarehouse.find(productUniqueId) else null
            if (productWarehouse == null)
            {
                productWarehouse = ProductWarehouse()
                productWarehouse.preperNew()
            }
            _productWarehouse = productWarehouse

            // With a null product no generate-index callback is attached, and later product-bound
            // fields have nothing to bind to.
            if (_productWarehouse.product != null)
            {
                // When the product fires this callback the user is asked whether to regenerate the
                // indexes; Yes runs generateIndexListener, which also replaces the cached
                // SampleFormatIndex.
                _productWarehouse.product!!.setGenerateIndex(object : OnValueChange { override fun changed() {
                    showMessageDialog(GenerateIndexTitle,
                            GenerateIndexMessage,
                            generateIndexListener,
                            WaproDictionary.YesButtonText,
                            null,
                            resources.getString(R.string.NIE),
                            null) } })
            }

            // Softlab replaces the product's localisation whenever a default exists, while
            // Storekeeper below fills it only when the default is non-empty and the product's own
            // value is null or empty. Example: product has A1 and default is B2, then Softlab
            // yields B2 and Storekeeper keeps A1.
            if (Variant.getVariant() == ApplicationVariant.MobileStocktakingSoftlab && DocumentDetailListComponent.DefaultLocalisation != null) {
                _productWarehouse.product?.localisation=(DocumentDetailListComponent.DefaultLocalisation)
            }

            if (Variant.getVariant() == ApplicationVariant.MobileStorekeeper) {
                if (!DocumentDetailListComponent.DefaultLocalisation.isNullOrEmpty()) {
                    if (_productWarehouse.product?.localisation.isNullOrEmpty()) {
                        _productWarehouse.product?.localisation =(DocumentDetailListComponent.DefaultLocalisation)
                    }
                }
            }

            // The base step is added first in every variant, so it is index 0, which the Softlab
            // catalog check in _switchToNextClicked relies on.
            _stepBaseInformation = createBaseStep()

            _wizard!!.addControl(_stepBaseInformation, ControlLayoutInfo(1, null))
            // Only Trader and Storekeeper get the unit and price steps. Other variants skip them,
            // so the three unit ids are filled from findDefaultUnit; if the repository holds no
            // units that throws, the catch below reports it, and the remaining steps are not
            // added.
            if (Variant.getVariant() != ApplicationVariant.MobileTrader && Variant.getVariant() != ApplicationVariant.MobileStorekeeper) {
                _stepNumberWhenShowSummary = 1
                val unit = findDefaultUnit()
                _productWarehouse.unitId = unit.unitId
                _productWarehouse.saleUnitId = unit.unitId
                _productWarehouse.purchaseUnitId = unit.unitId
            } else {
                _stepUnit1 = createUnitStep()
                _wizard!!.addControl(_stepUnit1, ControlLayoutInfo(2, null))
                _stepPrice = createPriceStep()
                _wizard!!.addControl(_stepPrice, ControlLayoutInfo(3, null))
                _stepPrice2 = createPriceStep2()
                _wizard!!.addControl(_stepPrice2, ControlLayoutInfo(4, null))
                _stepIndywidualCustomerPrice = createIndividualCustomerPrice()
                _wizard!!.addControl(_stepIndywidualCustomerPrice, ControlLayoutInfo(5, null))
            }
            // Remarks and end are added in every variant; by index they are 1 and 2 in the short
            // layout and 5 and 6 in the long one, matching _stepNumberWhenShowSummary.
            _stepRemarks = createRemarksStep()
            _wizard!!.addControl(_stepRemarks, ControlLayoutInfo(6, null))
            _stepEnd = createEndStep()
            _stepEnd!!.setStepType(StepType.End)
            _wizard!!.addControl(_stepEnd, ControlLayoutInfo(7, null))
            // Next is routed through _switchToNextClicked, which can veto moving on or open the
            // summary instead.
            _wizard!!.setOnSwitchToNextClicked(_switchToNextClicked)
            _wizard!!.afterInitialize()
            _wizard!!.requestFocus()
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }

    }

    // Prefers the "szt." unit, otherwise the first unit in the repository
    private fun findDefaultUnit(): Unit {
        // A null entity list counts as empty. resultUnit holds the first item as fallback while
        // the loop looks for an exact, case-sensitive name match: for names kg, szt., m it returns
        // the second, for kg, m it returns kg.
        val listUnits = UnitRepository(null).entityList ?: emptyList()
        if (listUnits.size > 0) {
            val resultUnit = listUnits[0] as Unit
            for (it in listUnits) {
                val item = it as Unit
                if ("szt." == item.name) {
                    return item
                }
            }
            return resultUnit
        } else {
            // With no units at all this throws, and onCreate's catch hands the exception to
            // ExceptionHandler.
            throw Exception("Brak zdefiniowanych domyślych jednostek w bazie danych")
        }
    }

    /**
     * Returning false keeps the wizard on its current step; returning true lets it advance
     * normally.
     */
    private val _switchToNextClicked = object : OnSwitchClicked {
        override fun clicked(): Boolean {
            var canSwitchToNext = true
            val currentStepIndex = _wizard!!.getCurrentStepIndex()
            // On the first step of the Softlab variant the catalog index is checked against the
            // mask before the wizard may move on.
            if (currentStepIndex == 0 && Variant.getVariant() == ApplicationVariant.MobileStocktakingSoftlab) {
                canSwitchToNext = validateCatalogIndexProduct()
            }
            // On the remarks step the summary card takes over, so the result there is always false
            // and the wizard itself never advances past remarks.
            if (currentStepIndex == _stepNumberWhenShowSummary) {
                showFakeStepSummary()
                canSwitchToNext = false
            }
            return canSwitchToNext
        }
    }

    /**
     * The wizard's save button goes through the same duplicate-name check as a confirmed summary.
     */
    private val _saveClicked = object : OnSaveClicked {
        override fun saveClicked() {
            validateProduct()
        }
    }

    /**
     * The end button closes the activity without saving, whatever the successful flag says.
     */
    private val _endClicked = object : OnEndClicked {
        override fun endClicked(successful: Boolean) {
            cancelWizard(false)
        }
    }

    /**
     * Builds a full-size vertical container holding only the wizard and makes it the content view;
     * -1 is MATCH_PARENT.
     */
    private fun initializeWizard() {
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        layout.layoutParams = ViewGroup.LayoutParams(-1, -1)

        _wizard = Wizard(this)
        _wizard!!.setMenuCancelIcon(ContextCompat.getDrawable(this, R.drawable.ico_cancel))
        _wizard!!.setOnSaveClicked(_saveClicked)
        _wizard!!.setOnEndClicked(_endClicked)

        layout.addView(_wizard)

        this.setContentView(layout)
    }

    /**
     * Clears the wizard and finishes without setting a result, so the caller receives
     * Activity.RESULT_CANCELED by default.
     */
    private fun cancelWizard(enableWindowChange: Boolean) {
        _wizard!!.clear()
        finish()
    }

    /**
     * Returns false only when the catalog index does not fit the mask, after showing a warning. If
     * the index already belongs to a product, a confirmation is shown instead and the result stays
     * true; Yes in that dialog runs UseExistProduct.
     */
    private fun validateCatalogIndexProduct(): Boolean {
        var validateResult = true
        // A null product counts as 0, meaning no existing product holds this catalog index.
        val catalogIndexExists = _productWarehouse.product?.isCatalogIndexExist() ?: 0
        if (catalogIndexExists > 0) {
            showMessageDialog(POTWIERDZENIE_WYBORU
                    , String.format(Product_CatalogIndexExists_Message, _productWarehouse.product?.ProductNameIndex(), _productWarehouse.product?.catalogIndex)
                    , object : OnClickListener { override fun onClick(view: View): Boolean {
                UseExistProduct()
                return true } }
                    , WaproDictionary.YesButtonText, null,resources.getString(R.string.NIE),null
            )
        } else {
            // The mask is cached in the companion, so once generateIndexes returns a non-null
            // value it is reused by this and later wizards until generateIndexListener replaces
            // it.
            if (SampleFormatIndex == null) {
                SampleFormatIndex = _productWarehouse.product?.generateIndexes(true)
            }
            // A null mask means there is no format to check, and the step may advance.
            if (SampleFormatIndex != null) {
                //Walidacja czy format indeksu jest zgodny z maska indeksu
                var signature = StringBuilder("")
                val maskLength = SampleFormatIndex!!.length
                val indexcatalog = _productWarehouse.product?.catalogIndex ?: ""
                val catalogIndexLength = indexcatalog.length

                // Collects every non-digit character of the mask in order, wherever it sits: mask
                // AB0000 gives AB and mask A-00B gives A-B.
                for (i in 0 until maskLength) {
                    if (!Character.isDigit(SampleFormatIndex!![i])) {
                        try {
                            signature.append(SampleFormatIndex!!.substring(i, i+1))
                        } catch (e: Exception) {

                        }
                    }
                }

                var warningCode = 0
                var catalogSignature = StringBuilder("")
                // The catalog prefix has the same length as that signature and is taken only when
                // the index is long enough; otherwise it stays empty and the prefix test below is
                // skipped.
                if (signature.isNotEmpty() && indexcatalog.length >= signature.length) {
                    catalogSignature.append(indexcatalog.substring(0, signature.length))
                }
                // A prefix mismatch costs 10, so any warningCode of -10 or lower means the prefix
                // was wrong, which the message code tests further down.
                if (signature.isNotEmpty() && catalogSignature.isNotEmpty()) {
                    if (signature.toString() != catalogSignature.toString()) {
                        warningCode -= 10
                    }
                }

                // With equal lengths each position must agree on being a digit or not, and the
                // first disagreement costs 2; unequal lengths cost 1 without the position check.
                // Possible codes are therefore 0, -1, -2, -10, -11 and -12.
                if (catalogIndexLength == maskLength) {
                    for (i in 0 until catalogIndexLength) {
                        if (Character.isDigit(indexcatalog[i]) != Character.isDigit(SampleFormatIndex!![i])) {
                            warningCode -= 2
                            break
                        }
                    }
                } else {
                    warningCode--
                }

                // Mask AB0000: AB1234 gives 0 and passes; AB123 gives -1 and the message reports
                // length 5; XY1234 gives -10 and names XY as the wrong prefix; A11234 gives -12
                // with A1. An empty mask never fails.
                if (warningCode < 0 && maskLength > 0) {
                    validateResult = false

                    // Message pieces are added only for the faults found: the prefix when the mask
                    // has one, the wrong prefix for codes at or below -10, and the actual length
                    // when lengths differ.
                    var catalogIndexSignature = "";
                    if (signature.isNotEmpty()) {
                        catalogIndexSignature = "$signature "
                    }
                    var catalogIndexCatalogSignature = "";
                    if (warningCode <= -10) {
                        catalogIndexCatalogSignature = "(a nie $catalogSignature) "
                    }
                    var catalogIndexCatalogWarningLength = ""
                    if (catalogIndexLength != maskLength) {
                        catalogIndexCatalogWarningLength = " (a nie $catalogIndexLength)"
                    }

                    var catalogIndexCatalogMessage = "Indeks katalogowy musi być w formacie $SampleFormatIndex\n\n" +
                            "Prefiks $catalogIndexSignature${catalogIndexCatalogSignature}i długość $maskLength$catalogIndexCatalogWarningLength znaków."
                    showWarningDialog(catalogIndexCatalogMessage)
                } else {
                    validateResult = true
                }
            } else {
                validateResult = true
            }
        }

        return validateResult
    }

    /**
     * When another product already has this name the user must confirm, and only Yes reaches
     * saveProduct. A null product skips the check and saves directly.
     */
    private fun validateProduct() {
        if (_productWarehouse.product != null && _productWarehouse.product!!.isProductNameExist) {
            showMessageDialog(POTWIERDZENIE_ZAPISU
                    , String.format(Product_Exists_Message, _productWarehouse.product?.name)
                    , object : OnClickListener { override fun onClick(view: View): Boolean {
                saveProduct();
                return true } }
                    , WaproDictionary.YesButtonText, null,resources.getString(R.string.NIE),null
            )
        } else {
            saveProduct()
        }
    }

    /**
     * Barcodes are first passed through AddProductActivity.keptBarCodes. Persisting runs on the
     * database write executor and get() blocks this thread until it ends, so productUniqueId is
     * read after the write; a failure inside persistSync surfaces from get() as an
     * ExecutionException.
     */
    private fun saveProduct() {
        _productWarehouse.product?.let { it.barCode = AddProductActivity.keptBarCodes(it.barCode) }
        DBExecutor.getDatabaseWriteExecutor().submit { _productWarehouse.persistSync() }.get()
        val app = application as WaproMobileApplication
        val entityData = EntityData()
        // Only the id goes back, through the products list's container slot; the intent set by
        // finish(true) carries no extras.
        entityData.setValue(_productWarehouseEntity, "ProductUniqueId", _productWarehouse.productUniqueId)

        app.addContainerData(WindowType.ProductsList.value, entityData)
        finish(true)
    }

    /**
     * Regenerates the product's indexes and stores the returned mask in the shared
     * SampleFormatIndex, replacing any cached one.
     */
    private val generateIndexListener = object : OnClickListener {
        override fun onClick(view: View): Boolean {
            SampleFormatIndex = _productWarehouse.product?.generateIndexes(false)
            return true
        }
    }

    /**
     * Asks again whether the catalog index exists and, when the returned number is positive, hands
     * that number to the products list as ProductUniqueId and finishes with RESULT_OK without
     * saving the edited record.
     */
    private fun UseExistProduct() {
        val productIndex = _productWarehouse.product?.isCatalogIndexExist() ?: 0
        if (productIndex > 0) {
            val app = application as WaproMobileApplication
            val entityData = EntityData()
            entityData.setValue(_productWarehouseEntity, "ProductUniqueId", productIndex)
            app.addContainerData(WindowType.ProductsList.value, entityData)
            finish(true)
        }
    }

    /**
     * Sets RESULT_OK with an empty intent only on success; with false the activity ends with
     * whatever result was set before.
     */
    fun finish(success: Boolean) {
        if (success) {
            setResult(Activity.RESULT_OK, Intent())
        }
        finish()
    }

    /**
     * Each field is bound by property name to the product. Positions run from 1 to 11 with 8
     * unused. On an exception the step is reported and returned with the controls added so far.
     */
    private fun createBaseStep(): Step {
        val step = WizardHelper.createStep(this, StepBaseInformationTitle, StepBaseInformationTitle)

        try {
            val page = WizardHelper.createPagePanel(this)

            val groupPanel = WizardHelper.createGroupPanel(this)

            // Outside Softlab the name fields come first; Softlab adds them after the catalog
            // index, keeping the same positions 1 and 2.
            if (Variant.getVariant() != ApplicationVariant.MobileStocktakingSoftlab) {
                WizardHelper.addTextBoxControl(this, groupPanel, 1, _productWarehouse.product,
                        "Name", NameLabel, true, true, true)

                WizardHelper.addTextBoxControl(this, groupPanel, 2, _productWarehouse.product,
                        "Name2", Name2Label, false, true, true)
            }

            // Product type is bound to the product but hidden and cannot be cleared.
            val productTypeCombo = WizardHelper.addRepositoryComboBoxControl(this, groupPanel, 3, _productWarehouse.product,
                    "ProductType", RepositoryType.ProductTypeList, ProductTypeLabel, "Name", "ProductTypeId",
                    false, null, false)
            productTypeCombo.setEnableClear(false)
            productTypeCombo.setVisible(false)

            // Outside Softlab the category combo gets a button wired to _onClickButtonNewCategory;
            // in Softlab it is added without one and hidden.
            if (Variant.getVariant() != ApplicationVariant.MobileStocktakingSoftlab) {
                _productCategoryCombo = WizardHelper.addRepositoryComboBoxWithButtonControl(this, groupPanel, 4, _productWarehouse.product,
                        "CategoryId", RepositoryType.ProductCategoryList, CategoryLabel, "Name", "CategoryId",
                        false, "Dodaj kategorię asortymentową  ", EntityData(), _onClickButtonNewCategory)
            } else {
                _productCategoryCombo = WizardHelper.addRepositoryComboBoxControl(this, groupPanel, 4, _productWarehouse.product,
                        "CategoryId", RepositoryType.ProductCategoryList, CategoryLabel, "Name", "CategoryId",
                        false, null, false)
                _productCategoryCombo!!.setVisible(false)
            }

            // This is the value validateCatalogIndexProduct compares with the mask when Next is
            // pressed on this step in Softlab.
            WizardHelper.addTextBoxControl(this, groupPanel, 5, _productWarehouse.product,
                    "CatalogIndex", CatalogIndexLabel, true, true, false)

            if (Variant.getVariant() == ApplicationVariant.MobileStocktakingSoftlab) {
                WizardHelper.addTextBoxControl(this, groupPanel, 1, _productWarehouse.product,
                        "Name", NameLabel, true, true, true)

                WizardHelper.addTextBoxControl(this, groupPanel, 2, _productWarehouse.product,
                        "Name2", Name2Label, false, true, true)
            }

            // Both stocktaking variants omit the trade index field and put an empty string in
            // place of a null trade index.
            if (Variant.getVariant() != ApplicationVariant.MobileStocktakingSoftlab && Variant.getVariant() != ApplicationVariant.MobileStocktakingBest) {
                WizardHelper.addTextBoxControl(this, groupPanel, 6, _productWarehouse.product,
                        "TradeIndex", TradeIndexLabel, true, true, false)
            } else {
                if (_productWarehouse.product?.tradeIndex == null) {
                    _productWarehouse.product?.tradeIndex = ""
                }
            }

            WizardHelper.addTextBoxControl(this, groupPanel, 7, _productWarehouse.product,
                    "Localisation", LocalisationLabel, false, true, false)

            // SWWKU and PKWIU fields use the numeric keyboard and are left out in Softlab.
            if (Variant.getVariant() != ApplicationVariant.MobileStocktakingSoftlab) {
                WizardHelper.addTextBoxControl(this, groupPanel, 9, _productWarehouse.product,
                        "SWWKU", SWWKULabel, false, true, false)
                        .setKeyboardType(KeyboardType.Numeric)

                WizardHelper.addTextBoxControl(this, groupPanel, 10, _productWarehouse.product,
                        "PKWIU", PKWIULabel, false, true, false)
                        .setKeyboardType(KeyboardType.Numeric)
            }

            // The text typed here is passed through keptBarCodes in saveProduct before the record
            // is persisted.
            WizardHelper.addTextBoxControl(this, groupPanel, 11, _productWarehouse.product,
                    "BarCode", BarCodeLabel, false, true, false)
                    .setKeyboardType(KeyboardType.Numeric)

            page.addControl(groupPanel, ControlLayoutInfo(1, null))

            step.addControl(page, ControlLayoutInfo(1, null))
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
            return step
        }
        return step
    }

    /**
     * Builds the primary-units page with three combos that cannot be cleared. They start with one
     * shared, empty filter; refreshUnityCombos later reloads them with Divisible set to false.
     */
    private fun createUnitStep(): Step {
        val step = WizardHelper.createStep(this, StepUnitTitle, StepUnitTitle)

        try {
            val page = WizardHelper.createPagePanel(this)

            val unitsGroupLabel = WizardHelper.createGroupLabel(this, PrimaryUnitLabel)

            val unitsGroupPanel = WizardHelper.createGroupPanel(this)

            val dataFilterGroup = EntityData()
            val entityUnit = Entity(EntityType.Unit.value)
            // UnitId, SaleUnitId and PurchaseUnitId are properties of the warehouse record rather
            // than the product; in the short layout onCreate fills all three with the default unit
            // instead.
            _unitCombo = WizardHelper.addRepositoryComboBoxControl(this, unitsGroupPanel, 0, _productWarehouse,
                    "UnitId", RepositoryType.UnitList, UnitLabel, "Name", "UnitId",
                    true, dataFilterGroup, true)
            _unitCombo!!.setEnableClear(false)

            _salesUnitCombo = WizardHelper.addRepositoryComboBoxControl(this, unitsGroupPanel, 1, _productWarehouse,
                    "SaleUnitId", RepositoryType.UnitList, SalesUnitLabel, "Name", "UnitId",
                    true, dataFilterGroup, true)
            _salesUnitCombo!!.setEnableClear(false)

            _purchaseUnitCombo = WizardHelper.addRepositoryComboBoxControl(this, unitsGroupPanel, 2, _productWarehouse,
                    "PurchaseUnitId", RepositoryType.UnitList, PurchaseUnitLabel, "Name", "UnitId",
                    true, dataFilterGroup, true)
            _purchaseUnitCombo!!.setEnableClear(false)


            page.addControl(unitsGroupLabel, ControlLayoutInfo(0, null))

            page.addControl(unitsGroupPanel, ControlLayoutInfo(1, null))

            step.addControl(page, ControlLayoutInfo(1, null))
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
            return step
        }
        return step
    }

    /**
     * Builds a page listing the record's other units with an add button below it; it assigns
     * _unitList and _productUnitAdapter, which the unit row click listener and
     * refreshProductUnitAdapter use. Step scrolling is turned off, as in the other list steps.
     */
    private fun createUnitStep2(): Step {
        val step = WizardHelper.createStep(this, StepUnitTitle, StepUnitTitle)
        step.setScrollingEnabled(false)
        try {
            val page = WizardHelper.createPagePanel(this)

            val otherUnitsGroupLabel = WizardHelper.createGroupLabel(this, OtherUnits)

            val unitsGroupPanel = WizardHelper.createGroupPanel(this)

            val otherUnitsPublicOrderPanel = Panel(this)
            otherUnitsPublicOrderPanel.layoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1f)
            otherUnitsPublicOrderPanel.orientation = LinearLayout.VERTICAL
            otherUnitsPublicOrderPanel.setPadding(DisplayMeasure.getInstance().scalePixelLength(5),
                    DisplayMeasure.getInstance().scalePixelLength(2),
                    DisplayMeasure.getInstance().scalePixelLength(5),
                    DisplayMeasure.getInstance().scalePixelLength(2))

            // Padding values go through DisplayMeasure.scalePixelLength, like every other spacing
            // in this activity.
            _unitList = ListView(this)

            _unitList!!.setPadding(DisplayMeasure.getInstance().scalePixelLength(10),
                    DisplayMeasure.getInstance().scalePixelLength(5),
                    DisplayMeasure.getInstance().scalePixelLength(10),
                    0)

            _unitList!!.layoutParams = LinearLayout.LayoutParams(-1, -1, 1f)
            _unitList!!.setOnItemClickListener(_onUnitListItemClick)

            // The adapter is made only on the first call; _unitList must already be assigned,
            // since the helper dereferences it with !!.
            sethProductUnitAdapter(_productWarehouse.unitList)

            otherUnitsPublicOrderPanel.addControl(_unitList, ControlLayoutInfo(1, null))

            val spacer = VerticalSpacer(this)

            spacer.setPadding(0, DisplayMeasure.getInstance().scalePixelLength(5), 0, DisplayMeasure.getInstance().scalePixelLength(5))
            otherUnitsPublicOrderPanel.addControl(spacer, ControlLayoutInfo(2, null))

            // The add button starts an empty unit editor and sets _isNewItem, so the returned unit
            // is appended.
            val _productUnitAddButton = createAddButton(AddUnitText, onButtonClickListener)
            otherUnitsPublicOrderPanel.addControl(_productUnitAddButton, ControlLayoutInfo(3, null))

            unitsGroupPanel.addControl(otherUnitsPublicOrderPanel, ControlLayoutInfo(1, null))

            page.addControl(otherUnitsGroupLabel, ControlLayoutInfo(1, null))
            page.addControl(unitsGroupPanel, ControlLayoutInfo(2, null))

            step.addControl(page, ControlLayoutInfo(1, null))
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
            return step
        }
        return step
    }

    /**
     * Tax combos and tax fields bind to the product, while the purchase prices bind to the
     * warehouse record. Both tax combos use position 0 in the same panel.
     */
    private fun createPriceStep(): Step {
        val step = WizardHelper.createStep(this, StepPriceTitle, StepPriceTitle)
        try {

            val page = WizardHelper.createPagePanel(this)

            val vatGroupLabel = WizardHelper.createGroupLabel(this, TaxLabel)

            val vatGroupPanel = WizardHelper.createGroupPanel(this)


            val saleTaxCombo = WizardHelper.addRepositoryComboBoxControl(this, vatGroupPanel, 0, _productWarehouse.product,
                    "TaxSaleId", RepositoryType.TaxList, SaleTaxLabel, "Name", "TaxId",
                    true, null, true)
            saleTaxCombo.setEnableClear(false)

            WizardHelper.addTextBoxControl(this, vatGroupPanel, 1, _productWarehouse.product,
                    "TaxSale", SalesTaxLabel, true, false, false)
                    .setKeyboardType(KeyboardType.Numeric)

            // Numeric fields in this step take 2 decimal places.
            WizardHelper.addNumericTextBoxControl(this, vatGroupPanel, 2, _productWarehouse.product,
                    "TaxSaleValue", SalesTaxValueLabel, true, 2, true, false)

            val purchaseTaxCombo = WizardHelper.addRepositoryComboBoxControl(this, vatGroupPanel, 0, _productWarehouse.product,
                    "TaxPurchaseId", RepositoryType.TaxList, PurchasTaxLabel, "Name", "TaxId",
                    true, null, true)
            purchaseTaxCombo.setEnableClear(false)

            WizardHelper.addTextBoxControl(this, vatGroupPanel, 3, _productWarehouse.product,
                    "TaxPurchase", PurchaseTaxLabel, true, false, false)
                    .setKeyboardType(KeyboardType.Numeric)

            WizardHelper.addNumericTextBoxControl(this, vatGroupPanel, 4, _productWarehouse.product,
                    "TaxPurchaseValue", PurchaseTaxValueLabel, true, 2, true, false)

            page.addControl(vatGroupLabel, ControlLayoutInfo(1, null))
            page.addControl(vatGroupPanel, ControlLayoutInfo(2, null))

            val promItemBasicPriceGroupLabel = WizardHelper.createGroupLabel(this, PromoPriceLabel)

            val promItemBasicPriceGroupPanel = WizardHelper.createGroupPanel(this)

            WizardHelper.addNumericTextBoxControl(this, promItemBasicPriceGroupPanel, 1, _productWarehouse.product,
                    "PromoNetPrice", PromoNetPriceLabel, true, 2, false, true)

            WizardHelper.addNumericTextBoxControl(this, promItemBasicPriceGroupPanel, 2, _productWarehouse.product,
                    "PromoGrossPrice", PromoGrossPriceLabel, true, 2, false, true)

            WizardHelper.addDateTimePickerViewControl(this, promItemBasicPriceGroupPanel, 3, _productWarehouse.product,
                    "PromoDateBeg", PromoPriceDateBegLabel, false, true)

            WizardHelper.addDateTimePickerViewControl(this, promItemBasicPriceGroupPanel, 4, _productWarehouse.product,
                    "PromoDateEnd", PromoPriceDateEndLabel, false, true)

            page.addControl(promItemBasicPriceGroupLabel, ControlLayoutInfo(3, null))
            page.addControl(promItemBasicPriceGroupPanel, ControlLayoutInfo(4, null))

            val promUnitBasicPriceGroupLabel = WizardHelper.createGroupLabel(this, PurchasePriceLabel)

            val promUnitBasicPriceGroupPanel = WizardHelper.createGroupPanel(this)

            // PurchaseNetPrice and PurchaseGrossPrice are read from and written to the warehouse
            // record, not the product.
            WizardHelper.addNumericTextBoxControl(this, promUnitBasicPriceGroupPanel, 1, _productWarehouse,
                    "PurchaseNetPrice", PurchaseNetPriceLabel, true, 2, false, true)

            WizardHelper.addNumericTextBoxControl(this, promUnitBasicPriceGroupPanel, 2, _productWarehouse,
                    "PurchaseGrossPrice", PurchaseGrossPriceLabel, true, 2, false, true)

            page.addControl(promUnitBasicPriceGroupLabel, ControlLayoutInfo(5, null))
            page.addControl(promUnitBasicPriceGroupPanel, ControlLayoutInfo(6, null))

            step.addControl(page, ControlLayoutInfo(1, null))
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
            return step
        }
        return step
    }


    /**
     * Shows the record's sale prices with an add button; clicking a row opens that price for
     * editing, and the button opens the price editor for a new one.
     */
    private fun createPriceStep2(): Step {
        val step = WizardHelper.createStep(this, StepPriceTitle, StepPriceTitle)
        step.setScrollingEnabled(false)
        try {

            val page = WizardHelper.createPagePanel(this)

            val pricesGroupLabel = WizardHelper.createGroupLabel(this, ProductPriceLabel)

            val pricesGroupPanel = WizardHelper.createGroupPanel(this)

            val pricesPublicOrderPanel = Panel(this)

            // -2 is WRAP_CONTENT: the panel wraps its height with weight 1, while the list inside
            // uses MATCH_PARENT.
            pricesPublicOrderPanel.setLayoutParams(LinearLayout.LayoutParams(-1, -2, 1f))
            pricesPublicOrderPanel.setOrientation(LinearLayout.VERTICAL)
            pricesPublicOrderPanel.setPadding(DisplayMeasure.getInstance().scalePixelLength(5),
                    DisplayMeasure.getInstance().scalePixelLength(2),
                    DisplayMeasure.getInstance().scalePixelLength(5),
                    DisplayMeasure.getInstance().scalePixelLength(2))

            _priceList = ListView(this)

            _priceList!!.setPadding(DisplayMeasure.getInstance().scalePixelLength(10),
                    DisplayMeasure.getInstance().scalePixelLength(5),
                    DisplayMeasure.getInstance().scalePixelLength(10),
                    0)

            _priceList!!.setLayoutParams(LinearLayout.LayoutParams(-1, -1, 1f))
            _priceList!!.setOnItemClickListener(_onPriceListItemClick)

            // Built once from the record's priceList; refreshProductPriceAdapter is called after
            // each editor result.
            sethProductPriceAdapter(_productWarehouse.priceList)

            pricesPublicOrderPanel.addControl(_priceList, ControlLayoutInfo(1, null))

            val spacer = VerticalSpacer(this)

            spacer.setPadding(0, DisplayMeasure.getInstance().scalePixelLength(5), 0, DisplayMeasure.getInstance().scalePixelLength(5))

            pricesPublicOrderPanel.addControl(spacer, ControlLayoutInfo(2, null))

            val _productUnitAddButton = createAddButton(AddPriceText, onPriceButtonClickListener)

            pricesPublicOrderPanel.addControl(_productUnitAddButton, ControlLayoutInfo(3, null))

            pricesGroupPanel.addControl(pricesPublicOrderPanel, ControlLayoutInfo(1, null))

            page.addControl(pricesGroupLabel, ControlLayoutInfo(1, null))
            page.addControl(pricesGroupPanel, ControlLayoutInfo(2, null))

            step.addControl(page, ControlLayoutInfo(1, null))
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
            return step
        }

        return step
    }

    /**
     * Same layout as the sale price list, for the record's individual customer prices, with its
     * own row and add-button listeners.
     */
    private fun createIndividualCustomerPrice(): Step {
        val step = WizardHelper.createStep(this, StepPriceTitle, StepPriceTitle)
        step.setScrollingEnabled(false)
        try {

            val page = WizardHelper.createPagePanel(this)

            val pricesGroupLabel = WizardHelper.createGroupLabel(this, IndividualCustomerPriceLabel)

            val individualCustomerPricesGroupPanel = WizardHelper.createGroupPanel(this)

            val pricesPublicOrderPanel = Panel(this)
            pricesPublicOrderPanel.layoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1f)
            pricesPublicOrderPanel.orientation = LinearLayout.VERTICAL
            pricesPublicOrderPanel.setPadding(DisplayMeasure.getInstance().scalePixelLength(5),
                    DisplayMeasure.getInstance().scalePixelLength(2),
                    DisplayMeasure.getInstance().scalePixelLength(5),
                    DisplayMeasure.getInstance().scalePixelLength(2))

            _indyvidualCustPriceList = ListView(this)
            _indyvidualCustPriceList!!.setPadding(DisplayMeasure.getInstance().scalePixelLength(10),
                    DisplayMeasure.getInstance().scalePixelLength(5),
                    DisplayMeasure.getInstance().scalePixelLength(10),
                    0)

            _indyvidualCustPriceList!!.layoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1f)
            // A tap opens that individual price in its editor with the record and SourceType
            // attached.
            _indyvidualCustPriceList!!.setOnItemClickListener(_onIndividualCustPriceListItemClick)

            setIndividualCustomerPriceAdapter(_productWarehouse.individualPriceList)
            pricesPublicOrderPanel.addControl(_indyvidualCustPriceList, ControlLayoutInfo(1, null))

            val spacer = VerticalSpacer(this)
            spacer.setPadding(0, DisplayMeasure.getInstance().scalePixelLength(5), 0, DisplayMeasure.getInstance().scalePixelLength(5))

            pricesPublicOrderPanel.addControl(spacer, ControlLayoutInfo(2, null))

            val _productUnitAddButton = createAddButton(AddPriceText, onIndividualCustPriceButtonClickListener)
            pricesPublicOrderPanel.addControl(_productUnitAddButton, ControlLayoutInfo(3, null))

            individualCustomerPricesGroupPanel.addControl(pricesPublicOrderPanel, ControlLayoutInfo(1, null))

            page.addControl(pricesGroupLabel, ControlLayoutInfo(1, null))
            page.addControl(individualCustomerPricesGroupPanel, ControlLayoutInfo(2, null))

            step.addControl(page, ControlLayoutInfo(1, null))
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
            return step
        }

        return step
    }

    /**
     * Creates the adapter on the first call only; later calls keep the first list and change
     * nothing.
     */
    private fun sethProductUnitAdapter(unitList: List<ProductUnit>) {
        if (_productUnitAdapter == null) {
            val adapter = ProductUnitListAdapter(this, unitList)
            _productUnitAdapter = adapter
            _unitList!!.adapter = _productUnitAdapter
        }
    }

    /**
     * Tells an existing adapter to redraw; does nothing when its step was never built.
     */
    private fun refreshProductUnitAdapter() {
        if (_productUnitAdapter != null) {
            _productUnitAdapter!!.notifyDataSetChanged()
        }
    }

    private fun sethProductPriceAdapter(priceList: List<ProductPrice>) {
        if (_productPriceAdapter == null) {
            val adapter = ProductPriceListAdapter(this, priceList)
            _productPriceAdapter = adapter
            _priceList!!.adapter = _productPriceAdapter
        }
    }

    /**
     * Same once-only rule as the other adapter setters; _indyvidualCustPriceList must already be
     * assigned.
     */
    private fun setIndividualCustomerPriceAdapter(priceList: List<IndividualPrice>) {
        if (_individualCustPriceAdapter == null) {
            val adapter = IndividualPriceListAdapter(this, priceList)
            _individualCustPriceAdapter = adapter
            _indyvidualCustPriceList!!.adapter = _individualCustPriceAdapter
        }
    }

    private fun refreshProductPriceAdapter() {
        if (_productPriceAdapter != null) {
            _productPriceAdapter!!.notifyDataSetChanged()
        }
    }

    private fun refreshIndividualPriceAdapter() {
        if (_individualCustPriceAdapter != null) {
            _individualCustPriceAdapter!!.notifyDataSetChanged()
        }
    }

    /**
     * Three three-line text boxes and a check box, all bound to the product; this step is the one
     * validated before the summary opens.
     */
    private fun createRemarksStep(): Step {
        val step = WizardHelper.createStep(this, StepRemarksTitle, StepRemarksTitle)
        try {
            val page = WizardHelper.createPagePanel(this)
            val remarksGroupPanel = WizardHelper.createGroupPanel(this)

            WizardHelper.addMultiLineTextBoxControl(this, remarksGroupPanel, 1, _productWarehouse.product,
                    "Description", DescriptionLabel, 3, false)

            WizardHelper.addMultiLineTextBoxControl(this, remarksGroupPanel, 2, _productWarehouse.product,
                    "Remarks", RemarksLabel, 3, false)

            WizardHelper.addMultiLineTextBoxControl(this, remarksGroupPanel, 3, _productWarehouse.product,
                    "Warning", WarningLabel, 3, false)

            WizardHelper.addCheckBoxControl(this, remarksGroupPanel, 4, _productWarehouse.product,
                    "ShowWarning", ShowWarningLabel)

            page.addControl(remarksGroupPanel, ControlLayoutInfo(1, null))

            step.addControl(page, ControlLayoutInfo(1, null))
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
            return step
        }

        return step
    }

    /**
     * The end step has no controls of its own; onCreate marks it StepType.End.
     */
    private fun createEndStep(): Step {
        return WizardHelper.createStep(this, StepEndTitle, StepEndTitle)
    }

    /**
     * Builds a grey strip holding a clickable label rather than a Button, with the text at the end
     * and an icon drawn to its right.
     */
    private fun createAddButton(buttonText: String, onButtonClickListener: View.OnClickListener): Panel {
        val addButtonPanel = Panel(this)
        addButtonPanel.layoutParams = LinearLayout.LayoutParams(-1, -2)
        addButtonPanel.setBackgroundColor(BackgroundColor)
        addButtonPanel.setPadding(DisplayMeasure.getInstance().scalePixelLength(10), 0, DisplayMeasure.getInstance().scalePixelLength(0), 0)

        val buttonContent = Label(this)

        buttonContent.layoutParams = ViewGroup.LayoutParams(-1, -2)
        buttonContent.setText(buttonText)
        // Text is aligned to the end edge and centred vertically, so it sits just left of the
        // icon.
        buttonContent.gravity=(Gravity.END or Gravity.CENTER_VERTICAL)

        buttonContent.setTextColor(Color.BLACK)
        buttonContent.setTextSize(14.0f)
        buttonContent.setPadding(0, DisplayMeasure.getInstance().scalePixelLength(6), DisplayMeasure.getInstance().scalePixelLength(8), 0)

        // If the drawable lookup returns null the label has no icon. Otherwise its bounds are 1.2
        // times the intrinsic size, so 20x20 becomes 24x24, and setCompoundDrawables uses those
        // bounds as set.
        val imageDraw = BinaryService.getInstance().getDrawable(11001)

        if (imageDraw != null) {
            imageDraw.setBounds(0, 0, (1.2 * imageDraw.intrinsicWidth).toInt(), (1.2 * imageDraw.intrinsicHeight).toInt())
        }

        buttonContent.setCompoundDrawables(null, null, imageDraw, null)

        buttonContent.setOnClickListener(onButtonClickListener)

        addButtonPanel.addControl(buttonContent, ControlLayoutInfo(0, null))

        return addButtonPanel
    }

    /**
     * Dispatches on the request code. Category and unit list results reload combos whatever the
     * result code. Editor results append a returned item only on RESULT_OK after an add button set
     * _isNewItem, and the list is refreshed in either case.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        try {
            if (requestCode == FakeStepType.PRODUCT_SUMMARY.value) {
                if (resultCode == Activity.RESULT_OK) {
                    // A missing intent or a missing extra counts as false, so a plain RESULT_OK
                    // from the card leads to validateProduct.
                    val cancel = data?.getBooleanExtra("cancelWizard", false) ?: false
                    if (cancel) {
                        cancelWizard(false)
                    } else {
                        validateProduct()
                    }
                }
            } else {
                if (requestCode == ProductCategoryListRequestCode || requestCode == ProductCategoryEditRequestCode)
                    refreshProductCategoryCombo()
                else {
                    if (requestCode == UnitListRequestCode)
                        refreshUnityCombos()
                    else {
                        if (requestCode == ProductUnitEditRequestCode) {
                            // The returned unit is read from container data; the intent is passed
                            // along but the helper takes the unit from the ProductEdit slot.
                            if (resultCode == Activity.RESULT_OK && _isNewItem) {
                                addProductUnitToList(data)
                            }
                            refreshProductUnitAdapter()
                        } else {
                            if (requestCode == ProductPriceEditRequestCode) {
                                if (resultCode == Activity.RESULT_OK && _isNewItem) {
                                    // Prices come back as intent extras, so data must be non-null
                                    // here; a null makes the !! throw, and the catch below reports
                                    // it.
                                    addProductPriceToList(data!!)
                                }
                                refreshProductPriceAdapter()
                            } else {
                                if (requestCode == IndividualPriceEditRequestCode) {
                                    if (resultCode == Activity.RESULT_OK && _isNewItem) {
                                        addIndividualPriceToList()
                                    }

                                    refreshIndividualPriceAdapter()
                                }
                            }
                        }
                    }

                }
            }
        } catch (ex: Exception) {
            ExceptionHandler.handleException(ex)
        }

    }

    /**
     * Reads the returned individual price from the ProductEdit container slot and appends it, with
     * no duplicate check unlike units and prices; with no container data nothing is added.
     */
    private fun addIndividualPriceToList() {
        val app = application as WaproMobileApplication
        val data = app.getContainerData(WindowType.ProductEdit.value) as EntityData?
        if (data != null) {
            val individualPrice = data.getFirstEntity() as IndividualPrice
            _productWarehouse.addIndividualPriceToList(individualPrice)
        }
    }

    /**
     * Rebuilds a ProductPrice from the editor's extras. A price whose PriceId is already listed is
     * not added, and a toast is shown instead.
     */
    private fun addProductPriceToList(data: Intent) {

        val extras = data.extras

        val productId = extras!!.getInt("ProductUniqueId")
        val priceId = extras.getInt("PriceId")
        val isDefault = extras.getBoolean("IsDefault")
        val netPrice = extras.getFloat("NetPrice")
        val grossPrice = extras.getFloat("GrossPrice")
        val name = extras.getString("Name")
        if (!ifPriceExists(priceId)) {
            // Floats go through toString so BigDecimal keeps their printed value: 12.3f becomes
            // 12.3 rather than the float's exact, longer binary expansion.
            val productPrice = ProductPrice(productId, priceId, BigDecimal(netPrice.toString()), BigDecimal(grossPrice.toString()))
            productPrice.name=(name)
            productPrice.setDefault(isDefault)
            _productWarehouse.addPriceToList(productPrice)
        } else {

            showMessageItemExists()
        }
    }

    /**
     * A long toast on _context explains that the item was not added because it already exists.
     */
    private fun showMessageItemExists() {
        val wonderToast = Toast.makeText(_context, MsgText, Toast.LENGTH_LONG)
        wonderToast.show()
    }

    /**
     * A null priceId counts as 0, so a lookup for id 0 also matches entries that have no id.
     */
    private fun ifPriceExists(priceId: Int): Boolean {
        for (price in _productWarehouse.priceList) {
            val i = price.priceId
            if ((i ?: 0) == priceId) {
                return true
            }
        }
        return false
    }

    /**
     * Takes the unit from the ProductEdit container slot. A unit whose UnitId is already listed is
     * rejected with the toast; a null UnitId is checked as 0.
     */
    private fun addProductUnitToList(data: Intent?) {
        val app = application as WaproMobileApplication
        val containerData = app.getContainerData(WindowType.ProductEdit.value) as EntityData?
        if (containerData != null) {
            val productUnit = containerData.getFirstEntity() as ProductUnit
            val unitId = productUnit.unitId
            if (!ifUnitExists(unitId ?: 0)) {
                _productWarehouse.addUnitToList(productUnit)
            } else {
                showMessageItemExists()
            }
        }
    }

    /**
     * As in ifPriceExists, null ids count as 0 on both sides of the comparison.
     */
    private fun ifUnitExists(unitId: Int): Boolean {
        for (unit in _productWarehouse.unitList) {
            val i = unit.unitId
            if ((i ?: 0) == unitId) {
                return true
            }
        }
        return false
    }

    /**
     * Extra entries are added only when the base class agrees to show the menu and the variant is
     * not Softlab; true is returned either way, so the menu is shown.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        if (super.onPrepareOptionsMenu(menu)) {
            if (Variant.getVariant() != ApplicationVariant.MobileStocktakingSoftlab) {
                menu.add(1, MenuCategoryAdd, 0, MenuCategoryAddLabel).setIcon(R.drawable.kategorie_asortymentowe)
                menu.add(2, MenuUnitAdd, 0, MenuUnitAddLabel).setIcon(R.drawable.jednostki_magazynowania)
                menu.add(3, MenuPriceAdd, 0, MenuPriceAddLabel).setIcon(R.drawable.ceny)
            }
        }

        return true
    }

    /**
     * The three own ids open list activities; anything else goes to the base class. An exception
     * is reported and the item counts as not handled.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        try {
            var result: Boolean? = null
            when (item.itemId) {
                MenuCategoryAdd -> {
                    showProductCategoryList()
                    result = true
                }
                MenuUnitAdd -> {
                    showUnitList()
                    result = true
                }
                MenuPriceAdd -> {
                    showPriceList()
                    result = true
                }
                else -> {
                    result = super.onOptionsItemSelected(item)
                }
            }

            return result
        } catch (ex: Exception) {
            ExceptionHandler.handleException(ex)
            return false
        }

    }

    /**
     * Opens the price list with request code 14.
     */
    private fun showPriceList() {
        val app = application as WaproMobileApplication

        app.startActivityForResult(this, WindowType.PriceList, PriceistRequestCode)
    }

    /**
     * Its result code 12 makes onActivityResult reload the three unit combos.
     */
    private fun showUnitList() {
        val app = application as WaproMobileApplication
        app.startActivityForResult(this, WindowType.UnitList, UnitListRequestCode)
    }

    /**
     * Its result code 10 makes onActivityResult reload the category combo.
     */
    private fun showProductCategoryList() {
        val app = application as WaproMobileApplication
        app.startActivityForResult(this, WindowType.ProductCategoryList, ProductCategoryListRequestCode)
    }

    /**
     * Opens the tapped unit in the unit editor through its container slot and clears _isNewItem,
     * so the result only triggers a refresh instead of an append.
     */
    private val _onUnitListItemClick = AdapterView.OnItemClickListener { adapterView, view, index, l ->
        val productUnit = _productUnitAdapter!!.getItem(index) as ProductUnit
        val app = application as WaproMobileApplication
            val data = EntityData()
            data.addEntityElement(Entity(EntityType.ProductUnit.value), productUnit)
            app.addContainerData(WindowType.ProductUnitEditActivity.value, data)
            app.startActivityForResult(_context, WindowType.ProductUnitEditActivity, ProductUnitEditRequestCode)
            _isNewItem = false
    }

    /**
     * The price editor receives both the tapped price and the whole warehouse record.
     */
    private val _onPriceListItemClick = AdapterView.OnItemClickListener { adapterView, view, index, l ->
        val productPrice = _productPriceAdapter!!.getItem(index) as ProductPrice
        val app = application as WaproMobileApplication
        val data = EntityData()
        data.addEntityElement(Entity(EntityType.ProductPrice.value), productPrice)
        data.addEntityElement(Entity(EntityType.ProductWarehouse.value), _productWarehouse)
        app.addContainerData(WindowType.ProductPriceEditActivity.value, data)
        app.startActivityForResult(_context, WindowType.ProductPriceEditActivity, ProductPriceEditRequestCode)
        _isNewItem = false
    }


    /**
     * For an existing individual price, SourceType is set on the IndividualPrice entity; the add
     * button below sets it on the warehouse entity, since no price object exists yet.
     */
    private val _onIndividualCustPriceListItemClick = AdapterView.OnItemClickListener { adapterView, view, index, l ->
        val productPrice = _individualCustPriceAdapter!!.getItem(index) as IndividualPrice
        val app = application as WaproMobileApplication
        val data = EntityData()

        val individualPriceEntity = Entity(EntityType.IndividualPrice.value)
        data.addEntityElement(individualPriceEntity, productPrice)
        data.addEntityElement(Entity(EntityType.ProductWarehouse.value), _productWarehouse)
        data.setValue(individualPriceEntity, "SourceType", PriceSourceType.AppCardCustomer.value)
        app.addContainerData(WindowType.IndividualPriceEditActivity.value, data)
        app.startActivityForResult(_context, WindowType.IndividualPriceEditActivity, IndividualPriceEditRequestCode)
        _isNewItem = false
    }

    /**
     * Records whether the last editor was opened to add (true) or to edit a row (false);
     * onActivityResult appends only in the first case. Each listener sets it right after the
     * launch, before any result can arrive.
     */
    private var _isNewItem: Boolean = false
    /**
     * Unlike the price add buttons, the unit editor gets no container data here.
     */
    private val onButtonClickListener = View.OnClickListener {
        val app = application as WaproMobileApplication
            app.startActivityForResult(_context, WindowType.ProductUnitEditActivity, ProductUnitEditRequestCode)
            _isNewItem = true
    }

    /**
     * The price editor gets the warehouse record only, with no price, and _isNewItem marks its
     * result for appending.
     */
    private val onPriceButtonClickListener = View.OnClickListener {
        val app = application as WaproMobileApplication
        val data = EntityData()
        data.addEntityElement(Entity(EntityType.ProductWarehouse.value), _productWarehouse)
        app.addContainerData(WindowType.ProductPriceEditActivity.value, data)
        app.startActivityForResult(_context, WindowType.ProductPriceEditActivity, ProductPriceEditRequestCode)
        _isNewItem = true
    }

    private val onIndividualCustPriceButtonClickListener = View.OnClickListener {
        val app = application as WaproMobileApplication
        val data = EntityData()

        val entityWarehouse = Entity(EntityType.ProductWarehouse.value)
        data.addEntityElement(entityWarehouse, _productWarehouse)
        data.setValue(entityWarehouse, "SourceType", PriceSourceType.AppCardCustomer.value)
        app.addContainerData(WindowType.IndividualPriceEditActivity.value, data)
        app.startActivityForResult(_context, WindowType.IndividualPriceEditActivity, IndividualPriceEditRequestCode)
        _isNewItem = true
    }

    /**
     * Reloads categories with an empty filter, so a category created in the editor shows up.
     */
    fun refreshProductCategoryCombo() {
        val dataFilterGroup = EntityData()
        _productCategoryCombo!!.manager.refresh(dataFilterGroup)
    }

    /**
     * All three unit combos are reloaded with the same filter, Divisible set to false.
     */
    fun refreshUnityCombos() {
        val dataFilterGroup = EntityData()
        val unitEntity = Entity(EntityType.Unit.value)
        dataFilterGroup.setValue(unitEntity, "Divisible", false)
        _unitCombo!!.manager.refresh(dataFilterGroup)
        _salesUnitCombo!!.manager.refresh(dataFilterGroup)
        _purchaseUnitCombo!!.manager.refresh(dataFilterGroup)

    }



    /**
     * Only the product id is kept. A record with no id stores nothing, so after recreation without
     * container data onCreate starts a new record, and unsaved edits on a found record give way to
     * what find returns.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        val productUniqueId = _productWarehouse.productUniqueId
        if (productUniqueId != null)
        {
            outState.putInt(KEY_PRODUCT_UNIQUE_ID, productUniqueId)
        }
    }

    companion object {
        /**
         * Held at class level, so the mask outlives this activity and is shared with every later
         * instance in the same process.
         */
        private var SampleFormatIndex: String? = null
        const val WizardTitle = "Edycja produktu"

        private val GenerateIndexMessage = "Czy zmienić indeks katalogowy i handlowy według maski?"
        private val BackgroundColor = Color.rgb(242, 243, 244)

        private val MsgText = "Pozycja nie została dodana do listy, gdyż już taka istnieje. Jeśli chcesz możesz ją edytować."

        /**
         * Menu ids 100 to 102 are matched in onOptionsItemSelected.
         */
        private val MenuCategoryAdd = 100
        private val MenuUnitAdd = 101
        private val MenuPriceAdd = 102
        /**
         * Bundle key written by onSaveInstanceState and read in onCreate when no container data is
         * present.
         */
        private val KEY_PRODUCT_UNIQUE_ID = "productUniqueId"

        private val MenuCategoryAddLabel = "Kategorie asortymentowe"
        /**
         * Request codes 10 to 16 are all different; onActivityResult dispatches on them, while the
         * summary card uses FakeStepType.PRODUCT_SUMMARY.
         */
        private val ProductCategoryListRequestCode = 10
        private val ProductCategoryEditRequestCode = 11
        private val UnitListRequestCode = 12
        private val ProductUnitEditRequestCode = 13
        private val PriceistRequestCode = 14
        private val ProductPriceEditRequestCode = 15
        private val IndividualPriceEditRequestCode = 16
        private val MenuUnitAddLabel = "Jednostki magazynowania"
        private val MenuPriceAddLabel = "Ceny"

        private val AddPriceText = "Dodaj cenę  "
        private val AddUnitText = "Dodaj jednostke  "
        /**
         * The %s placeholders are filled by String.format: the product name here, and the name
         * index and catalog index in the next message.
         */
        private val Product_Exists_Message = "Istnieje artykuł o nazwie %s, czy zapisać?"
        private val Product_CatalogIndexExists_Message = "Istnieje artykuł %s o indeksie %s, czy użyć?"

        private val StepBaseInformationTitle = "Dane podstawowe"
        private val StepUnitTitle = "Jednostki"
        private val StepPriceTitle = "Ceny"
        private val StepRemarksTitle = "Uwagi"
        private val StepEndTitle = "Potwierdzenie"

        private val NameLabel = "Nazwa artykułu"
        private val Name2Label = "Nazwa artykułu c.d."
        private val ProductTypeLabel = "Rodzaj towaru"
        private val CategoryLabel = "Kategoria asortymentowa"
        private val CatalogIndexLabel = "Indeks katalogowy"
        private val TradeIndexLabel = "Indeks handlowy"
        private val LocalisationLabel = "Lokalizacja"
        private val PKWIULabel = "PKWiU"
        private val SWWKULabel = "SWWKU"
        private val BarCodeLabel = "Kody kreskowe (oddzielone średnikiem ';')"
        private val UnitLabel = "Jednostka podstawowa"
        private val SalesUnitLabel = "Podstawowa jednostka sprzedażowa"
        private val PurchaseUnitLabel = "Podstawowa jednostka zakupu"
        private val TaxLabel = "Wartość VAT"
        private val SaleTaxLabel = "VAT sprzedaży"
        private val SalesTaxLabel = "Etykieta dla VAT-u sprzedaży"
        private val SalesTaxValueLabel = "Wartość VAT-u sprzedaży"
        private val PurchasTaxLabel = "VAT zakupu"
        private val PurchaseTaxLabel = "Etykieta dla VAT-u zakupu"
        private val PurchaseTaxValueLabel = "Wartość VAT-u zakupu"
        private val PromoPriceLabel = "Cena promocyjna"
        private val PurchasePriceLabel = "Cena zakupu"
        private val PromoGrossPriceLabel = "Cena brutto"
        private val PromoNetPriceLabel = "Cena netto"
        private val PromoPriceDateBegLabel = "Od"
        private val PromoPriceDateEndLabel = "Do"
        private val PurchaseNetPriceLabel = "Netto"
        private val PurchaseGrossPriceLabel = "Brutto"
        private val DescriptionLabel = "Opis"
        private val RemarksLabel = "Uwagi"
        private val WarningLabel = "Tekst ostrzeżenia"
        private val ShowWarningLabel = "Pokazuj ostrzeżenie"
        private val OtherUnits = "Inne jednostki"
        private val IndividualCustomerPriceLabel = "Ceny indywidualne"
        private val ProductPriceLabel = "Ceny sprzedaży"
        private val PrimaryUnitLabel = "Jednostki podstawowe"
        private val POTWIERDZENIE_WYBORU = "Potwierdzenie wyboru"
        private val POTWIERDZENIE_ZAPISU = "Potwierdzenie zapisu"
        private val GenerateIndexTitle = "Generowanie indeksów"
    }
}
