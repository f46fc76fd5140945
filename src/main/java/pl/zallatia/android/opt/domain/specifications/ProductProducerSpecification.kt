/*
 * Keeps a product whose producerKt equals the pattern as a whole string, ignoring case, or every
 * product when the pattern is empty.
 */
package pl.zallatia.android.opt.domain.specifications

import pl.zallatia.android.opt.domain.model.Product
import pl.zallatia.android.opt.tools.specification.AbstractSpecification

/**
 * Filtruje produkty po producencie produktu.
 */
class ProductProducerSpecification(
    private val namePattern: String
) : AbstractSpecification<Product>() {

    private val isEmpty = namePattern.isEmpty()

    override fun isSatisfiedBy(product: Product): Boolean {
        if (isEmpty) return true
        val producer = product.producerKt
        // Whole-string equality: pattern "abc" accepts producer "ABC" but not "abcd". A null
        // producer never matches.
        return producer != null && producer.equals(namePattern, true)
    }
}
