/*
 * Binds broadcast actions to methods of a scope object and runs the matching method when an action
 * arrives, either as a registered broadcast or through a direct dispatch call. The first use of
 * intentFilter scans the scope's methods through ActionResolver and actionMapper and fills the
 * actions map, which both register and dispatch depend on. Each delivery goes through
 * ActionBinding.invoke2, which turns the extras bundle into method arguments and invokes the
 * method on a task posted through Tasks. Errors are wrapped as ActionFailure and passed to
 * handleError. Single-shot bindings are removed after they run, and the receiver unregisters
 * itself when the map becomes empty or when a timeout was armed.
 */
package app.broadcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.util.Log
import logging.LogProvider
import logging.Logger
import util.Identity
import util.Tasks
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.util.concurrent.ConcurrentHashMap
import processes.Affiliation
import processes.ProcessKey

/**
 * Broadcast receiver that maps intent actions to the annotated methods of a scope object.
 */
open class ActionReceiver(
    context: Context?,
    scope: Any? = null,
    val process: ProcessKey,
    private val logProvider: LogProvider? = null,
    private val permission: String? = null,
    private val enforceProcess: Boolean = Defaults.enforceProcess(),
    private val actionMapper: (Action2)->Triple<Action2,Boolean?,Array<Class<*>>?>,
) : BroadcastReceiver(), ErrorHandler {
    /**
     * Same as the primary constructor, with Defaults.actionMapper() as the mapper, so actions are
     * bound as the defaults decide.
     */
    @JvmOverloads
    constructor(context: Context?, scope: Any? = null, process: ProcessKey, logProvider: LogProvider? = null, permission: String? = null, enforceProcess: Boolean = Defaults.enforceProcess())
            : this(context, scope, process, logProvider, permission, enforceProcess, Defaults.actionMapper())
    /**
     * Builds the ProcessKey from module and affiliation and then delegates as above.
     */
    @JvmOverloads
    constructor(context: Context?, scope: Any? = null, module: String, affiliation: Affiliation, logProvider: LogProvider? = null, permission: String? = null, enforceProcess: Boolean = Defaults.enforceProcess())
            : this(context, scope, ProcessKey(module, affiliation), logProvider, permission, enforceProcess)

    /**
     * Construction throws IllegalArgumentException when the context is null or its
     * applicationContext is null.
     */
    val context: Context = context?.applicationContext
        ?: throw IllegalArgumentException("${process.affiliation} - no application context: $context")
    /**
     * With no scope given, the receiver scans its own class, which lets a subclass declare the
     * action methods itself.
     */
    private val scope = scope ?: this
    /**
     * When the scope is the receiver itself, errorHandler is this receiver, and handleError then
     * rethrows instead of delegating.
     */
    val errorHandler: ErrorHandler = (this.scope as? ErrorHandler) ?: DefaultErrorHandler()
    /**
     * Keyed by action name. It is filled once by intentFilter, read by onReceive, dispatch and the
     * posted tasks, and shrunk as single-shot bindings finish.
     */
    private val actions = ConcurrentHashMap<String, ActionBinding>()
    /**
     * Links one action to one method. once marks a binding that is removed after its first run,
     * and parameters, when non-null, replace the method's reflected parameter types.
     */
    inner class ActionBinding(val action: Action2, val method: Method, val once: Boolean, parameters: Array<Class<*>>?) {
        private val parameterTypes = parameters ?: method.parameterTypes
        // Yields "action=method", with ":1" appended for single-shot bindings, optionally wrapped
        // by Identity.describe.
        fun toString(description: Boolean): String  {
            val say = "$action=${method.name}" + if (once) ":1" else ""
            return if (description) Identity.describe(this, say) else say
        }
        fun invoke2(args: Bundle) {
            // A null DispatchRequest means nothing runs and nothing is logged for this delivery.
            ActionDispatch.DispatchRequest.create(action, enforceProcess, args)
                ?.let { dispatchRequest ->
                    val action = dispatchRequest.action
                    val instant = dispatchRequest.timestamp
                    val producer = dispatchRequest.process
                    val failure = dispatchRequest.failure
                    val sequence = action.requestCode
                    // A request whose action has no requestCode is dropped without posting a task.
                    if (sequence != null) {
                        Tasks.post<Any?>("r#${action.name}") {
                            var result: Any? = Unit
                            var removeAction = false
                            try {
                                val log = log
                                // A request that carries a failure is logged at WARN and all
                                // others at DEBUG, so a quiet logger can skip both.
                                val level = if (failure != null) Log.WARN else Log.DEBUG
                                if (log != null && log.isLoggable(level)) {
                                    val mark = when {
                                        action.flags.first -> "__78A09F51DABBDCC4049BEE13A48293CA__"
                                        failure != null -> "__15753B9595FE30A5C8A81E7D72D612CC__"
                                        sequence < 0 -> if (once) "__AE0BBB70713DF7CC69EFAB3A33B95DC5__" else "__349B5BF3F8CD4779F736F661F6D82041__"
                                        else -> if (once) "__4E7284DE70D0D81E7DD188A2282D0F6C0367598F4675FF8E75A7F34AE1F3396C__" else ""
                                    }
                                    log.format(failure, "%s__A6B425162A33DF86D548FA8DEE4F9696__%s__81A91850B70720E7695B775E75699E8B__%d__45703FD55F23C9E74F00AF4179009370__%s__25D894A16720952F1A404A4C94F4F265__%d__CDC63F16C650A892FB2C2DF1C6766CA3__%s", process, producer, instant, mark, sequence, action.name)
                                        ?.let { entry ->
                                            log.write(process.affiliation?.toString() ?: log.tag, level, entry)
                                        }
                                }
                                // Rethrowing the carried failure sends it down the same catch path
                                // as an exception from the method: it is logged, wrapped and
                                // handed to handleError.
                                if (failure != null) {
                                    throw failure
                                }
                                var paramCount = parameterTypes.size
                                val parameters = ArrayList<Any?>()
                                // A leading Context parameter is passed as null.
                                if (paramCount > 0 && android.content.Context::class.java.isAssignableFrom(parameterTypes[0])) {
                                    parameters.add(null)
                                    paramCount--
                                }
                                for (i in 0 until paramCount) {
                                    val key = i.toString()
                                    // Adding parameterTypes.size - paramCount skips the leading
                                    // Context slot, so bundle key i maps to the declared parameter
                                    // i+1 in that case.
                                    val parameterType = parameterTypes[i + parameterTypes.size - paramCount]
                                    // Enums arrive as their ordinal under "<index>.o".
                                    val value: Any? = if (Enum::class.java.isAssignableFrom(parameterType)) {
                                        // A missing ordinal gives -1 and so null, while an ordinal
                                        // past the enum's range throws and ends in the catch block
                                        // below.
                                        args.getInt(key + ".o", -1).let { ordinal ->
                                            if (ordinal >= 0) parameterType.enumConstants?.get(ordinal) else null
                                        }
                                    } else if (Parcelable::class.java.isAssignableFrom(parameterType)) {
                                        args.getParcelable<Parcelable>(key)
                                    } else {
                                        // Any other type takes the raw Bundle value; a type
                                        // mismatch shows up as an IllegalArgumentException from
                                        // Method.invoke.
                                        args.get(key)
                                    }
                                    parameters.add(value)
                                }
                                result = method.invoke(scope, *parameters.toTypedArray())
                            } catch (throwable: Throwable) {
                                // Unwraps InvocationTargetException so the method's own exception
                                // is logged and wrapped; its cause may be null.
                                val error = if (throwable is InvocationTargetException) throwable.cause else throwable
                                val log = log
                                if (log != null && log.isLoggable(Log.ERROR)) {
                                    log.format(
                                        error,
                                        "__7C70E615B17E8E3F8545A558E88C332DD0D351DEB2D088D1991493A11105295B__%s__563119C54C4A0DB34CF800BF9804B698__%s__25D894A16720952F1A404A4C94F4F265__%s",
                                        this@ActionReceiver, this@ActionBinding.action, error
                                    )?.let { entry ->
                                        log.write(process.affiliation?.toString() ?: log.tag, Log.ERROR, entry)
                                    }
                                }
                                // An existing ActionFailure is passed on unchanged; anything else
                                // is wrapped with the "!receive" tag, the action and the method.
                                val ae = if (error is ActionFailure) error else ActionFailure("!receive", action, method, error)
                                this@ActionReceiver.handleError(this@ActionReceiver, ae)
                                result = Unit
                            } finally {
                                // Release runs after both success and failure, so every request
                                // made by create is handed back.
                                ActionDispatch.DispatchRequest.release(process, action, log)
                                // A single-shot binding is removed even when its method failed;
                                // removeAction becomes true only when that removal empties the
                                // map.
                                if (once) {
                                    actions.remove(this@ActionBinding.action.name)
                                    removeAction = actions.isEmpty()
                                }
                                // Unregisters when the last binding is gone or when a timeout
                                // canceller is stored.
                                if (timeoutTask != null || removeAction) {
                                    this@ActionReceiver.unregister()
                                }
                            }
                            result
                        }
                    }
                }
        }
        override fun toString() = toString(false)
    }
    val intentFilter by lazy(LazyThreadSafetyMode.NONE) {
        // Uses declared methods and falls back to public (including inherited) methods only when
        // the class declares none.
        this.scope.javaClass
            .let { cls ->
                cls.declaredMethods.let {
                    if (it.isNotEmpty()) it else cls.methods
                }
            }
            .forEach { ms ->
                val (action, meta) = ActionResolver.resolve(ms, process.module, process.affiliation, false)
                if (action != null) {
                    // The mapper may rename the action, decide once (null falls back to the
                    // SingleShot meta, else false) and override parameter types.
                    val (act, once, params) = actionMapper(action)
                    val item = ActionBinding(act, ms, once ?: ((meta as? SingleShot)?.once ?: false), params)
                    val cur = actions.put(act.name, item)
                    // Two methods that map to one action name make the first intentFilter access
                    // throw IllegalStateException.
                    if (cur != null) {
                        throw IllegalStateException("duplication action: ${act.name}: $act ~= $cur")
                    }
                }
            }
        // The filter holds each bound action name once, as taken from the map keys.
        IntentFilter().apply {
            actions.keys.forEach {
                addAction(it)
            }
        }
    }
    @JvmOverloads
    fun dispatch(intent: Intent?, sequence: Int? = null, handler: Handler? = null): Boolean {
        if (intent != null) {
            val action = intent.action
            if (action != null) {
                val args = intent.extras
                if (args != null) {
                    if (sequence != null) {
                        // Logs the sequence found in the extras, then replaces it with the given one.
                        val sequenceKey = "_" + ActionResolver.sequenceKey()
                        // Int.MIN_VALUE marks an absent sequence; this value is only logged.
                        val sent = args.getInt(sequenceKey, Int.MIN_VALUE)
                        val log = log
                        if (log != null && log.isLoggable(Log.VERBOSE)) {
                            log.format(
                                "__7F109DBE4B1BFF3CC0B6FEA1A229A2444C75907EB55763C20BFDAA6EBF09208D__%d__05A1BC2A9698BC7262DBCFCD44120576__%d__25D894A16720952F1A404A4C94F4F265__%s",
                                sequence, sent, this
                            )?.let { entry ->
                                log.write(process.affiliation?.toString() ?: log.tag, Log.VERBOSE, entry)
                            }
                        }
                        // The bundle handed to invoke2 carries the caller's sequence under the
                        // prefixed key.
                        args.putInt(sequenceKey, sequence)
                    }
                    // Evaluating intentFilter fills actions when it is first used; once every
                    // binding has been removed, the receiver is not registered again.
                    if (actions.isEmpty() && intentFilter.let { actions.isNotEmpty() }) {
                        register(handler)
                    }
                    // Unlike onReceive, matching uses Action2.accepts rather than an exact key,
                    // and the first accepting binding in map iteration order wins.
                    val found = actions.values.firstOrNull { binding -> binding.action.accepts(action) }
                    if (found != null) {
                        // Runs on the given handler, and invoke2 then posts its own named task
                        // through Tasks.
                        Tasks.post(handler) {
                            found.invoke2(args)
                        }
                        return true
                    }
                }
            }
        }
        return false
    }
    /**
     * Looks up the binding by exact action name. An unknown action or missing extras is ignored.
     */
    final override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        if (action != null) {
            val args = intent.extras
            if (args != null) {
                actions[action]?.invoke2(args)
            }
        }
    }

    /**
     * Clears the field before removing the callback, so a later unregister does not run this
     * canceller again.
     */
    private fun clearTimeout(handler: Handler, runnable: Runnable) {
        timeoutTask = null
        handler.removeCallbacks(runnable)
    }
    /**
     * Holds the canceller built in registerWithTimeout, not the TimeoutTask itself. It is volatile
     * because posted tasks read it in invoke2.
     */
    @Volatile
    private var timeoutTask: Runnable? = null
    /**
     * Fires when no action arrived in time: it unregisters first, then reports the elapsed
     * milliseconds to the callback.
     */
    private class TimeoutTask(
        val action: String,
        val receiver: ActionReceiver,
        val onTimeout: TimeoutCallback,
        val instant: Long,
    ): Runnable {
        override fun run() {
            receiver.unregister()
            // For example, registration at 10_000 ms and firing at 12_500 ms reports 2500.
            val instant = System.currentTimeMillis() - instant
            this.onTimeout.receiveTimeout(this.receiver, action, instant)
        }
    }
    fun register(handler: Handler? = null) = registerWithTimeout(handler, null, null)
    /**
     * A timeout is only scheduled when exactly one action is registered.
     */
    fun registerWithTimeout(handler: Handler? = null, timeout: Long?, onTimeout: TimeoutCallback?): ActionReceiver {
        // With no handler given, callbacks and the timeout run on the main looper.
        val handler = handler ?: Handler(Looper.getMainLooper())
        // On API 33 and later the receiver is registered as not exported; the permission is still
        // passed on every API level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(this, intentFilter, permission, handler, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(this, intentFilter, permission, handler)
        }
        val log = log
        if (log != null && log.isLoggable(Log.VERBOSE)) {
            log.format("__1B04DC687FB27EEB9C9B0AC3C72C74FE470E079C372634AE2F33BDF5858D2580__%s", this)?.let { entry ->
                log.write(process.affiliation?.toString() ?: log.tag, Log.VERBOSE, entry)
            }
        }
        // A timeout needs a callback and exactly one bound action. actions is filled at this point
        // because the intentFilter access above evaluated it.
        if (onTimeout != null && actions.size == 1) {
            val instant = System.currentTimeMillis()
            val p = actions.keys.first()
            var timeoutTask: Runnable
            // Defaults to 2500 ms. A null schedule result returns without storing a canceller, so
            // nothing can cancel that timeout later.
            timeoutTask = Tasks.scheduleTimeout(handler, timeout ?: 2500L, this.log,
                "t:$p", null, TimeoutTask(p, this, onTimeout, instant),
            ) ?: return this
            // unregister runs this canceller to drop the pending timeout and clear the field.
            this.timeoutTask = Runnable {
                clearTimeout(handler, timeoutTask)
            }
        }
        return this
    }
    /**
     * Cancels a pending timeout and unregisters this receiver; failures are only logged.
     */
    fun unregister() {
        try {
            val log = log
            if (log != null && log.isLoggable(Log.VERBOSE)) {
                log.format("__4424E3E3C2070A22FBEE05E04933257D5FC7A0E2B6FB2186C9E719C8DB699763__%s", this)?.let { entry ->
                    log.write(process.affiliation?.toString() ?: log.tag, Log.VERBOSE, entry)
                }
            }
            // Cancels any pending timeout before unregistering, so the timeout cannot fire after a
            // normal unregister.
            timeoutTask?.run()
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which the catch block below logs at WARN.
            context.unregisterReceiver(this)
        } catch (e: Throwable) {
            val log = log
            if (log != null && log.isLoggable(Log.WARN)) {
                log.format(
                    e,
                    "__F657F546D951302656FB6EA7F14F0FFF871C9690590C1DB2CF312D3714521B82__%s__563119C54C4A0DB34CF800BF9804B698__%s",
                    this, e
                )?.let { entry ->
                    log.write(process.affiliation?.toString() ?: log.tag, Log.WARN, entry)
                }
            }
        }
    }
    /**
     * Only logs that the object is being finalized and releases nothing.
     */
    fun finalize() {
        val log = log
        if (log != null && log.isLoggable(Log.VERBOSE)) {
            log.format("__B3505E359AD29AB944CE26EE103EC605__%s", this)?.let { entry ->
                log.write(process.affiliation?.toString() ?: log.tag, Log.VERBOSE, entry)
            }
        }
    }
    open fun describe(description: Boolean): String {
        // Produces for example "<process>: [a, b]", with a trailing '!' while a timeout canceller
        // is stored.
        var say = "$process: ${actions.keys}"
        if (timeoutTask != null) {
            say += '!'
        }
        return if (description) Identity.describe(this, say) else say
    }
    override fun handleError(scope: Any?, ae: ActionFailure) {
        val errorHandler = errorHandler
        // Rethrowing here instead of delegating to itself prevents endless recursion when the
        // receiver is its own handler.
        if (errorHandler === this) {
            throw ae
        }
        errorHandler.handleError(scope, ae)
    }
    override fun toString() = describe(true)

    /**
     * Read from logProvider on every access; a null provider or logger turns off all logging here.
     */
    val log: Logger? get() = logProvider?.log
}
