package pl.zallatia.android.wapromobile.utils.manager

import android.content.Context
import android.widget.Toast

import io.renbeza.client.Client
import io.renbeza.client.ClientOptions
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.Renbeza
import io.renbeza.client.RenbezaTarget
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.Integrator
import io.renbeza.client.domain.IntegratorEnvironment
import io.renbeza.client.domain.Transaction
import io.renbeza.client.transaction.PaymentTransaction
import io.renbeza.client.transaction.TransactionManager

/**
 * Wraps one RenbeZa client. Subclasses override makeOnSuccess and makeOnFailure to react to the
 * result of a payment started with startTransaction.
 */
open class RenbeZaManager (private val _ctx: Context)
{
	private var _amountNum: Long? = null
	private var _amount: Amount? = null
	private var _client: Client? = null;
	private var _manager: TransactionManager? = null;
	private var _payment: PaymentTransaction? = null
	private var payment: PaymentTransaction? = null
	private var _integrator: Integrator? = null
	private var _merchName: String = ""
	private var _secret: CharArray = charArrayOf()
	private var _integratorId: String = ""
	private val _requestCode: Long = 100500
	private var _currency: String = "USD"

	private var _appId: String = ".."
	private var _description: String = ".."

	/**
	 * Order matters: the id, merchant name and secret must be loaded before buildIntegrator and
	 * prepareForTransaction read them.
	 */
	init {
		_secret = getSecret()
		_integratorId = getIntegratorId()
		_merchName = getMerchName()
		buildIntegrator()
		prepareForTransaction()
	}

	/**
	 * The amount is stored first because prepareForTransactionNext builds the Amount and the
	 * payment from it. A new payment object is built on every call. Currency comes from
	 * _currency, which is set from the symbol passed in.
	 */
	fun startTransaction( сurrencySym:String, amount: Long ) {
		_amountNum = amount
		_currency = сurrencySym

		prepareForTransactionNext()

		// If the transaction manager or the payment is null, nothing is requested and no callback
		// fires.
		_payment?.let { pay ->
			_manager?.requestFor( pay, _requestCode ) {
				rec ->
				rec.process()
			}
		}

	}

	@Throws(Exception::class)
	open fun makeOnSuccess() {

	}

	/**
	 * Shows a short toast with the failure text appended. The message is in Polish and says the
	 * external application is not configured.
	 */
	@Throws(Exception::class)
	open fun makeOnFailure(msg: String) {
		Toast.makeText(
			_ctx,
			"Wystąpił błąd, aplikacja zewnętrzna nie została skonfigurowana "  + msg,
			Toast.LENGTH_SHORT
		).show();
	}


	private fun prepareForTransaction() {
		// clientOrNew reuses an existing Renbeza client when there is one. The block only builds
		// options when a new client is needed.
		_client = Renbeza.clientOrNew {
			ClientOptions(
				this._ctx,
					Integrator(
						this._integratorId,
						this._merchName,
						this._secret,
						IntegratorEnvironment.JavaEnvironment(),
						RenbezaTarget.ANY
					)
			)
		}

		_manager = _client?.transactionManager
	}


	private fun prepareForTransactionNext() {
		_amount = getAmount()
		_payment = getPayment()
	}

	private fun getPayment(): PaymentTransaction {

		// The amount getter uses !! and relies on prepareForTransactionNext having set _amount
		// before the request is made.
		return object : PaymentTransaction {
			override val earlyResult: Boolean get() = true
			override val amount: Amount
				get() = _amount!!

			override fun onResult( request: Request, transaction: Transaction?, failure: Failure?) {
			}

			override fun onSuccess(request: Request, transaction: Transaction) {
				// An exception from makeOnSuccess is reported through makeOnFailure. Any exception
				// from that handler is swallowed, so callbacks never throw back into the SDK.
				try {
					makeOnSuccess()
				} catch ( ex: Exception ) {
					try {
						makeOnFailure(ex.message ?: "" )
					} catch ( exex: Exception ) {
					}
				}
			}

			/**
			 * A null failure message becomes an empty suffix on the toast.
			 */
			override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
				try {
					makeOnFailure(failure.failureMessage ?: "" )
				} catch ( exex: Exception ) {
				}
			}
		}
	}

	private fun getAmount(): Amount {
		// A missing amount becomes 0 rather than failing.
		return Amount(_amountNum ?: 0, _currency)
	}

	private fun buildIntegrator() {
		_integrator = Integrator.Builder()
				.id(
					this._integratorId,
					this._merchName
				)
				.secret(
					this._secret
				)
				.javaEnvironment(
					this._description,
					this._appId
				)
				.target( RenbezaTarget.PRODUCTION )
			.build()
	}

	private fun getSecret(): CharArray {
		return "<RENBEZA_SECRET>".toCharArray()
	}

	private fun getIntegratorId(): String {
		return "<RENBEZA_INTEGRATOR_ID>"
	}

	private fun getMerchName(): String {
		return "<RENBEZA_MERCHANT_NAME>"
	}
}
