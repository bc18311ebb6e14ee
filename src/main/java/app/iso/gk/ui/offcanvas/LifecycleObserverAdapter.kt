package app.iso.gk.ui.offcanvas

import androidx.lifecycle.Observer

/**
 * Adapts a Kotlin function to a LiveData Observer. Adapters wrapping the same
 * function are equal.
 */
private class LifecycleObserverAdapter(
    private val function: (Any?) -> Unit
) : Observer<Any?> {
    override fun onChanged(value: Any?) {
        function(value)
    }

    /**
     * A new adapter around the same function equals one already registered.
     */
    override fun equals(other: Any?): Boolean =
        other is LifecycleObserverAdapter && function == other.function

    override fun hashCode(): Int = function.hashCode()
}
