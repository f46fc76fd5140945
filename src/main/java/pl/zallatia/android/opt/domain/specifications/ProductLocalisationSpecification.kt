/*
 * Keeps a product when the pattern is empty, or else when StringUtils.matchesPatternIgnoreCase
 * accepts the product's getLocalisation() value for that pattern, ignoring case.
 */
package pl.zallatia.android.opt.domain.specifications

import pl.zallatia.android.opt.domain.model.Product
import pl.zallatia.android.opt.infrastructure.util.StringUtils
import pl.zallatia.android.opt.tools.specification.AbstractSpecification

/**
 * Filtruje produkty po lokalizacji.
 */
class ProductLocalisationSpecification(
    private val namePattern: String
) : AbstractSpecification<Product>() {

    /**
     * Worked out once at construction, because the pattern never changes between calls.
     */
    private val isEmpty = namePattern.isEmpty()

    override fun isSatisfiedBy(product: Product): Boolean {
        if (isEmpty) return true
        return StringUtils.matchesPatternIgnoreCase(product.getLocalisation(), namePattern)
    }
}
