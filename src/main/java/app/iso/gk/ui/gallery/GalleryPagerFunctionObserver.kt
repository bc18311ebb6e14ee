/*
 * Adapts a one-argument function into a lifecycle Observer that passes each changed value to it.
 */
package app.iso.gk.ui.gallery

import androidx.lifecycle.Observer

internal class GalleryPagerFunctionObserver(private val function: Function1<Any?, Unit>) : Observer<Any?> {
    override fun onChanged(value: Any?) {
        function(value)
    }

    /**
     * Equality and hash follow the wrapped function, so two wrappers of one function count as the
     * same observer.
     */
    override fun equals(other: Any?): Boolean {
        return other is GalleryPagerFunctionObserver && other.function == function
    }

    override fun hashCode(): Int = function.hashCode()
}
