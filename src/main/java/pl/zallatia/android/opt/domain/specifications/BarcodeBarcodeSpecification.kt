/*
 * Specification that accepts a Barcode whose barcode text contains namePattern, ignoring case, and
 * accepts every barcode when the pattern is empty.
 */
package pl.zallatia.android.opt.domain.specifications

import pl.zallatia.android.opt.domain.model.Barcode
import pl.zallatia.android.opt.infrastructure.util.StringUtils
import pl.zallatia.android.opt.tools.specification.AbstractSpecification

class BarcodeBarcodeSpecification(private val namePattern: String) : AbstractSpecification<Barcode>() {
    /**
     * Worked out once at construction, so an empty pattern short-circuits each check.
     */
    private val isEmpty: Boolean = namePattern.isEmpty()

    override fun isSatisfiedBy(barcode: Barcode) : Boolean {
        if (isEmpty)
            return true

        return StringUtils.containsIgnoreCase(barcode.barcode, namePattern)
    }
}
