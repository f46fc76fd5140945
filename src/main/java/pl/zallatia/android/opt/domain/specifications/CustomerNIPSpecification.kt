/*
 * Specification that accepts a Customer whose nip contains namePattern, ignoring case, and accepts
 * every customer when the pattern is empty.
 */
package pl.zallatia.android.opt.domain.specifications

import pl.zallatia.android.opt.domain.model.Customer
import pl.zallatia.android.opt.infrastructure.util.StringUtils
import pl.zallatia.android.opt.tools.specification.AbstractSpecification

class CustomerNIPSpecification(private val namePattern: String) : AbstractSpecification<Customer>() {
    /**
     * Computed once, so an empty pattern short-circuits each check.
     */
    private val isEmpty: Boolean = namePattern.isEmpty()

    override fun isSatisfiedBy(customer: Customer) : Boolean {
        if (isEmpty)
            return true

        return StringUtils.containsIgnoreCase(customer.nip, namePattern)
    }
}
