/*
 * Holds the shared BigDecimal helpers for document amounts: converting between net and gross,
 * computing VAT from either side, and rounding for display or storage. Every intermediate step
 * runs at MathContext.DECIMAL128, and only the tax part is rounded to two places, with HALF_UP.
 * Net, gross and VAT therefore stay consistent at cent precision. The formatting helpers turn
 * rounded values into text, Double or Float.
 */
package pl.zallatia.android.wapromobile.entity.document

import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode
import java.text.NumberFormat

import pl.zallatia.android.wapromobile.entity.sku.PriceForm

class DocumentMath {
    companion object {
        @JvmField
        val Round = RoundingMode.HALF_UP
        @JvmField
        val Hundred = BigDecimal("100.0")
        @JvmField
        val OneHundredth = BigDecimal("0.01")
        @JvmField
        val One = BigDecimal("1")

        /**
         * Scale used for money amounts; QuantityPrecision and IntQuantityPrecision are the scales
         * for fractional and whole-number quantities.
         */
        const val ValuePrecision = 2
        const val QuantityPrecision = 4
        const val IntQuantityPrecision = 0

        /**
         * Only the tax part is rounded before the add. For example, net 100.00 at rate 23 gives 23
         * × 0.01 = 0.23, then 100.00 × 0.23 = 23.00, so the gross is 123.00.
         */
        @JvmStatic
        fun calculateGross(net: BigDecimal, taxationRate: BigDecimal): BigDecimal {
            return net.add(
                    net.multiply(taxationRate.multiply(OneHundredth, MathContext.DECIMAL128), MathContext.DECIMAL128)
                            .setScale(ValuePrecision, Round),
                    MathContext.DECIMAL128)
        }

        /**
         * Takes the tax out of a gross amount as gross × rate / (100 + rate), rounds it to cents
         * and subtracts it, so net plus tax equals gross exactly. For example, 123.00 at rate 23
         * gives 2829.00 / 123.0 = 23.00, so the net is 100.00.
         */
        @JvmStatic
        fun calculateNet(gross: BigDecimal, taxationRate: BigDecimal): BigDecimal {
            return gross.subtract(
                    gross.multiply(taxationRate, MathContext.DECIMAL128)
                            .divide(Hundred.add(taxationRate, MathContext.DECIMAL128), MathContext.DECIMAL128)
                            .setScale(ValuePrecision, Round),
                    MathContext.DECIMAL128)
        }

        /**
         * Returns null for null input. Otherwise it rounds HALF_UP to valuePrecision; for example,
         * 1234.567 becomes "1234.57". With useGroupSeparator it formats with the default locale's
         * NumberFormat instead, so separators follow the device locale.
         */
        @JvmStatic
        @JvmOverloads
        fun roundToText(
                decimal: BigDecimal?,
                valuePrecision: Int = ValuePrecision,
                useGroupSeparator: Boolean = false,
        ): String? {
            if (decimal != null) {
                val roundedDecimal = decimal.setScale(valuePrecision, Round)
                return if (useGroupSeparator) {
                    val format = NumberFormat.getNumberInstance()
                    format.isGroupingUsed = true
                    // NumberFormat does not accept negative fraction-digit counts, so a negative
                    // precision is clamped to 0 here.
                    format.minimumFractionDigits = maxOf(valuePrecision, 0)
                    format.maximumFractionDigits = maxOf(valuePrecision, 0)
                    format.format(roundedDecimal)
                } else {
                    roundedDecimal.toString()
                }
            }
            return null
        }

        @Deprecated("")
        @JvmStatic
        @JvmOverloads
        fun roundToFloat(decimal: BigDecimal, valuePrecision: Int = ValuePrecision): Float {
            return decimal.setScale(valuePrecision, Round).toFloat()
        }

        @JvmStatic
        @JvmOverloads
        fun roundToDouble(decimal: BigDecimal, valuePrecision: Int = ValuePrecision): Double {
            return decimal.setScale(valuePrecision, Round).toDouble()
        }

        /**
         * A null input is treated as zero, so the method never returns null; null with precision 2
         * yields 0.00.
         */
        @JvmStatic
        fun roundToBigDecimal(decimal: BigDecimal?, valuePrecision: Int): BigDecimal {
            val decimalNonNullable = decimal ?: BigDecimal("0.0")
            return decimalNonNullable.setScale(valuePrecision, Round)
        }

        @JvmStatic
        fun vatN(amount: BigDecimal, taxValue: BigDecimal): BigDecimal {
            return DocumentMath.kwtVat(PriceForm.KNetto, amount, taxValue)
        }

        @JvmStatic
        fun vatB(amount: BigDecimal, taxValue: BigDecimal): BigDecimal {
            return DocumentMath.kwtVat(PriceForm.KBrutto, amount, taxValue)
        }

        /**
         * For a net amount the tax is amount × rate / 100. For a gross amount it is amount × rate
         * / (100 + rate); for example, 123.00 at 23 gives 23.00. Both results are rounded to
         * cents.
         */
        @JvmStatic
        fun kwtVat(priceForm: PriceForm, amount: BigDecimal, taxValue: BigDecimal): BigDecimal {
            return if (priceForm == PriceForm.KNetto) {
                amount.multiply(taxValue, MathContext.DECIMAL128)
                        .multiply(OneHundredth, MathContext.DECIMAL128)
                        .setScale(DocumentMath.ValuePrecision, DocumentMath.Round)
            } else {
                amount.multiply(taxValue, MathContext.DECIMAL128)
                        .divide(DocumentMath.Hundred.add(taxValue, MathContext.DECIMAL128), MathContext.DECIMAL128)
                        .setScale(DocumentMath.ValuePrecision, DocumentMath.Round)
            }
        }
    }

}
