/*
 * Wraps a Kotlin lambda as a LiveData Observer and forwards each changed value to it.
 */
package pl.zallatia.android.wapromobile.synchronize

import androidx.lifecycle.Observer

import kotlin.Function
import kotlin.jvm.internal.FunctionAdapter

internal class SynchronizeViewObserverAdapter(private val function: (Any?) -> Unit) :
    Observer<Any?>, FunctionAdapter {
    override fun getFunctionDelegate(): Function<*> = function

    override fun onChanged(value: Any?) {
        function.invoke(value)
    }

    /**
     * Equality and hash code follow the wrapped function, so two adapters around the same lambda
     * compare equal.
     */
    override fun equals(other: Any?): Boolean =
        other is Observer<*> && other is FunctionAdapter && functionDelegate == other.functionDelegate


    override fun hashCode(): Int = functionDelegate.hashCode()
}
