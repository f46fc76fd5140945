/*
 * Keeps a product when the pattern is empty, or else when StringUtils.matchesPatternIgnoreCase
 * accepts the name of its warehouseKt for that pattern, ignoring case.
 */
package pl.zallatia.android.opt.domain.specifications

import pl.zallatia.android.opt.domain.model.Product
import pl.zallatia.android.opt.infrastructure.util.StringUtils
import pl.zallatia.android.opt.tools.specification.AbstractSpecification

/**
 * Filtruje produkty po magazynie produktu.
 */
class ProductWarehouseSpecification(
    private val namePattern: String
) : AbstractSpecification<Product>() {

    private val isEmpty = namePattern.isEmpty()

    override fun isSatisfiedBy(product: Product): Boolean {
        if (isEmpty) return true
        // A product with no warehouse passes null here, so the outcome for it rests on
        // StringUtils.
        return StringUtils.matchesPatternIgnoreCase(product.warehouseKt?.name, namePattern)
    }
}
