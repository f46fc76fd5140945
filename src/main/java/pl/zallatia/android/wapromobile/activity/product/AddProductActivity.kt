/*
 * Edits a new or existing product, together with its warehouse record, in one wizard step, and
 * saves both on the database write thread. onCreate finds the product by the id in the container
 * data or, after a restore, in the saved state; otherwise it prepares a new one. The controls bind
 * straight to the product and warehouse objects, so save only fills defaults and normalizes
 * barcodes before persisting. save returns the product's id to the caller with RESULT_OK.
 */
package pl.zallatia.android.wapromobile.activity.product

import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Replication.DBExecutor

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import java.util.concurrent.Callable

import pl.zallatia.android.wapromobile.ApplicationVariant
import pl.zallatia.android.wapromobile.Variant
import pl.zallatia.android.wapromobile.WaproMobileApplication
import pl.zallatia.android.wapromobile.activity.BaseEditActivity
import pl.zallatia.android.wapromobile.activity.EditWizard
import pl.zallatia.android.wapromobile.activity.WindowType
import pl.zallatia.android.wapromobile.control.WizardHelper
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.product.ProductWarehouse
import pl.zallatia.android.wapromobile.repository.RepositoryType
import pl.zallatia.android.wapromobile.repository.product.ProductWarehouseRepository

/**
 * Quick product editor of the product list (a new product) and of the product card (the product
 * ProductUniqueId of the container data). Saves at once and returns RESULT_OK with the extra
 * ProductUniqueId; the product's checks (name, category, a unique catalog index) refuse the save.
 */
class AddProductActivity : BaseEditActivity() {
    /**
     * This is null only when loading failed; then no step is built and save does nothing.
     */
    private var _productWarehouse: ProductWarehouse? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setWindowTitle(ProductEditActivity.WizardTitle)
        val wizard = EditWizard.create(this) { save() }
        try {
            val data = (application as WaproMobileApplication).getContainerData(WindowType.AddProductActivity.value) as EntityData?
            val id = data?.getValue(Entity(EntityType.ProductWarehouse.value), "ProductUniqueId") as Int?
                ?: savedInstanceState?.takeIf { it.containsKey(KEY_ID) }?.getInt(KEY_ID)
            // An id that matches no product also leads to a newly prepared product.
            _productWarehouse = (if (id != null) ProductWarehouse.find(id) else null) ?: ProductWarehouse().also { it.preperNew() }
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
        // Without a warehouse record or its product, the screen gets no step.
        val productWarehouse = _productWarehouse ?: return
        val product = productWarehouse.product ?: return
        // The two stocktaking variants hide the trade index box.
        val stocktaking = Variant.getVariant() == ApplicationVariant.MobileStocktakingSoftlab || Variant.getVariant() == ApplicationVariant.MobileStocktakingBest
        EditWizard.addStep(this, wizard, StepTitle) { panel ->
            WizardHelper.addTextBoxControl(this, panel, 1, product, "Name", NameLabel, true, true, true).setHardRequired(true)
            WizardHelper.addRepositoryComboBoxControl(this, panel, 2, product, "CategoryId", RepositoryType.ProductCategoryList,
                CategoryLabel, "Name", "CategoryId", true, EntityData(), true)
            WizardHelper.addTextBoxControl(this, panel, 3, product, "CatalogIndex", CatalogIndexLabel, true, true, false)
            if (!stocktaking)
                WizardHelper.addTextBoxControl(this, panel, 4, product, "TradeIndex", TradeIndexLabel, true, true, false)
            WizardHelper.addRepositoryComboBoxControl(this, panel, 5, productWarehouse, "UnitId", RepositoryType.UnitList,
                UnitLabel, "Name", "UnitId", true, EntityData(), true).also {
                it.setEnableClear(false)
                // The base unit can't be cleared and must be set.
                it.setHardRequired(true)
            }
            WizardHelper.addTextBoxControl(this, panel, 6, product, "Localisation", LocalisationLabel, false, true, false)
            WizardHelper.addTextBoxControl(this, panel, 7, product, "BarCode", BarCodeLabel, false, true, false)
        }
    }

    private fun save() {
        val productWarehouse = _productWarehouse ?: return
        try {
            val product = productWarehouse.product
            // A null trade index, such as when its box was hidden, is saved as empty text.
            if (product != null && product.tradeIndex == null) product.tradeIndex = ""
            // Sale and purchase units default to the base unit, but only when they are unset.
            if (productWarehouse.saleUnitId == null) productWarehouse.saleUnitId = productWarehouse.unitId
            if (productWarehouse.purchaseUnitId == null) productWarehouse.purchaseUnitId = productWarehouse.unitId
            // The list and the card show FullName; a new product's FullName falls back to its Name.
            if (product != null) product.fullName = product.name
            // Barcodes are normalized before saving; for example, "111; 222" is stored as
            // "111;222;".
            if (product != null) product.barCode = keptBarCodes(product.barCode)
            // On the database write thread, with the product written first, so the warehouse row gets the product's own id.
            val saved = DBExecutor.getDatabaseWriteExecutor().submit(Callable {
                product?.persistSync()
                ProductWarehouseRepository(null).modify(productWarehouse) as ProductWarehouse?
            }).get()
            // Future.get blocks until the write ends and rethrows its failure wrapped, so the
            // catch shows the error and the editor stays open. The id comes from the modified row,
            // then from the object itself, and is 0 if both are null.
            val id = saved?.productUniqueId ?: productWarehouse.productUniqueId ?: 0
            setResult(Activity.RESULT_OK, Intent().putExtra(KEY_ID, id))
            finish()
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only an existing id is kept. A new unsaved product has none, so a restore prepares
        // another new product.
        _productWarehouse?.productUniqueId?.let { outState.putInt(KEY_ID, it) }
    }

    companion object {
        /**
         * The same key names the saved-state entry and the result extra.
         */
        private const val KEY_ID = "ProductUniqueId"
        private const val StepTitle = "Dane podstawowe"
        private const val NameLabel = "Nazwa artykułu"
        private const val CategoryLabel = "Kategoria asortymentowa"
        private const val CatalogIndexLabel = "Indeks katalogowy"
        private const val TradeIndexLabel = "Indeks handlowy"
        private const val UnitLabel = "Jednostka podstawowa"
        private const val LocalisationLabel = "Lokalizacja"
        private const val BarCodeLabel = "Kody kreskowe (oddzielone średnikiem ';')"

        /** Codes as typed ("111; 222") in the form the app keeps them, each followed by ';' ("111;222;"), as BarcodeRepository appends them and the scanner looks them up. */
        fun keptBarCodes(codes: String?) = codes.orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }.joinToString("") { "$it;" }
    }
}
