/*
 * Pairs a user id with a customer id and an isHided value kept as an Int; instances come only from
 * Build, which fills all three fields on a new object.
 */
package pl.zallatia.android.opt.domain.model

public class UserCustomer protected constructor() {

    var userId: Int = 0
        private set

    var customerId: Int = 0
        private set

    var isHided: Int = 0
        private set

    companion object {
        @JvmField
        val Empty = UserCustomer.Build(0, 0, 0)

        @JvmStatic
        fun Build(userId: Int, customerId: Int, isHided: Int): UserCustomer {
            val userCustomer = UserCustomer()
            userCustomer.userId = userId
            userCustomer.customerId = customerId
            userCustomer.isHided = isHided
            return userCustomer
        }
    }
}
