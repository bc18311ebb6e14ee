/*
 * Wraps hiding the search header's keyboard as a no-argument callback object.
 */
package app.iso.gk.ui.album

import app.iso.gk.ui.custom.SharedHeaderSearch

internal class HideKeyboardAction(private val receiver: SharedHeaderSearch) : () -> Unit {
    override fun invoke() = receiver.hideKeyboard()
}
