/*
 * Presents a document's products and its detail lines as one indexed list: positions below the
 * product count map to products, and later positions map to details. setLists or setDetailsList
 * must run first. They build a product lookup keyed by unique id, and refresh() links each detail
 * to its product and caches both counts, which every index method reads. getDocumentDetailModel
 * turns a position into a DocumentDetailModel, taken from a pool except in the MobileStorekeeper
 * variant, and free() hands pooled ones back. Adding and clearing details go through the wrapped
 * Document, and the cached counts are updated afterwards.
 */
package pl.zallatia.android.opt.domain.model

import ZallaTia.Common.Exception.ExceptionHandler
import pl.zallatia.android.opt.domain.pool.DocumentDetailModelPoolFactory
import pl.zallatia.android.opt.infrastructure.Pool
import pl.zallatia.android.wapromobile.ApplicationVariant
import pl.zallatia.android.wapromobile.Variant
import pl.zallatia.android.wapromobile.cacheddictionary.ParameterManager
import pl.zallatia.android.wapromobile.entity.document.Document
import pl.zallatia.android.wapromobile.entity.document.DocumentDetail
import pl.zallatia.android.wapromobile.entity.location.Location
import pl.zallatia.android.wapromobile.entity.parameter.ParameterType
import pl.zallatia.android.wapromobile.entity.sku.TradeOperationType

class DocumentModel(document: Document) {
    /**
     * JvmName renames the Java getter so it does not clash with the explicit getDocument() below;
     * the other renamed accessors avoid the same clash with their get functions.
     */
    @get:JvmName("documentValue")
    var document: Document = document
        private set
    @get:JvmName("productArrayValue")
    @set:JvmName("setmProductArray")
    var productArray: MutableMap<Int, Product>? = null
    @get:JvmName("productsValue")
    var products:List<Product>? = null
        private set
    /**
     * Cached sizes of products and details (detailsSize below). Only refresh(),
     * addDocumentDetail() and clear() update them, so the index methods work from these counts
     * even if the lists change elsewhere.
     */
    private var productsSize = 0
    @get:JvmName("detailsValue")
    var details: List<DocumentDetail>? = null
        private set

    fun getDocument(): Document = document
    fun getmProductArray(): MutableMap<Int, Product>? = productArray
    fun getProducts(): List<Product>? = products
    fun getmDetails(): List<DocumentDetail>? = details
    private var detailsSize = 0
    var location: Location? = null

    val currencySign: String get() { return this.document.currencySymbol }

    @get:JvmName("getmDocumentDetailModelPool")
    val documentDetailModelPool = Pool<DocumentDetailModel>(DocumentDetailModelPoolFactory(), MAX_DOCUMENT_DETAILS_MODEL)

    companion object  {
        private const val MAX_DOCUMENT_DETAILS_MODEL = 20

        // Read once, when the companion is initialized; in this variant models are created fresh
        // instead of drawn from the pool.
        private val isMobileStorekeeper = Variant.getVariant() == ApplicationVariant.MobileStorekeeper
    }

    fun setLists(products: List<Product>, details: List<DocumentDetail>){
        this.products = products
        setDetailsList(details)
    }

    /**
     * Products must already be set: with none, the lookup stays empty and refresh() sets every
     * detail's product to null.
     */
    fun setDetailsList(details: List<DocumentDetail>) {
        this.details = details
        val pa = HashMap<Int, Product>()
        for (p in this.products ?: mutableListOf<Product>()){
            pa.put(p.uniqueIdKt, p)
        }
        this.productArray = pa
        this.refresh()
    }

    /**
     * Empties the details list in place when it is mutable, so any other holder of that list sees
     * it emptied too. It then drops both references and zeroes the counts; products stays
     * assigned, but getCount() returns 0 until the next refresh.
     */
    @Throws(Exception::class)
    fun clear() {

        (this.details as? MutableList<DocumentDetail>)?.clear()
        this.productArray?.clear()

        this.details = null
        this.productArray = null

        this.productsSize = 0;
        this.detailsSize = 0;

        document.clearDocumentDetailsList()
        document.calculateValue()
        document.reloadWarehouse()
    }

    fun hasDocumentDetail(index: Int): Boolean {
        // Example: 3 products and 2 details give the range 3..4; with no details the range is
        // empty and the result is false.
        return index in this.productsSize..(this.productsSize + this.detailsSize - 1)
    }

    private fun getProduct(productUniqueId: Int): Product? {
        return this.productArray?.get(productUniqueId)
    }

