/*
 * Works out the price, unit and stock figures for one line of a document. The constructor fixes
 * the trade operation type, builds one CalculatedPrice for the document's customer and reads save
 * mode and decimal places from ParameterManager. prepareData has to run for each line before
 * price, unit, stock or price type are read. It fills the shared fields from an existing detail or
 * from a unit chosen by DetailSaveMode, converts stock into that unit and recalculates prices when
 * needed. The price getter hands out pooled Price objects that callers give back through free.
 */
package pl.zallatia.android.opt.domain.service

import android.graphics.Bitmap
import java.math.BigDecimal
import java.util.Date
import pl.zallatia.android.opt.domain.model.DocumentDetailModel
import pl.zallatia.android.opt.domain.model.Price
import pl.zallatia.android.opt.domain.model.Product
import pl.zallatia.android.opt.domain.model.Unit
import pl.zallatia.android.opt.domain.pool.PricePoolFactory
import pl.zallatia.android.opt.infrastructure.Pool
import pl.zallatia.android.wapromobile.ApplicationVariant
import pl.zallatia.android.wapromobile.SysUtils
import pl.zallatia.android.wapromobile.Variant
import pl.zallatia.android.wapromobile.cacheddictionary.ParameterManager
import pl.zallatia.android.wapromobile.entity.attributes.AttributeBL
import pl.zallatia.android.wapromobile.entity.dictionary.MeasureUnit
import pl.zallatia.android.wapromobile.entity.document.AppCardIdentifier
import pl.zallatia.android.wapromobile.entity.document.Document
import pl.zallatia.android.wapromobile.entity.document.DocumentStatus
import pl.zallatia.android.wapromobile.entity.document.DocumentType
import pl.zallatia.android.wapromobile.entity.document.FinancialDocument
import pl.zallatia.android.wapromobile.entity.parameter.ParameterType
import pl.zallatia.android.wapromobile.entity.product.ProductTypeType
import pl.zallatia.android.wapromobile.entity.product.ProductUnit
import pl.zallatia.android.wapromobile.entity.sku.CalculatedPrice
import pl.zallatia.android.wapromobile.entity.sku.CalculatedPriceType
import pl.zallatia.android.wapromobile.entity.sku.PriceForm
import pl.zallatia.android.wapromobile.entity.sku.TradeOperationType

class DocumentDetailService(private val mDocument: Document) {
    /**
     * Prices are kept as Float. prepareData rounds them to 2 places, and a zero value there makes
     * the price eligible for recalculation.
     */
    private var mNetPrice = 0.0f
    private var mGrossPrice = 0.0f
    private var mPriceType: CalculatedPriceType? = null
    private var mTradeOperationType: TradeOperationType
    private var mLocalStock = 0.0
    private var mAvailableStock = 0.0
    private val mCalculatedPrice: CalculatedPrice
    /**
     * Reused Price instances, sized by MAX_POOL (20). The price getter takes from this pool and
     * free returns to it.
     */
    private val mPricePool = Pool<Price>(PricePoolFactory(), MAX_POOL)
    /**
     * Passed to CalculatedPrice.calculate. It is false only when DetailSaveMode is exactly -1, so
     * a missing parameter (null) or a value of 3 both give true.
     */
    private var mUseConversionRate = false
    private var mUnit: Unit? = null
    /**
     * Precision used when adding a line's previous quantity back into available stock.
     */
    private var mDecimalPlaces = 2
    private var mMeasureUnit: MeasureUnit? = null
    private val attributeBL = AttributeBL(AppCardIdentifier.ProductPhoto)

    init {
        // A document without a trade operation type is treated as a sale.
        var tradeOperationType: TradeOperationType? = mDocument.tradeOperationType
        mTradeOperationType = tradeOperationType ?: TradeOperationType.Sale

        // RW and Mw documents are always priced as purchases, overriding the document's own type.
        if (mDocument.type == DocumentType.RW.value) {
            mTradeOperationType = TradeOperationType.Purchase
        } else if (mDocument.type == DocumentType.Mw.value) {
            mTradeOperationType = TradeOperationType.Purchase
        }

        // Built after the override, so the calculator always sees the adjusted trade operation
        // type.
        mCalculatedPrice = CalculatedPrice(mDocument.customer, mTradeOperationType)

        val saveMode = ParameterManager.getInteger(ParameterType.DetailSaveMode)
        mUseConversionRate = (saveMode == null || saveMode != -1)

        // If reading the parameter throws or returns null, the precision stays at 2.
        try {
            val decPlaces = ParameterManager.getInteger(ParameterType.QuantityDecPlaces)
            mDecimalPlaces = decPlaces ?: 2
        } catch (e: Exception) {
            mDecimalPlaces = 2
        }
    }

