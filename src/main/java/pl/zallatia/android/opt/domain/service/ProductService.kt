/*
 * Computes a product's net and gross price for a chosen unit, and loads its thumbnail. getPrice
 * picks a base price from one of three sources: a fixed promotional price, the default price with
 * a promotional discount, or the plain default price. It then scales that price by the unit's
 * conversion rate unless useBaseUnit is set. Depending on the RecountVAT parameter, it either
 * rebuilds gross from net and the tax rate or scales net and gross on their own. Each Price it
 * returns is taken from the shared pricePool, which is built with MAX_PRICES, and free hands a
 * Price back to that pool. useBaseUnit is set once in init from the DetailSaveMode parameter.
 */
package pl.zallatia.android.opt.domain.service

import ZallaTia.Common.Entity.EntityIdentity

import android.graphics.Bitmap

import pl.zallatia.android.opt.domain.model.Price
import pl.zallatia.android.opt.domain.model.Product
import pl.zallatia.android.opt.domain.model.Unit
import pl.zallatia.android.opt.domain.pool.PricePoolFactory
import pl.zallatia.android.opt.infrastructure.Pool
import pl.zallatia.android.wapromobile.SysUtils
import pl.zallatia.android.wapromobile.cacheddictionary.ParameterManager
import pl.zallatia.android.wapromobile.entity.attributes.AttributeBL
import pl.zallatia.android.wapromobile.entity.dictionary.ProductPrice
import pl.zallatia.android.wapromobile.entity.document.AppCardIdentifier
import pl.zallatia.android.wapromobile.entity.parameter.ParameterType
import pl.zallatia.android.wapromobile.entity.product.ProductUnit
import pl.zallatia.android.wapromobile.entity.sku.CalculatedPriceType
import pl.zallatia.android.wapromobile.repository.product.ProductUnitRepository
import pl.zallatia.android.wapromobile.utils.DateComparator

class ProductService {
    /**
     * Every Price that getPrice returns is drawn from this pool through newObject; a caller that
     * is done with one passes it to free.
     */
    val pricePool: Pool<Price> = Pool<Price>(PricePoolFactory(), MAX_PRICES)
    private val productUnitRepository = ProductUnitRepository(null)

    /**
     * When true, getPrice skips the ProductUnit lookup and the conversion rate stays at 1.0.
     */
    var useBaseUnit = false

    init {
        // True only when DetailSaveMode reads exactly 3; a null value, or any exception while
        // reading it, leaves this false.
        useBaseUnit = try {
            val detailSaveModeEnum =
                ParameterManager.getInteger(ParameterType.DetailSaveMode)
            detailSaveModeEnum != null && detailSaveModeEnum == 3
        } catch (ex: Exception) {
            false
        }
    }