    fun getDocumentDetailModel(index : Int) : DocumentDetailModel {
        var productIndex = getProductIndex(index);
        var documentDetailIndex = getDocumentDetailIndex(index);
        var documentDetailModel : DocumentDetailModel;
        if (productIndex > -1) {
            documentDetailModel = if (DocumentModel.isMobileStorekeeper) DocumentDetailModel() else documentDetailModelPool.newObject();
            var product = this.products!![productIndex];
            documentDetailModel.product = product;
            // A product row has no detail yet, which is marked by DocumentDetail.EMPTY.
            documentDetailModel.documentDetail = DocumentDetail.EMPTY;
            var unitId: Int? = null

            var detailSaveMode: Int = 0;
            try {
                // If reading the parameter fails, the mode stays 0 and the default branch below
                // chooses the unit.
                detailSaveMode = ParameterManager.getInteger(ParameterType.DetailSaveMode, 0);
            } catch (ex: Exception) {
                ExceptionHandler.handleException(ex);
            }

            var tradeOperationType = this.document.tradeOperationType;

            // Modes 2 and 3 prefer the base unit; otherwise the unit depends on the mode and the trade direction
            if (detailSaveMode == 2 || detailSaveMode == 3) {
                unitId = product.unitKt?.unitId
            }

            // Modes 2 and 3 reach the default branch when the product has no base unit. Example:
            // mode 5 on a purchase document takes the purchase unit, while mode 4 on the same
            // document takes the base unit.
            if (unitId == null) {
                when (detailSaveMode) {
                    4 -> {
                        unitId = if (tradeOperationType == TradeOperationType.Sale)
                            product.saleUnitKt?.unitId
                        else
                            product.unitKt?.unitId
                    }

                    5 -> {
                        unitId = if (tradeOperationType == TradeOperationType.Sale)
                            product.unitKt?.unitId
                        else
                            product.purchaseUnitKt?.unitId
                    }

                    else -> {
                        unitId = if (tradeOperationType == TradeOperationType.Sale)
                            product.saleUnitKt?.unitId
                        else
                            product.purchaseUnitKt?.unitId
                    }
                }
            }


            documentDetailModel.unitId = unitId

            val currentLocation = this.location
            // The location is assigned only when one is set; otherwise the model's location is
            // left untouched.
            if (currentLocation != null) {
                documentDetailModel.location = currentLocation
            }
        }
        else if (documentDetailIndex > -1) {
            documentDetailModel = if (DocumentModel.isMobileStorekeeper) DocumentDetailModel() else documentDetailModelPool.newObject();
            var documentDetail: DocumentDetail = this.details!![documentDetailIndex]

            documentDetailModel.documentDetail = documentDetail;
            documentDetailModel.product = documentDetail.productOpt
        }
        else {
            // Out-of-range positions get the shared EMPTY instance, which is never given an index.
            documentDetailModel = DocumentDetailModel.EMPTY
        }

        if (documentDetailModel !== DocumentDetailModel.EMPTY)
            documentDetailModel.index = index;

        return documentDetailModel;
    }

    /**
     * Uses the same routing as getDocumentDetailModel but returns only the product, without taking
     * a model from the pool; returns null for out-of-range positions.
     */
    fun getDocumentDetailModelProduct(index : Int) : Product? {
        var productIndex = getProductIndex(index);
        var documentDetailIndex = getDocumentDetailIndex(index);

        if (productIndex > -1)
            return this.products!![productIndex];
        else if (documentDetailIndex > -1)
            return this.details!![documentDetailIndex].productOpt;

        return null;
    }

    /**
     * Returns null for product positions and for out-of-range positions.
     */
    fun getDocumentDetailId(index : Int) : Int? {
        val documentDetailIndex = getDocumentDetailIndex(index);

        if (documentDetailIndex > -1)
            return this.details!![documentDetailIndex].documentDetailId;

        return null
    }

    /**
     * EMPTY counts as existing, and a model that already holds a detail returns false. Otherwise
     * the result is true only when some non-duplicate detail has the model's product unique id.
     */
    fun existsDocumentDetail(documentDetailModel: DocumentDetailModel): Boolean {
        if (documentDetailModel === DocumentDetailModel.EMPTY)
            return true;

        if (!documentDetailModel.hasDocumentDetail()) {
            val product = documentDetailModel.product ?: return false

            for (dd in this.details ?: mutableListOf<DocumentDetail>()) {
                if (dd != null) {
                    val productUniqueId = dd.productUniqueId;
                    val uniqueId = product.uniqueIdKt;

                    if (productUniqueId == uniqueId && !dd.isDuplicate)
                        return true;
                }
            }
        }

        return false;
    }

    fun getCount() : Int {
        return this.productsSize + this.detailsSize;
    }

    /**
     * Use for models obtained from getDocumentDetailModel so the pool can reuse them.
     */
    fun free(documentDetailModel : DocumentDetailModel) {
        documentDetailModelPool.free(documentDetailModel);
    }

    protected fun getProductIndex(index : Int) : Int {
        if (index < this.productsSize)
            return index;

        return -1;
    }

    protected fun getDocumentDetailIndex(index : Int) : Int {
        var documentDetailIndex = -1;

        if (index >= this.productsSize && index - this.productsSize < this.detailsSize)
            documentDetailIndex = index - this.productsSize;

        return documentDetailIndex;
    }

    /**
     * Errors from Document.addDetail are handled and the counts are still refreshed. The returned
     * position is the last one, e.g. 3 products and 3 details after the add give 5.
     */
    fun addDocumentDetail(documentDetail: DocumentDetail, calculateValue: Boolean): Int {

        try {
            this.document.addDetail(documentDetail, calculateValue)
        } catch (ex: Exception) {
            ExceptionHandler.handleException(ex);
        }

        this.detailsSize = this.details?.size ?: 0

        this.refresh();

        return this.productsSize + this.detailsSize - 1;
    }

    /**
     * Links each detail that has a product unique id to the matching product, or to null if none
     * matches, then recaches both counts.
     */
    fun refresh() {
        for (dd in this.details ?: mutableListOf()) {
            var productUniqueId: Int? = dd.productUniqueId
            if (productUniqueId != null)
                dd.productOpt = this.getProduct(productUniqueId)

        }

        this.productsSize = this.products?.size ?: 0
        this.detailsSize = this.details?.size ?: 0
    }

    /**
     * Does nothing when no details list is set.
     */
    @Throws(Exception::class)
    fun clearErrors() {
        for (dd in this.details ?: mutableListOf()) {
            dd.setisFlag(false)
        }
    }

}
