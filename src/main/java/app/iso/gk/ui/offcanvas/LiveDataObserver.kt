/*
 * Observer that forwards every emitted value unchanged to the given function.
 */
package app.iso.gk.ui.offcanvas

import androidx.lifecycle.Observer

internal class LiveDataObserver<T>(
    private val observe: (T) -> Unit,
) : Observer<T> {
    override fun onChanged(value: T) {
        observe(value)
    }
}
