/*
 * Edits one individual price of a product inside a wizard with a single step. onCreate first
 * builds the wizard, then takes the price and its product-warehouse record from the application's
 * container data for this window. After the activity is recreated, it instead looks the price up
 * again from IDs kept in the saved bundle; if neither source gives a price, a new one is prepared.
 * The step's controls are bound to the price's fields, and listeners switch which inputs are
 * visible. Saving passes the price on through the container data for the product edit window;
 * deleting only marks it Deleted.
 */
package pl.zallatia.android.wapromobile.activity.product.individualprice

import ZallaTia.Common.ControlLayoutInfo
import ZallaTia.Common.ElementDescription
import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Entity.EntityState
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Common.SortDirection
import ZallaTia.Common.SortSpecification
import ZallaTia.Controls.ComboBox.ComboBox
import ZallaTia.Controls.Dialog.OnClickListener
import ZallaTia.Controls.Events.OnSelectedChanged
import ZallaTia.Controls.TextBox.NumericTextBox
import ZallaTia.Controls.Wizard.OnEndClicked
import ZallaTia.Controls.Wizard.OnSaveClicked
import ZallaTia.Controls.Wizard.Step
import ZallaTia.Controls.Wizard.Wizard
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import java.util.ArrayList
import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.WaproDictionary
import pl.zallatia.android.wapromobile.WaproMobileApplication
import pl.zallatia.android.wapromobile.activity.BaseEditActivity
import pl.zallatia.android.wapromobile.activity.WindowType
import pl.zallatia.android.wapromobile.activity.common.QuestionDialog
import pl.zallatia.android.wapromobile.activity.filter.BusinessFilterFactory
import pl.zallatia.android.wapromobile.control.WizardHelper
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.dictionary.IndividualPrice
import pl.zallatia.android.wapromobile.entity.product.ProductWarehouse
import pl.zallatia.android.wapromobile.entity.sku.PriceSourceType
import pl.zallatia.android.wapromobile.repository.RepositoryType

