/*
 * Forwards each LiveData value to a wrapped function.
 */
package app.iso.gk.ui.viewer

import androidx.lifecycle.Observer

private class LiveDataObserver(
    private val function: (Any?) -> Unit
) : Observer<Any?> {
    override fun onChanged(value: Any?) {
        function(value)
    }

    /**
     * Equality and hashing follow the wrapped function, so wrappers of one function count as the
     * same observer.
     */
    override fun equals(other: Any?): Boolean {
        return other is LiveDataObserver && function == other.function
    }

    override fun hashCode(): Int {
        return function.hashCode()
    }
}
