/*
 * Specification that accepts a Customer only when its classificationId equals the given
 * classificationId; unlike the text specifications, it has no match-all value.
 */
package pl.zallatia.android.opt.domain.specifications

import pl.zallatia.android.opt.domain.model.Customer
import pl.zallatia.android.opt.tools.specification.AbstractSpecification

class CustomerClassificationIdSpecification(private val classificationId: Int) : AbstractSpecification<Customer>() {
    override fun isSatisfiedBy(customer: Customer) : Boolean {
        return customer.classificationId == classificationId
    }
}
