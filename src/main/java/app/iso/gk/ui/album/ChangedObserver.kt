/*
 * Adapts a plain lambda into an androidx Observer; each value notification forwards straight to
 * the lambda, and equality and hashing both come from that same lambda through FunctionAdapter.
 */
package app.iso.gk.ui.album

import androidx.lifecycle.Observer

import kotlin.Function
import kotlin.jvm.internal.FunctionAdapter

private class ChangedObserver(private val onChanged: (Any?) -> Unit) : Observer<Any?>, FunctionAdapter {
    override fun onChanged(value: Any?) = onChanged.invoke(value)

    override fun getFunctionDelegate(): Function<*> = onChanged

    // Observers wrapping the same function are treated as the same observer.
    override fun equals(other: Any?): Boolean =
            if (other is Observer<*> && other is FunctionAdapter) functionDelegate == other.functionDelegate else false

    /**
     * Hashing the delegate keeps this consistent with equals above.
     */
    override fun hashCode(): Int = functionDelegate.hashCode()
}
