package pl.zallatia.android.wapromobile.entity.email

import pl.zallatia.android.wapromobile.entity.EntityValidationHelper

/**
 * E-mail address offered when a document is sent: section 1 holds the customer's own addresses,
 * section 2 those of its contacts.
 */
class EmailContact(val mail: String?, val section: Int, val contactName: String?, val id: Int?, val isChecked: Boolean) {
    var lastName: String? = null
    val isValidMail: Boolean = EntityValidationHelper.validateEmailAddress(mail)

    constructor(mail: String?, section: Int, firstName: String?, lastName: String?, contactId: Int?, isChecked: Boolean) :
            this(mail, section, listOfNotNull(firstName, lastName).joinToString(" "), contactId, isChecked) {
        this.lastName = lastName
    }
}
