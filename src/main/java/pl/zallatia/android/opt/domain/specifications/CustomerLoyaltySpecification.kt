/*
 * Specification that filters on loyalPrg: with mode 1 only customers whose loyalPrg is 1 pass, and
 * with any other mode only those whose loyalPrg is not 1.
 */
package pl.zallatia.android.opt.domain.specifications

import pl.zallatia.android.opt.domain.model.Customer
import pl.zallatia.android.opt.tools.specification.AbstractSpecification

class CustomerLoyaltySpecification(private val mode: Int) : AbstractSpecification<Customer>() {
    override fun isSatisfiedBy(customer: Customer) : Boolean {
        return (customer.loyalPrg == 1) == (mode == 1)
    }
}
