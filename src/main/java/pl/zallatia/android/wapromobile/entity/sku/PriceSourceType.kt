/*
 * Maps stored integer codes to price-source kinds. Its lookup, getPriceSourceType, never returns
 * null, because any code without a matching constant resolves to AppCardUnknown.
 */
package pl.zallatia.android.wapromobile.entity.sku

/**
 * Źródło ceny produktu
 */
enum class PriceSourceType(
        /**
         * Pobiera wartość pola PriceSourceType
         */
        val value: Int?) {
    AppCardUnknown(-1),
    AppCardCustomer(2), //HPAPP
    AppCardWarehouse(13), //HMAPP
    AppCardCustomerPriceGroup(32), //HKPAPP
    AppCardProduct(43), //TPAPP
    AppCardTill(78);//HKlAPP

    companion object {
        @JvmStatic
        fun getPriceSourceType(value: Int?): PriceSourceType? {
            // For example, 5 or null matches no constant and yields AppCardUnknown.
            var result: PriceSourceType? = AppCardUnknown

            for (calculatedPriceType in values()) {
                if (calculatedPriceType.value == value) {
                    return calculatedPriceType
                }
            }
            return result
        }
    }
}
