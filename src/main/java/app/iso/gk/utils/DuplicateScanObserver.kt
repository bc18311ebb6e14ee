/*
 * Adapts a lambda to a lifecycle Observer, and wrappers around the same lambda compare equal.
 */
package app.iso.gk.utils

import androidx.lifecycle.Observer

internal class DuplicateScanObserver<T>(
    private val function: (T) -> Unit,
) : Observer<T> {
    override fun onChanged(value: T) = function(value)
    override fun equals(other: Any?): Boolean = other is DuplicateScanObserver<*> && function == other.function
    override fun hashCode(): Int = function.hashCode()
}
