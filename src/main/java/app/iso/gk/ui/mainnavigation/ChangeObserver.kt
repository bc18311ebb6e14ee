/*
 * Wraps a lambda as an Observer that passes each changed value straight to it.
 */
package app.iso.gk.ui.mainnavigation

import androidx.lifecycle.Observer

internal class ChangeObserver(private val function: (Any?) -> Unit) : Observer<Any?> {
    override fun onChanged(value: Any?) {
        function(value)
    }

    /**
     * Two wrappers around the same function are equal, so they count as one observer.
     */
    override fun equals(other: Any?): Boolean =
        other is ChangeObserver &&
            function == other.function

    override fun hashCode(): Int = function.hashCode()
}
