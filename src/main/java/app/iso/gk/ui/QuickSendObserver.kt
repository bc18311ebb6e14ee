/*
 * Wraps a Kotlin function as a LiveData Observer; equality follows the wrapped function, so two
 * wrappers of one lambda match, e.g. when removing an observer.
 */
package app.iso.gk.ui

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

internal class QuickSendObserver<T>(private val function: (T?) -> Unit) : Observer<T>, FunctionAdapter {
    override fun getFunctionDelegate(): Function<*> = function

    override fun onChanged(value: T) = function(value)

    // Observers wrapping the same function are equal
    override fun equals(other: Any?): Boolean =
        other is Observer<*> && other is FunctionAdapter && getFunctionDelegate() == other.functionDelegate

    /**
     * Hashes the delegate so hashCode stays consistent with equals.
     */
    override fun hashCode(): Int = getFunctionDelegate().hashCode()
}
