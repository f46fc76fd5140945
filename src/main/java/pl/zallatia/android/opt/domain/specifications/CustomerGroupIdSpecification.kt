/*
 * Specification that accepts a Customer only when its groupId equals the given groupId exactly,
 * with no wildcard value.
 */
package pl.zallatia.android.opt.domain.specifications

import pl.zallatia.android.opt.domain.model.Customer
import pl.zallatia.android.opt.tools.specification.AbstractSpecification

class CustomerGroupIdSpecification(private val groupId: Int) : AbstractSpecification<Customer>() {
    override fun isSatisfiedBy(customer: Customer) : Boolean {
        return customer.groupId == groupId
    }
}
