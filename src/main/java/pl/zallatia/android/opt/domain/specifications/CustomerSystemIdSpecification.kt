/*
 * Filters customers by a case-insensitive substring match of systemIdleadingZeros against the
 * pattern. An empty pattern keeps every customer.
 */
package pl.zallatia.android.opt.domain.specifications

import pl.zallatia.android.opt.domain.model.Customer
import pl.zallatia.android.opt.infrastructure.util.StringUtils
import pl.zallatia.android.opt.tools.specification.AbstractSpecification

class CustomerSystemIdSpecification(private val namePattern: String): AbstractSpecification<Customer>() {
    private val isEmpty: Boolean = namePattern.length == 0

    override fun isSatisfiedBy(customer: Customer): Boolean {
        if (isEmpty) {
            return true
        }
        // Unlike the phone filter, an exception from this match reaches the caller.
        return StringUtils.containsIgnoreCase(customer.systemIdleadingZeros, namePattern)
    }
}
