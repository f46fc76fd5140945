/*
 * A barcode value object for the domain layer. Its constructor is protected and its setters
 * private, so filled instances come only from Build or the shared Empty. isSelected is the one
 * property callers can change. Two derived properties render the unit and product ids as
 * zero-padded strings of at least eight characters.
 */
package pl.zallatia.android.opt.domain.model

class Barcode protected constructor() {
    var barcodeId: Int = 0
        private set
    var warId: String = ""
        private set
    var barcode: String = ""
        private set
    var productId: Int = 0
        private set
    var unitId: Int = 0
        private set
    var defQuantity: Double = 0.0
        private set
    var description: String = ""
        private set
    var isSelected: Boolean = false

    val unitIdleadingZeros: String

        get() {
            // Ids of eight or more digits pass through unchanged. Otherwise the pad width is 8
            // minus the digit count; for unitId 42, "%06d%s" formats 0 and "42" into "00000042".
            return if (unitId.toString().length >= 8) {
                unitId.toString()
            } else String.format(
                "%0" + (8 - unitId.toString().length).toString() + "d%s",
                0,
                unitId.toString()
            )

        }

    val productIdleadingZeros: String

        get() {
            // Same padding rule as unitIdleadingZeros, applied to productId.
            return if (productId.toString().length >= 8) {
                productId.toString()
            } else String.format(
                "%0" + (8 - productId.toString().length).toString() + "d%s",
                0,
                productId.toString()
            )

        }


    companion object {

        const val BarcodeWarehouseId = "WarehouseId"
        const val BarcodeBarcode = "Barcode"
        const val BarcodeProductId = "ProductId"
        const val BarcodeUnitId = "UnitId"
        const val BarcodeDefQuantity = "DefQuantity"
        const val BarcodeDescription = "Description"

        @JvmStatic
        fun Build(
            barcodeId: Int,
            warId: String,
            barcode: String,
            productId: Int,
            unitId: Int,
            defQuantity: Double,
            description: String
        ): Barcode {
            // Build sits inside the class, which is why it can call the protected constructor and
            // the private setters.
            val instance = Barcode()
            instance.barcodeId = barcodeId
            instance.warId = warId
            instance.barcode = barcode
            instance.productId = productId
            instance.unitId = unitId
            instance.defQuantity = defQuantity
            instance.description = description
            return instance
        }

        /**
         * Empty is a single shared instance with defQuantity 1.0 and "0" strings. Since isSelected
         * stays publicly settable, a change to it shows up everywhere Empty is used.
         */
        @JvmField
        val Empty = Barcode.Build(0, "0", "0", 0, 0, 1.0, "")
    }
}