    fun getPrice(product: Product, unit: Unit): Price {
        var price: Price
        var matched = false
        var netPrice = 0.0
        var grossPrice = 0.0
        var discount = 0.0
        // The promotion applies only when both dates exist and today falls between them; both
        // compareDate checks include the boundary day.
        if (product.hasPromoDateBegin() && product.hasPromoDateEnd()) {
            val date: java.util.Date = java.util.Date()
            if (DateComparator.compareDate(
                    date,
                    product.promoDateBeginKt!!,
                    false
                ) >= 0 && DateComparator.compareDate(date, product.promoDateEndKt!!, false) <= 0
            ) {
                product.setPriceType(CalculatedPriceType.PricePromotional)
                if (product.promoDiscountPercentKt != 0.0) {
                    // A promotional discount is applied on top of the default price below
                    discount = product.promoDiscountPercentKt
                } else {
                    // With a zero discount percent, the fixed promotional net and gross are used
                    // as they are, and matched skips the default price lookup below.
                    netPrice = product.promoNetPriceKt
                    grossPrice = product.promoGrossPriceKt
                    matched = true
                }
            }
        }

        // Reached with no active promotion or with a promotional discount; the base then comes
        // from the default price, and with no default price found, net and gross stay 0.0.
        if (!matched) {
            if (product.hasDefaultPriceId()) {
                val productPrice =
                    ProductPrice.find(product.uniqueIdKt, product.defaultPriceIdKt)
                if (productPrice != null) {
                    // A pending discount keeps the PricePromotional type set above, so only an
                    // undiscounted lookup marks the price as PriceDefault.
                    if (discount == 0.0) {
                        product.setPriceType(CalculatedPriceType.PriceDefault)
                    }
                    // The values pass through Float before Double, so they carry only float
                    // precision.
                    netPrice = productPrice.netPrice?.toFloat()?.toDouble() ?: 0.0
                    grossPrice = productPrice.grossPrice?.toFloat()?.toDouble() ?: 0.0
                }
            }
        }


        // Example: a ProductUnit rate of 12 over a product conversionRateKt of 6 gives 2, so a
        // base net of 5 becomes 10 before zaokr. A missing ProductUnit or a null rate keeps the
        // numerator at 1.
        var conversionRate = 1.0
        if (!this.useBaseUnit) {
            val identity = EntityIdentity()
            identity.addValue("ProductUniqueId", product.uniqueIdKt)
            identity.addValue("UnitId", unit.unitId)
            val pUnit = productUnitRepository.find(identity) as ProductUnit?
            if (pUnit != null) {
                if (pUnit.conversionRate != null)
                    conversionRate = pUnit.conversionRate!!.toFloat().toDouble()
            }
            conversionRate = conversionRate / product.conversionRateKt.toDouble()
        }

        var finalNetPrice = 0.0
        var finalGrossPrice = 0.0

        // With RecountVAT on, the stored grossPrice is ignored and gross is rebuilt from the
        // scaled net and taxSaleValueKt. For a net of 100 and a tax value of 23, gross is 100 plus
        // zaokr of about 23.0.
        if (ParameterManager.getBoolean(ParameterType.RecountVAT, false)) {
            // The discount term is added to the price, so a net of 100 with discount 10 grows by
            // zaokr(10.0, 2).
            if (discount != 0.0) {
                netPrice += SysUtils.zaokr(netPrice * discount / 100, 2)
            }
            netPrice = SysUtils.zaokr(netPrice * conversionRate, 2)
            finalNetPrice = netPrice
            finalGrossPrice = finalNetPrice + SysUtils.zaokr(
                product.taxSaleValueKt * 0.01f * finalNetPrice,
                2
            )
        } else {
            // Without RecountVAT, net and gross each get the same discount and conversion
            // separately, so gross is never derived from net here.
            if (discount != 0.0) {
                netPrice += SysUtils.zaokr(netPrice * discount / 100, 2)
                grossPrice += SysUtils.zaokr(grossPrice * discount / 100, 2)
            }
            finalNetPrice = SysUtils.zaokr(netPrice * conversionRate, 2)
            finalGrossPrice = SysUtils.zaokr(grossPrice * conversionRate, 2)
        }

        price = pricePool.newObject()
        price.netPrice = finalNetPrice
        price.grossPrice = finalGrossPrice

        return price
    }

    fun free(obj: Price) {
        pricePool.free(obj)
    }

    /**
     * Looks up the first product photo by catalogIndexKt only when the product reports its
     * thumbnail as not loaded. It stores both the thumbnail and the raw binary value on the
     * product, and a null lookup stores null for both. The returned bitmap may be null.
     */
    fun getThumbnailBitmap(product: Product): Bitmap? {
        val attributeBL = AttributeBL(AppCardIdentifier.ProductPhoto)
        if (!product.thumbnailIsLoad()) {
            //Obsluga miniatur
            val binaryValue = attributeBL
                .getProductFirstPhotoAttributeValue(product.catalogIndexKt)
            product.setThumbnail(binaryValue?.thumbnail)
            product.setAttributeBinaryValue(binaryValue)
        }
        return product.thumbnail
    }

    companion object {
        private const val MAX_PRICES = 20
    }
}
