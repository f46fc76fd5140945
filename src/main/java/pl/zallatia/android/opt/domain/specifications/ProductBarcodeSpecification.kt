/*
 * Matches a product when the search code equals one whole entry in its semicolon-separated barcode
 * list. Both sides are wrapped in semicolons, so the substring test can only hit complete entries.
 */
package pl.zallatia.android.opt.domain.specifications

import android.util.Log

import pl.zallatia.android.opt.domain.model.Product
import pl.zallatia.android.opt.tools.specification.AbstractSpecification

/**
 * Specyfikacja dla barcode obiektu Product
 **/
class ProductBarcodeSpecification(
        barcodePattern: String

) : AbstractSpecification<Product>() {
    val builder = StringBuilder()
    private val barcodePattern: String = builder.append(";").append(barcodePattern).append(";").toString()

    private val isEmpty: Boolean

    init {
        // In the init block, barcodePattern is the raw constructor parameter, not the wrapped
        // property. So this is true only for empty input, because the wrapped value always has at
        // least two characters.
        isEmpty = barcodePattern.isEmpty()
    }

    override fun isSatisfiedBy(product: Product): Boolean {
        if (isEmpty)
            // An empty search rejects every product.
            return false

        val searchBarcodeCode = ";${product.barcodeKt};"
        Log.d("SPECIFICATION", "PRODUCT_ID:" + product.productIdKt + " BARCODE:" + searchBarcodeCode + " PATTERN:" + this.barcodePattern)
        // For example, 590 becomes ";590;". Barcode "123;590" becomes ";123;590;" and matches,
        // while "5901" becomes ";5901;" and does not.
        return searchBarcodeCode.contains(barcodePattern)
    }
}
