/*
 * Specification that accepts a Barcode only when its productId equals the id passed at
 * construction, with no match-all value.
 */
package pl.zallatia.android.opt.domain.specifications

import pl.zallatia.android.opt.domain.model.Barcode
import pl.zallatia.android.opt.tools.specification.AbstractSpecification

class BarcodeProductIdSpecification(classificationId: Int) : AbstractSpecification<Barcode>() {
    /**
     * The constructor argument named classificationId is kept as productId and compared with
     * barcode.productId.
     */
    private val productId: Int = classificationId

    override fun isSatisfiedBy(barcode: Barcode) : Boolean {
        return barcode.productId == productId
    }
}
