// Stand-in of the RenbeZa card-payment client (PaymentTransaction): the payment asked for and its result callbacks. Kotlin, as the app overrides its members as properties.
package io.renbeza.client.transaction

import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.Transaction

interface PaymentTransaction {
    val earlyResult: Boolean
    val amount: Amount

    fun onResult(request: Request, transaction: Transaction?, failure: Failure?)

    fun onSuccess(request: Request, transaction: Transaction)

    fun onFailure(manager: Manager<*>, request: Request?, failure: Failure)
}
