/*
 * Specification that accepts a Customer whose email contains namePattern, ignoring case; an empty
 * pattern accepts every customer.
 */
package pl.zallatia.android.opt.domain.specifications

import pl.zallatia.android.opt.domain.model.Customer
import pl.zallatia.android.opt.infrastructure.util.StringUtils
import pl.zallatia.android.opt.tools.specification.AbstractSpecification

class CustomerEmailSpecification(private val namePattern: String) : AbstractSpecification<Customer>() {
    private val isEmpty: Boolean = namePattern.isEmpty()

    override fun isSatisfiedBy(customer: Customer) : Boolean {
        if (isEmpty)
            return true

        // Any exception from the comparison is swallowed and counts as no match, so this check
        // never throws.
        try {
            if (StringUtils.containsIgnoreCase(customer.email, namePattern))
                return true
        } catch (ex: Exception) {
        }
        return false
    }
}
