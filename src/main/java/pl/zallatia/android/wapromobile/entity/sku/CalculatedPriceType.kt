package pl.zallatia.android.wapromobile.entity.sku

/**
 * Typ znalezionej ceny
 */
enum class CalculatedPriceType(val value: Int) {
    PriceNoPrice(0),
    PricePromotional(1), //Promocyjna
    PriceIndvCustomer(2), // Indywidualna dla kontrahenta (cennik)
    PriceIndvCustomerGroup(3), //Indywidualna dla PCK (cennik)
    PriceProductCategory(4), //Kategorii produktowej
    PriceCustomerGroup(5), //Kategorii klienta
    PriceDefault(6), //Domyślna
    PriceLastCustomerPrice(7); //Ostatnia cena dla kontrahenta

    companion object {
        /**
         * Unknown values fall back to PriceNoPrice, so this never returns null despite the
         * nullable type.
         */
        @JvmStatic
        fun getProductPriceType(value: Int): CalculatedPriceType? {
            // This fallback is never reassigned.
            var result = PriceNoPrice

            for (calculatedPriceType in values()) {
                if (calculatedPriceType.value == value) {
                    return calculatedPriceType
                }
            }
            return result
        }
    }
}
