/*
 * Specification that accepts a Barcode only when its unitId equals the unitId given at
 * construction; unlike the text specifications, it has no wildcard value.
 */
package pl.zallatia.android.opt.domain.specifications

import pl.zallatia.android.opt.domain.model.Barcode
import pl.zallatia.android.opt.tools.specification.AbstractSpecification

class BarcodeUnitIdSpecification(private val unitId: Int) : AbstractSpecification<Barcode>() {
    override fun isSatisfiedBy(barcode: Barcode) : Boolean {
        return barcode.unitId == unitId
    }
}
