/*
 * Adapts a plain function into a LiveData observer that forwards each value.
 */
package app.iso.gk.ui.mainnavigation

import androidx.lifecycle.Observer

private class FilesObserver(
    private val function: (Any?) -> Unit
) : Observer<Any?> {
    override fun onChanged(value: Any?) {
        function(value)
    }
}
