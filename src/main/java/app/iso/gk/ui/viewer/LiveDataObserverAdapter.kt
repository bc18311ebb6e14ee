package app.iso.gk.ui.viewer

import androidx.lifecycle.Observer

class LiveDataObserverAdapter(
    private val function: (Any?) -> Unit,
) : Observer<Any?> {
    override fun onChanged(value: Any?) {
        function.invoke(value)
    }

    // Adapters wrapping the same function are equal, so an observer can be removed again.
    override fun equals(other: Any?): Boolean =
        other is LiveDataObserverAdapter && function == other.function

    /**
     * Matches equals: adapters around the same function share a hash.
     */
    override fun hashCode(): Int = function.hashCode()
}
