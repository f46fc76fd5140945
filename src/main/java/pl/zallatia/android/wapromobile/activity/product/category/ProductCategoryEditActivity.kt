/*
 * Wizard screen that edits an existing product category or creates a new one, with a single step
 * holding a name text box. The category comes from the application's container data keyed by this
 * window type, else from the id in the saved state, and a new empty ProductCategory is used when
 * neither yields one. The wizard is built first, but its step is added only after the category is
 * resolved, because the text box binds to that object. Saving persists the category on the
 * database write executor and waits for it, reloads the cached dictionaries and returns the id to
 * the caller with RESULT_OK.
 */
package pl.zallatia.android.wapromobile.activity.product.category

import ZallaTia.Common.ControlLayoutInfo
import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Controls.Wizard.OnEndClicked
import ZallaTia.Controls.Wizard.OnSaveClicked
import ZallaTia.Controls.Wizard.Step
import ZallaTia.Controls.Wizard.Wizard
import ZallaTia.Replication.DBExecutor

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.core.content.ContextCompat

import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.WaproMobileApplication
import pl.zallatia.android.wapromobile.activity.BaseEditActivity
import pl.zallatia.android.wapromobile.activity.WindowType
import pl.zallatia.android.wapromobile.cacheddictionary.CachedDictionaryManager
import pl.zallatia.android.wapromobile.control.WizardHelper
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.dictionary.ProductCategory
import pl.zallatia.android.wapromobile.utils.Validate

class ProductCategoryEditActivity : BaseEditActivity() {

    companion object {
        private const val KEY_CATEGORY_ID = "categoryId"


        private const val WizardTitle = "Kategoria asortymentowa"
        private const val StepBaseInformationTitle = "Kategoria asortymentowa"
        private const val NameLabel = "Nazwa"
    }

    private var _productCategory: ProductCategory? = null
    /**
     * Assigned in initializeWizard, which onCreate calls before anything else touches the wizard,
     * including the click listeners.
     */
    private lateinit var _wizard: Wizard

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setWindowTitle(WizardTitle)

        initializeWizard()

        try {
            val waproApplication = application as WaproMobileApplication
            // Container data has priority; the saved id is read only when this returns null.
            val entityData = waproApplication.getContainerData(WindowType.ProductCategoryEditActivity.getValue()) as EntityData?

            if (entityData != null) {
                val entity = Entity(EntityType.ProductCategory.getValue())
                try {
                    val productCategory = entityData.getFirstElement(entity) as ProductCategory?
                    _productCategory = productCategory
                    Validate.notNull(productCategory)

                } catch (e: Exception) {
                    ExceptionHandler.handleException(e)
                }

            } else if (savedInstanceState != null && savedInstanceState.containsKey(KEY_CATEGORY_ID)) {
                try {
                    _productCategory = ProductCategory.find(savedInstanceState.getInt(KEY_CATEGORY_ID))
                } catch (e: Exception) {
                    ExceptionHandler.handleException(e)
                }

            }

            // No category passed in: a new one is created
            if (_productCategory == null)
                _productCategory = ProductCategory()

        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }

        try {
            val stepBaseInformation = createBaseInformationStep()
            // Must follow the category lookup above, since the step's text box is bound to
            // _productCategory when it is created.
            _wizard.addControl(stepBaseInformation, ControlLayoutInfo(1, null))
            _wizard.afterInitialize()
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }

    }

    private fun initializeWizard() {
        val content = LinearLayout(this)
        content.setOrientation(LinearLayout.VERTICAL)
        content.setLayoutParams(
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )

        _wizard = Wizard(this)
        _wizard.setMenuCancelIcon(ContextCompat.getDrawable(this, R.drawable.ico_cancel))
        _wizard.setOnSaveClicked(_saveClicked)
        _wizard.setOnEndClicked(_endClicked)
        content.addView(_wizard)

        setContentView(content)
    }

    private val _saveClicked = object : OnSaveClicked {
        override fun saveClicked() {
            save()
        }
    }

    /**
     * Runs from the wizard's save button; the category is not null here because onCreate replaces
     * a missing one with a new instance.
     */
    private fun save() {

        // get() blocks until the write task finishes, so the id read below is taken after the
        // write; an exception from persistSync comes out of get() wrapped in an
        // ExecutionException.
        DBExecutor.getDatabaseWriteExecutor().submit { _productCategory!!.persistSync() }.get()

        // Reloads cached dictionaries after the write, so lists read through them can pick up the
        // changed category.
        CachedDictionaryManager.getInstance().initialize()

        val intentData = Intent()

        // 0 is sent when a failed write leaves the id null.
        intentData.putExtra(KEY_CATEGORY_ID, _productCategory!!.getCategoryId() ?: 0)

        setResult(Activity.RESULT_OK, intentData)

        finish()
    }

    /**
     * Uses the same key as onCreate, so a recreated window finds a category that already has an
     * id.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (_productCategory != null)
            if (_productCategory!!.getCategoryId() != null)
                outState.putInt(KEY_CATEGORY_ID, _productCategory!!.getCategoryId()!!)
    }

    /**
     * Clears the wizard and closes without calling setResult, so the caller receives
     * RESULT_CANCELED.
     */
    private val _endClicked = OnEndClicked {
        _wizard.clear()
        finish()
    }

    private fun createBaseInformationStep(): Step {
        val step = WizardHelper.createStep(
            this,
            StepBaseInformationTitle, StepBaseInformationTitle
        )

        try {

            val groupPanel = WizardHelper.createGroupPanel(this)

            // Binds the category's "Name" property to a text box in row 1 of the group panel.
            WizardHelper.addTextBoxControl(this, groupPanel, 1, _productCategory, "Name", NameLabel, true, true, false)

            step.addControl(groupPanel, ControlLayoutInfo(1, null))

        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }

        return step
    }
}
