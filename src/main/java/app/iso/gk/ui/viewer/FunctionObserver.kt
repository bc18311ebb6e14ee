/*
 * Forwards each change to a wrapped function.
 */
package app.iso.gk.ui.viewer

import androidx.lifecycle.Observer

/** Function-backed observer. */
private class FunctionObserver(private val function: (Any?) -> Unit) : Observer<Any?> {
    override fun onChanged(value: Any?) = function(value)
    /**
     * Equality and hashing follow the wrapped function, so two wrappers of one function match.
     */
    override fun equals(other: Any?) = other is FunctionObserver && function == other.function
    override fun hashCode() = function.hashCode()
}
