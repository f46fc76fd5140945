/*
 * A customer domain model. Identity, names, tax numbers, address, VIES and GUS check data, and
 * contacts have private setters and are filled only through Build. The remaining fields are
 * publicly settable and start from defaults. systemIdleadingZeros renders systemId zero-padded to
 * eight characters, and showWarning() turns the integer warning flag into a Boolean.
 */
package pl.zallatia.android.opt.domain.model

import android.graphics.Color

class Customer protected constructor()
{
    var customerId: Int = 0
        private set
    var payerId: Int = 0
    var status: Int = 0
    var groupId: Int = 0
    var classificationId: Int = 0
    /**
     * New customers default to black until a caller assigns another colour.
     */
    var color: Int = Color.BLACK
    /**
     * Nullable, and settable only by Build: the private setter two lines below belongs to this
     * property.
     */
    var name: String? = null

        private set
    var showWarning: Int = 0
        private set
    var fullName: String? = null
        private set
    var distinguishFeat: String? = null
        private set
    var nip: String? = null
        private set
    var nipl: String? = null
    var regon: String? = null
    var pesel: String? = null
        private set
    var isRecipient: Boolean = false
    var isSupplier: Boolean = false
    var taxPayer: Int = 0
    var persDataAgreement: Boolean = false
    var countryCode: String? = null
        private set
    var viesCheckDate: String? = null
        private set
    var viesStatus: Int = 0
        private set
    /**
     * Unlike its neighbours, the setter here is public.
     */
    var isViesCheckedWhileEdit: Boolean = false
        set
    var gusStatus: Int = 0
        private set
    var gusAction: String? = null
        private set
    var gusCheckDate: String? = null
        private set
    var gusDateBegin: String? = null
        private set
    var gusDateEnd: String? = null
        private set
    var regionId: Int = 0
    var postalCode: String? = null
    var city: String? = null
        private set
    var street: String? = null
        private set
    var locumNumber: String? = null
    var homepage: String? = null
    var email: String? = null
        private set
    var phoneNumber: String? = null
        private set
    /**
     * Starts at 0.0; defDiscount below uses the same initializer.
     */
    var tradeCredit: Double = 0.toDouble()
    var daysDelay: Int = 0
    var saleLock: Int = 0
    var defDiscount: Double = 0.toDouble()
    var defPaymentFormId: Int = 0
    var termReceivables: Int = 0
    var termLiabilities: Int = 0
    var warning: String? = null
        private set
    var remarks: String? = null
    var delProposal: Int = 0
    var userId: Int = 0
    var warehouseLock: Boolean = false
    var routeKindId: Int = 0
        private set
    var systemId: String? = null
    var loyalPrg: Int? = null
    var isSelected: Boolean = false

    /**
     * Only digit count matters for the pad width: "1234" becomes "%04d%s" and yields "00001234".
     * Non-digit text is padded the same way, so "AB" gives "000000AB".
     */
    val systemIdleadingZeros: String

        get() {
            // This getter writes back: a null systemId is permanently replaced by "0", so the
            // first read yields "00000000" and later reads of systemId itself return "0".
            if (systemId == null)
                systemId = "0"

            if (systemId!!.length >= 8) {
                return systemId!!
            }
            return String.format(
                "%0" + (8 - systemId!!.length).toString() + "d%s",
                0,
                systemId
            )

        }

    /**
     * True only when the flag is exactly 1; 0, 2 or any other value gives false.
     */
    fun showWarning(): Boolean {
        return showWarning == 1
    }

    /**
     * For an is-prefixed property Kotlin names the JVM setter setViesCheckedWhileEdit, so this
     * method adds the setIsViesCheckedWhileEdit name without a clash.
     */
    fun setIsViesCheckedWhileEdit(v: Boolean) {
        isViesCheckedWhileEdit = v
    }

    companion object {


        const val CustomerGroupId = "GroupId"
        const val CustomerClassificationId = "ClassificationId"
        const val CustomerName = "Name"
        const val CustomerPESEL = "PESEL"
        const val CustomerNIP = "NIP"
        const val CustomerDistinguishFeature = "DistinguishFeature"
        const val CustomerAddress = "Address"
        const val CustomerCity = "City"
        const val CustomerContactEmail = "ContactEmail"
        const val CustomerContactPhone = "ContactPhone"
        const val CustomerContactPerson = "ContactPerson"
        const val CustomerSystemId = "SystemId"
        const val CustomerCustomerTypeId = "CustomerTypeId"
        const val CustomerLoyaltyFilter = "LoyaltyFilter"

        @JvmStatic
        fun Build(
            customerId: Int,
            name: String?,
            warning: String?,
            showWarning: Int,
            fullName: String?,
            nip: String?,
            pesel: String?,
            distinguishFeat: String?,
            routeKindId: Int,
            city: String?,
            street: String?,
            systemId: String?,
            countryCode: String?,
            viesCheckDate: String?,
            viesStatus: Int,
            gusStatus: Int,
            gusAction: String?,
            gusCheckDate: String?,
            gusDateBegin: String?,
            gusDateEnd: String?,
            phoneNumber: String?,
            email: String?
        ): Customer {
            // Build leaves every field it has no parameter for at its default, for example payerId
            // 0, color black, nipl, regon and loyalPrg null, and all flags false.
            val instance = Customer()
            instance.customerId = customerId
            instance.name = name
            instance.fullName = fullName
            instance.nip = nip
            instance.pesel = pesel
            instance.distinguishFeat = distinguishFeat
            instance.routeKindId = routeKindId
            instance.city = city
            instance.street = street
            instance.systemId = systemId
            instance.showWarning = showWarning
            instance.warning = warning
            instance.countryCode = countryCode
            instance.viesCheckDate = viesCheckDate
            instance.viesStatus = viesStatus
            instance.gusStatus = gusStatus
            instance.gusAction = gusAction
            instance.gusCheckDate = gusCheckDate
            instance.gusDateBegin = gusDateBegin
            instance.gusDateEnd = gusDateEnd
            instance.phoneNumber = phoneNumber
            instance.email = email
            return instance
        }
    }
}
