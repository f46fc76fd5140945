/*
 * Filters customers by a case-insensitive substring match of the phone number against the pattern.
 * An empty pattern keeps every customer.
 */
package pl.zallatia.android.opt.domain.specifications

import pl.zallatia.android.opt.domain.model.Customer
import pl.zallatia.android.opt.infrastructure.util.StringUtils
import pl.zallatia.android.opt.tools.specification.AbstractSpecification

class CustomerPhoneSpecification(private val namePattern: String): AbstractSpecification<Customer>() {
    private val isEmpty: Boolean = namePattern.length == 0

    override fun isSatisfiedBy(customer: Customer): Boolean {
        if (isEmpty) {
            return true
        }
        // Any exception thrown while matching is swallowed, and the customer is then rejected by
        // the final return false.
        try {
            if (StringUtils.containsIgnoreCase(customer.phoneNumber, namePattern)) {
                return true
            }
        } catch (e: Exception) {

        }
        return false
    }
}
