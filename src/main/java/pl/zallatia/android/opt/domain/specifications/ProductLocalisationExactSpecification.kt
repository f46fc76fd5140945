/*
 * Keeps products whose localisation equals the value as a whole string, ignoring case. An empty
 * value accepts every product.
 */
package pl.zallatia.android.opt.domain.specifications

import pl.zallatia.android.opt.domain.model.Product
import pl.zallatia.android.opt.tools.specification.AbstractSpecification

/**
 * Specyfikacja dla całkowitego dopasowania Localisation obiektu Product
 **/
class ProductLocalisationExactSpecification(
        private val value: String

) : AbstractSpecification<Product>() {

    private val isEmpty = value.isEmpty()

    override fun isSatisfiedBy(product: Product): Boolean {
        if (isEmpty)
            return true
        // For example, "a1" matches "A1" but not "A10".
        return product.getLocalisation().equals(value, ignoreCase = true)
    }

}
