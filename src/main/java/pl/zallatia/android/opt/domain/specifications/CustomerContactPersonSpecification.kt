/*
 * Specification that accepts a Customer when any of its contacts, looked up in contactsMap by
 * customerId, matches namePattern ignoring case; an empty pattern accepts every customer.
 */
package pl.zallatia.android.opt.domain.specifications

import pl.zallatia.android.opt.domain.model.Customer
import pl.zallatia.android.opt.infrastructure.util.StringUtils
import pl.zallatia.android.opt.tools.specification.AbstractSpecification
import pl.zallatia.android.wapromobile.entity.customer.CustomerContact

class CustomerContactPersonSpecification(private val namePattern: String, private val contactsMap: Map<Int, List<CustomerContact>>) : AbstractSpecification<Customer>() {
    private val isEmpty: Boolean = namePattern.isEmpty()

    override fun isSatisfiedBy(customer: Customer) : Boolean {
        if (isEmpty)
            return true

        // The third check joins the first and last name with a space, treating a null part as
        // empty, so a pattern made of a first name, a space and a last name also matches.
        contactsMap[customer.customerId]?.forEach {
            contact ->
            if (StringUtils.containsIgnoreCase(contact.firstName, namePattern) || StringUtils.containsIgnoreCase(contact.lastName, namePattern)
                || StringUtils.containsIgnoreCase("${contact.firstName ?: ""} ${contact.lastName ?: ""}".trim(), namePattern)) {
                return true
            }
        }

        // A customer with no entry in contactsMap, or with no matching contact, is rejected.
        return false
    }
}