class IndividualPriceEditActivity : BaseEditActivity() {
    private var _individualPrice: IndividualPrice? = null
    /**
     * True only when an existing price was loaded; it gates the delete menu item and whether IDs
     * are written to the saved bundle.
     */
    private var _isEdition = false
    private var _wizard: Wizard? = null
    private var _stepBaseInformation: Step? = null
    private var _priceCombo: ComboBox? = null
    private var _netPriceWithProductPrice: NumericTextBox? = null
    private var _grossPriceWithProductPrice: NumericTextBox? = null
    private var _netPrice: NumericTextBox? = null
    private var _grossPrice: NumericTextBox? = null
    private var _closeQuestionDialog: QuestionDialog? = null
    private var _customerCombo: ComboBox? = null
    private var _customerGroupCombo: ComboBox? = null
    /**
     * Stays AppCardCustomer unless the container data or the bundle supplies a known type; only
     * this value makes the step build its controls.
     */
    private var _priceSourceType = PriceSourceType.AppCardCustomer

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before any return path so that setContentView always happens; the listeners it
        // wires are property initializers, so they already exist at this point.
        initializeWizard()
        try {
            // Container data is looked up by this window's key and may be null, which sends
            // control to the bundle branch.
            val containerData: EntityData? = (application as WaproMobileApplication).getContainerData(WindowType.IndividualPriceEditActivity.value) as EntityData?
            if (containerData != null) {
                val productWarehousePath: Entity = Entity(EntityType.ProductWarehouse.value)
                val individualPricePath: Entity = Entity(EntityType.IndividualPrice.value)
                try {
                    // The first IndividualPrice element becomes the edited price, and finding one
                    // is what switches on edit mode.
                    if (containerData.getFirstElement(individualPricePath) != null) _individualPrice = containerData.getFirstElement(individualPricePath) as IndividualPrice?
                    if (_individualPrice == null) {
                        _individualPrice = IndividualPrice().apply {
                            this.prepareNew()
                        }
                    } else _isEdition = true
                    // SourceType is read only when it is present; a null value becomes 0, and an
                    // unknown type (null result) keeps the default.
                    if (containerData.isEntityValueFromDataCollection("SourceType", productWarehousePath)) {
                        val sourceType: PriceSourceType? = PriceSourceType.getPriceSourceType(containerData.getValue(productWarehousePath, "SourceType") as Int? ?: 0)
                        if (sourceType != null) _priceSourceType = sourceType
                    }
                    // Product id, price list and product are copied onto the price in both new and
                    // edit mode, so an edited price takes the record's values.
                    if (containerData.getFirstElement(productWarehousePath) != null) {
                        val productWarehouse = containerData.getFirstElement(productWarehousePath) as ProductWarehouse
                        _individualPrice?.productUniqueId = productWarehouse.productUniqueId
                        _individualPrice?.priceList = productWarehouse.priceList
                        val product = productWarehouse.product
                        if (product != null) _individualPrice?.product = product
                    }
                } catch (e: Exception) {
                    ExceptionHandler.handleException(e)
                }
            } else if (savedInstanceState != null && savedInstanceState.containsKey(KEY_SOURCE_ID)) {
                try {
                    val sourceTypeValue: Int = savedInstanceState.getInt(KEY_SOURCE_TYPE)
                    // An unknown stored type makes !! throw; the handler catches it, leaving
                    // _individualPrice null.
                    _priceSourceType = PriceSourceType.getPriceSourceType(sourceTypeValue)!!
                    // A missing product id key reads as 0 from the bundle; a null result from find
                    // leaves edit mode off and the price null.
                    _individualPrice = IndividualPrice.find(sourceTypeValue, savedInstanceState.getInt(KEY_SOURCE_ID), savedInstanceState.getInt(KEY_PRODUCT_UNIQUE_ID))
                    if (_individualPrice != null) _isEdition = true
                } catch (e: Exception) {
                    ExceptionHandler.handleException(e)
                }
            }
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
        // The step is built only after loading, because its controls bind to _individualPrice and
        // depend on _priceSourceType.
        try {
            _stepBaseInformation = createBaseInformationStep()
            _wizard?.addControl(_stepBaseInformation, ControlLayoutInfo(1, null))
            // afterInitialize is called once the step has been added.
            _wizard?.afterInitialize()
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
    }

    /**
     * Gives the wizard a full-screen vertical root layout and sets it as the content view.
     */
    private fun initializeWizard() {
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        layout.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        _wizard = Wizard(this).apply {
            setMenuCancelIcon(ContextCompat.getDrawable(this@IndividualPriceEditActivity, R.drawable.ico_cancel))
        }
        _wizard?.setOnSaveClicked(_saveClicked)
        _wizard?.setOnEndClicked(_endClicked)
        layout.addView(_wizard)
        setContentView(layout)
    }

    /**
     * With no price it returns without finishing or setting a result; the returned Intent carries
     * no extras, since the price travels through the application container.
     */
    private fun save() {
        val intent = Intent()
        val individualPrice = _individualPrice ?: return
        // A price that arrives marked Deleted is revived when saved: New when it has no product
        // unique id, otherwise Changed.
        if (individualPrice.state == EntityState.Deleted) {
            if (individualPrice.productUniqueId == null) {
                individualPrice.state = EntityState.New
            } else {
                individualPrice.state = EntityState.Changed
            }
        }
        val container = (application as WaproMobileApplication)
        val data = EntityData()
        data.addEntityElement(Entity(EntityType.IndividualPrice.value), individualPrice)

        // Stored under the ProductEdit window key, where the calling screen is expected to read it
        // after RESULT_OK.
        container.addContainerData(WindowType.ProductEdit.value, data)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    private val _saveClicked: OnSaveClicked = object : OnSaveClicked {
        override fun saveClicked() {
            save()
        }

    }

    private val _endClicked: OnEndClicked = object : OnEndClicked {
        // The successful flag is ignored; the wizard is cleared and the activity finishes without
        // setting a result.
        override fun endClicked(successful: Boolean) {
            _wizard?.clear()
            this@IndividualPriceEditActivity.finish()
        }

    }

    /**
     * Always returns the step; if building the panel throws, the panel is never added and the step
     * stays empty. When the source type is not AppCardCustomer the panel is added with no
     * controls.
     */
    private fun createBaseInformationStep(): Step {
        val step = WizardHelper.createStep(this, StepBaseInformationTitle, StepBaseInformationTitle)
        try {
            var panel = WizardHelper.createGroupPanel(this)
            if (_priceSourceType == PriceSourceType.AppCardCustomer) {
                // The source-kind combo is bound to the price's SourceType field and decides which
                // of the two row-1 pickers is shown.
                val sourceCombo = WizardHelper.addRepositoryComboBoxControl(this, panel, 0, _individualPrice, "SourceType", RepositoryType.IndividualPriceSource, PriceKindLabel, "Name", "SourceType", true, null, true)
                // filters and filterNames are parallel lists: each name at index i is the field
                // used by the filter at index i, so both must be added in the same order.
                var filters = ArrayList<Any>()
                var filterNames = ArrayList<String>()
                filters.add(BusinessFilterFactory.createComboFilter(this, RepositoryType.CustomerClassificationList, FilterCustomerClassificationLabel, "Name", "ClassificationId"))
                filterNames.add("ClassificationId")
                filters.add(BusinessFilterFactory.createCustomerTypeFilter(this, FilterCustomerTypeLabel, "Name", "CustomerTypeId"))
                filterNames.add("CustomerTypeId")
                filters.add(BusinessFilterFactory.createComboFilter(this, RepositoryType.CustomerGroupList, FilterCustomerGroupLabel, "Name", "GroupId"))
                filterNames.add("GroupId")
                val sort = ArrayList<SortSpecification>()
                sort.add(SortSpecification(ElementDescription("Name"), SortDirection.Ascending))
                val entityData = EntityData()
                // New prices list only customers not proposed for deletion
                if (_individualPrice?.state == EntityState.New) {
                    // Only a New price restricts customers to those with DeleteProposal false; an
                    // edited price can still show a customer that is proposed for deletion.
                    entityData.setValue(Entity(EntityType.Customer.value), "DeleteProposal", false)
                }
                _customerCombo = WizardHelper.addRepositoryMultiRowComboBoxControl(this,
                        panel, 1, _individualPrice, "SourceId", RepositoryType.CustomerList, CustomerLabel, "Name", "CustomerId", EntityType.Customer, true, filters, filterNames, entityData, sort, true)
                _customerCombo?.isEnableClear = false
                // Customer and customer-group pickers share row 1; the price's current sourceType
                // decides which one starts visible, for example a group source shows only the
                // group combo.
                _customerCombo?.isVisible = _individualPrice?.sourceType == PriceSourceType.AppCardCustomer.value

                _customerGroupCombo = WizardHelper.addRepositoryComboBoxControl(this, panel, 1, _individualPrice, "SourceId2", RepositoryType.CustomerGroupList, GroupLabel, "Name", "GroupId", true, null, true)
                _customerGroupCombo?.isVisible = _individualPrice?.sourceType == PriceSourceType.AppCardCustomerPriceGroup.value
                sourceCombo.addOnSelectedChanged(object : OnSelectedChanged {
                    override fun selectedChanged() {
                        // A null selection hides both pickers, since null equals neither source
                        // value.
                        val value = sourceCombo.selectedValue as Int?
                        _customerCombo?.isVisible = value == PriceSourceType.AppCardCustomer.value
                        _customerGroupCombo?.isVisible = value == PriceSourceType.AppCardCustomerPriceGroup.value
                    }
                })

                val priceProductMode = WizardHelper.addCheckBoxControl(this, panel, 2, _individualPrice, "PriceProductMode", PriceProductModeLable)
                // Checked shows the price-list combo and the two WithProductPrice boxes and hides
                // the manual net/gross boxes; unchecked does the reverse. The fields are read when
                // the listener fires, so they may be assigned below.
                priceProductMode.setOnCheckedChangeListener { _, isChecked ->
                    _priceCombo?.isVisible = isChecked
                    _netPriceWithProductPrice?.isVisible = isChecked
                    _grossPriceWithProductPrice?.isVisible = isChecked
                    _netPrice?.isVisible = !isChecked
                    _grossPrice?.isVisible = !isChecked
                }

                val commonPriceData = EntityData()
                // Passes the price's productPriceList to the price combo's data under
                // ProductPrice, alongside its repository query.
                commonPriceData.setValue(Entity(EntityType.ProductPrice.value), "ProductPriceList", _individualPrice?.productPriceList)

                _priceCombo = WizardHelper.addRepositoryComboBoxControl(this, panel, 3, _individualPrice, "PriceId", RepositoryType.PriceList, NameLabel, "Name", "PriceId", true, commonPriceData, true)
                _priceCombo?.isEnableClear = false
                // The combo starts visible only when priceProductMode is on. The checkbox listener
                // then keeps it in step.
                _priceCombo?.isVisible = _individualPrice?.priceProductMode == true
                _netPrice = WizardHelper.addNumericTextBoxControl(this, panel, 4, _individualPrice, "NetPrice", NetLabel, true, 2, false, true)
                // These tests use == true / == false, so when priceProductMode is null none of the
                // price inputs starts visible until the checkbox is toggled.
                _netPrice?.isVisible = _individualPrice?.priceProductMode == false
                _grossPrice = WizardHelper.addNumericTextBoxControl(this, panel, 5, _individualPrice, "GrossPrice", GrossLabel, true, 2, false, true)
                _grossPrice?.isVisible = _individualPrice?.priceProductMode == false
                _netPriceWithProductPrice = WizardHelper.addNumericTextBoxControl(this, panel, 6, _individualPrice, "NetPriceWithProductPrice", NetLabel, true, 2, false, false)
                _netPriceWithProductPrice?.isVisible = _individualPrice?.priceProductMode == true
                _grossPriceWithProductPrice = WizardHelper.addNumericTextBoxControl(this, panel, 7, _individualPrice, "GrossPriceWithProductPrice", GrossLabel, true, 2, false, false)
                _grossPriceWithProductPrice?.isVisible = _individualPrice?.priceProductMode == true
            }
            step.addControl(panel, ControlLayoutInfo(1, null))
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
        return step
    }

    public override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // The delete item is added only in edit mode and only when the base class lets the menu
        // show; true is returned either way.
        if (super.onPrepareOptionsMenu(menu) && _isEdition)
            menu.add(1, MenuDelete, 0, WaproDictionary.MenuDeleteLabel)
                    .setIcon(ResourcesCompat.getDrawable(resources, R.drawable.ico_delete, null))
        return true
    }

    public override fun onOptionsItemSelected(item: MenuItem): Boolean {
        try {
            // Only the item added in onPrepareOptionsMenu is handled here; any other item goes to
            // the base class, and an exception reports it as not handled.
            if (item.itemId == MenuDelete) {
                askForDelete()
                return true
            }
            return super.onOptionsItemSelected(item)
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
            return false
        }
    }

    private fun deletePosition() {
        try {
            // Only the state of the held price object changes; nothing is written to the container
            // and no result is set before finishing.
            _individualPrice?.state = EntityState.Deleted
            finish()
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
    }

    private fun askForDelete() {
        // The dialog is created on first use and reused; only the yes answer has a listener, so
        // declining just closes it.
        if (_closeQuestionDialog == null) _closeQuestionDialog = QuestionDialog()
        _closeQuestionDialog?.showDialog(this, DeleteTitle, DeleteMessage, _deletePositionYesClick, null)
    }

    private val _deletePositionYesClick: OnClickListener = object : OnClickListener {
        override fun onClick(view: View): Boolean {
            deletePosition()
            return true
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Each key is written only when its value is non-null, and restoring needs KEY_SOURCE_ID;
        // for example, a price with a null sourceId is treated as new after recreation.
        if (_isEdition) {
            _priceSourceType.value?.let { outState.putInt(KEY_SOURCE_TYPE, it) }
            _individualPrice?.sourceId?.let { outState.putInt(KEY_SOURCE_ID, it) }
            _individualPrice?.productUniqueId?.let { outState.putInt(KEY_PRODUCT_UNIQUE_ID, it) }
        }
    }

    companion object {
        /**
         * The same id is used to add the delete item and to recognise it when selected.
         */
        private const val MenuDelete = 201
        private const val DeleteTitle = "Usuwanie ceny"
        private const val DeleteMessage = "Czy chcesz usunąć wybraną cenę?"
        private const val KEY_PRODUCT_UNIQUE_ID = "productUniqueId"
        private const val KEY_SOURCE_TYPE = "sourceType"
        private const val KEY_SOURCE_ID = "sourceId"
        private const val NameLabel = "Cennik"
        private const val GroupLabel = "Grupa kontrahenta"
        private const val CustomerLabel = "Kontrahent"
        private const val PriceKindLabel = "Rodzaj"
        private const val NetLabel = "Netto"
        private const val GrossLabel = "Brutto"
        private const val PriceProductModeLable = " Czy z cennika"
        private const val FilterCustomerClassificationLabel = "Klasyfikacja"
        private const val FilterCustomerGroupLabel = "Grupa cenowa"
        private const val FilterCustomerTypeLabel = "Typ kontrahenta"
        private const val StepBaseInformationTitle = "Cena indywidualna"
    }
}
