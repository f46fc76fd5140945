/*
 * Filters customers by role code: 1 keeps recipients, 2 keeps suppliers, and any other code
 * rejects every customer.
 */
package pl.zallatia.android.opt.domain.specifications

import pl.zallatia.android.opt.domain.model.Customer
import pl.zallatia.android.opt.tools.specification.AbstractSpecification

class CustomerTypeIdSpecification(private val customerTypeId: Int): AbstractSpecification<Customer>() {
    override fun isSatisfiedBy(customer: Customer): Boolean {
        // Example: code 3 falls to the else branch, so nothing matches.
        return if (customerTypeId == 1) {
                customer.isRecipient
            }
            else if (customerTypeId == 2) {
                customer.isSupplier
            }
            else {
                false
            }
    }
}
