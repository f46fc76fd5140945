/*
 * Keeps products whose location tree path is the prefix itself or lies beneath it, with levels
 * separated by backslashes. A null path never matches.
 */
package pl.zallatia.android.opt.domain.specifications

import pl.zallatia.android.opt.domain.model.Product
import pl.zallatia.android.opt.tools.specification.AbstractSpecification

class ProductDynamicLocalisationPrefixSpecification(
        private val prefix: String

) : AbstractSpecification<Product>() {

    override fun isSatisfiedBy(product: Product): Boolean {
        val path = product.locationTreePathKt ?: return false
        // Prefix "A\B" matches "A\B" and "A\B\C", but not "A\BC".
        return path == prefix || path.startsWith("$prefix\\")
    }
}