    val unit: MeasureUnit?
        get() = mMeasureUnit

    val price: Price
        get() {
            // Each read takes a separate pooled object and fills it from the last prepareData
            // result, so the caller should hand it back with free.
            val price = mPricePool.newObject()

            price.netPrice = mNetPrice.toDouble()
            price.grossPrice = mGrossPrice.toDouble()

            val currencyConverter = mDocument.currencyConverter
            // A missing converter counts as 1.0, which makes the currency prices equal to the home
            // prices.
            val currencyDouble = currencyConverter?.toDouble() ?: 1.0

            // PLN documents get zero currency prices. Otherwise the home price is divided by the
            // converter, so net 100 with converter 4 gives a currency net of 25.
            if (FinancialDocument.isPLN(mDocument.currencySymbol)) {
                price.currencyNetPrice = 0.0
                price.currencyGrossPrice = 0.0
            } else {
                price.currencyNetPrice = mNetPrice / currencyDouble
                price.currencyGrossPrice = mGrossPrice / currencyDouble
            }

            return price
        }

    fun getPriceType(): CalculatedPriceType? {
        return mPriceType
    }

    fun getLocalStock(): Double {
        return mLocalStock
    }

    fun getAvailableStock(): Double {
        return mAvailableStock
    }

    /**
     * Resets the measure unit and prices for a new line. If the model has no product, it returns
     * early, and the stocks and price type keep their values from the previous call.
     */
    fun prepareData(documentDetailModel: DocumentDetailModel, userQuantity: Double) {

        mMeasureUnit = null

        var unitId: Int? = null
        var conversionRate: BigDecimal? = null

        mNetPrice = 0.0f
        mGrossPrice = 0.0f

        val priceForm = PriceForm.getPriceForm(mDocument.priceForm)

        val product = documentDetailModel.product ?: return
        val categoryId = product.categoryKt?.categoryId
        // Uses sale tax for sales and purchase tax for every other trade type. It is used only
        // when VAT is re-applied below.
        val productTaxValue = BigDecimal.valueOf(
            if (mTradeOperationType == TradeOperationType.Sale) product.taxSaleValueKt else product.getTaxPurchaseValue()
        )
        val productConversionRate = product.conversionRateKt

        if (product.productTypeKt != ProductTypeType.Service.value) {
            // The quantity the user is entering is added to local stock. Services carry no stock,
            // so both figures are zeroed for them.
            mLocalStock = product.getLocalStock() + userQuantity
            mAvailableStock = product.getAvailableStock()
        } else {
            mAvailableStock = 0.0
            mLocalStock = 0.0
        }

        when {
            // Editing an existing line: the unit, rate, prices and price type come from the stored
            // detail instead of the product.
            documentDetailModel.hasDocumentDetail() -> {
                unitId = documentDetailModel.documentDetail?.unitId
                conversionRate = documentDetailModel.documentDetail?.conversionRate
                mNetPrice = documentDetailModel.documentDetail?.netPrice?.toFloat() ?: 0.0f
                mGrossPrice = documentDetailModel.documentDetail?.grossPrice?.toFloat() ?: 0.0f
                val priceType = documentDetailModel.documentDetail?.priceType
                mPriceType =
                    if (priceType == null) CalculatedPriceType.PriceNoPrice else CalculatedPriceType.getProductPriceType(priceType)

                val previousQuantity = documentDetailModel.documentDetail?.previousQuantity?.toFloat() ?: 0.0f

                // The quantity this line already reserved is returned to available stock in the
                // product's base measure. For example, a previous quantity of 10 with a product
                // conversion rate of 5 adds 2. This is skipped for documents received for edit.
                if (previousQuantity > 0) {
                    val receivedForEdit =
                        if (mDocument.status == DocumentStatus.KReceivedForEdit.value) true else false

                    val warehouseDocumentId = documentDetailModel.documentDetail?.warehouseDocumentId
                    val warehouseDocument =
                        if (warehouseDocumentId != null) Document.find(warehouseDocumentId) else null

                    // Quantity already booked by a PW/PZ warehouse document is not returned to the stock
                    val isWarehouseReceipt = warehouseDocument != null &&
                            (DocumentType.PW == DocumentType.getType(warehouseDocument.type ?: -1) ||
                                    DocumentType.PZ == DocumentType.getType(warehouseDocument.type ?: -1))

                    if (!isWarehouseReceipt && !receivedForEdit) {
                        mAvailableStock += SysUtils.zaokr(
                            previousQuantity / productConversionRate,
                            mDecimalPlaces
                        )
                    }
                }
            }
            else -> {
                // New line: the unit follows DetailSaveMode, which defaults to 0. Modes 2 and 3
                // prefer the base unit and fall back to the sale or purchase unit. Mode 4 uses the
                // sale unit for sales and the base unit otherwise. Mode 5 uses the base unit for
                // sales and the purchase unit otherwise. Any other mode uses the sale or purchase
                // unit.
                val detailSaveMode =
                    ParameterManager.getInteger(ParameterType.DetailSaveMode, 0)

                unitId = when (detailSaveMode) {
                    2, 3 -> product.unitKt?.unitId ?: when (mTradeOperationType) {
                        TradeOperationType.Sale -> product.saleUnitKt?.unitId
                        else -> product.purchaseUnitKt?.unitId
                    }
                    4 -> when (mTradeOperationType) {
                        TradeOperationType.Sale -> product.saleUnitKt?.unitId
                        else -> product.unitKt?.unitId
                    }
                    5 -> when (mTradeOperationType) {
                        TradeOperationType.Sale -> product.unitKt?.unitId
                        else -> product.purchaseUnitKt?.unitId
                    }
                    else -> when (mTradeOperationType) {
                        TradeOperationType.Sale -> product.saleUnitKt?.unitId
                        else -> product.purchaseUnitKt?.unitId
                    }
                }

                // A null unitId is looked up as 0. When no ProductUnit matches, the product's own
                // conversion rate is used.
                val productUnit =
                    ProductUnit.find(product.uniqueIdKt, unitId ?: 0)
                conversionRate = if (productUnit != null) {
                    productUnit.conversionRate
                } else {
                    BigDecimal.valueOf(productConversionRate)
                }

            }
        }

        // A null rate becomes 0.0, which skips the division so stock stays in the base unit.
        val conversionRateValue = conversionRate?.toDouble() ?: 0.0

        if (conversionRateValue > 0) {
            // Stock is expressed in the chosen unit and rounded to 2 places, not to
            // mDecimalPlaces. For example, 24 pieces at a rate of 12 gives 2.0.
            mAvailableStock = SysUtils.zaokr(mAvailableStock / conversionRateValue, 2)
            mLocalStock = SysUtils.zaokr(mLocalStock / conversionRateValue, 2)
        }

        // mMeasureUnit stays null when no unit was resolved.
        if (unitId != null) {
            mMeasureUnit = MeasureUnit.find(unitId)
        }

        // Always the product's base unit, independent of the unitId chosen above.
        mUnit = product.unitKt


        // Only the MobileTrader variant consults ViewPurchasePrices; every other variant leaves
        // this false.
        val updatePurchasePrices =
            if (Variant.getVariant() == ApplicationVariant.MobileTrader) ParameterManager.getBoolean(
                ParameterType.ViewPurchasePrices
            ) else false

        // Jesli dokument jest zaplacony punktami to rowniez nie wylicz cen
        if (documentDetailModel.documentDetail?.paidWithPoints != true && ((priceForm == PriceForm.KNetto && mNetPrice == 0.0f) ||
                    (priceForm == PriceForm.KBrutto && mGrossPrice == 0.0f) || (updatePurchasePrices && (mDocument.type == DocumentType.PZ.value || mDocument.type == DocumentType.PW.value || mDocument.type == DocumentType.ZamowienieDost.value)))
        ) {

            // Recalculation runs when the price in the document's price form is zero, or when
            // purchase prices are updated on PZ, PW or ZamowienieDost documents. The detail's
            // conversion rate, and a unitId of 0 when none was found, go to the calculator.
            mCalculatedPrice.initialize(
                product.productIdKt,
                product.uniqueIdKt,
                categoryId,
                product.isDiscountable,
                product.promoDateBeginKt,
                product.promoDateEndKt,
                BigDecimal.valueOf(product.promoNetPriceKt),
                BigDecimal.valueOf(product.promoGrossPriceKt),
                product.isPromoPriceDiscountable,
                BigDecimal.valueOf(product.taxSaleValueKt),
                BigDecimal.valueOf(product.getTaxPurchaseValue()),
                product.unitKt?.unitId ?: 0,
                product.defaultPriceIdKt,
                BigDecimal.valueOf(product.getPurchaseNetPrice()),
                BigDecimal.valueOf(product.getPurchaseGrossPrice()),
                unitId ?: 0,
                conversionRate,
                BigDecimal.valueOf(product.promoDiscountPercentKt),
                product.productTypeKt
            )

            // Prices are evaluated at the current time, so promotion dates are checked against
            // now.
            mCalculatedPrice.calculate(Date(), mUseConversionRate)

            // Net-form documents re-set the net price with productTaxValue when RecountVAT is on
            // or no gross price came back. Gross-form documents do the same with the gross price.
            if (priceForm == PriceForm.KNetto) {
                if (ParameterManager.getBoolean(
                        ParameterType.RecountVAT,
                        false
                    ) || mCalculatedPrice.grossPrice == null
                ) {
                    mCalculatedPrice.setNetPrice(mCalculatedPrice.netPrice, productTaxValue)
                }
            } else {
                if (ParameterManager.getBoolean(
                        ParameterType.RecountVAT,
                        false
                    ) || mCalculatedPrice.netPrice == null
                ) {
                    mCalculatedPrice.setGrossPrice(mCalculatedPrice.grossPrice, productTaxValue)
                }
            }
            // A null calculated price becomes 0. Both prices are rounded to 2 places before being
            // stored as Float.
            mNetPrice = SysUtils.zaokr(
                (if (mCalculatedPrice.netPrice == null) 0.0 else mCalculatedPrice.netPrice!!.toDouble()),
                2
            ).toFloat()
            mGrossPrice = SysUtils.zaokr(
                (if (mCalculatedPrice.grossPrice == null) 0.0 else mCalculatedPrice.grossPrice!!.toDouble()),
                2
            ).toFloat()
            // The calculator's price type replaces any type taken from the detail.
            mPriceType = mCalculatedPrice.priceType
        }

        // Clamped only after every adjustment, so reserved quantities are added back before the
        // floor applies.
        if (mAvailableStock < 0.0) mAvailableStock = 0.0
    }

    /**
     * Returns a Price obtained from the price getter so the pool can hand it out again.
     */
    fun free(obj: Price) {
        mPricePool.free(obj)
    }

    fun getThumbnailBitmap(product: Product): Bitmap? {

        // The photo attribute is fetched by catalog index only once per product. Later calls
        // return the cached thumbnail, which may be null.
        if (!product.thumbnailIsLoad()) {
            val attributeValue = attributeBL.getProductFirstPhotoAttributeValue(
                product.catalogIndexKt
            )
            product.setThumbnail(attributeValue?.thumbnail)
            product.setAttributeBinaryValue(attributeValue)
        }

        return product.thumbnail
    }

    val currentProductUnit: Unit?
        get() = mUnit

    /**
     * Both purchase prices read the calculator's current state, so they reflect the most recent
     * calculate call.
     */
    val productWarehousePurchaseNetPrice: BigDecimal?
        get() = mCalculatedPrice.getProductWarehousePurchaseNetPrice()
    ;

    val productWarehousePurchaseGrossPrice: BigDecimal?
        get() = mCalculatedPrice.getProductWarehousePurchaseGrossPrice()
    ;


    companion object {
        private const val MAX_POOL = 20

        private const val FLOAT_ZERO = 0.0f
    }
}
