/*
 * Turns a SharedHeaderSearch into a no-argument callback that hides its keyboard.
 */
package app.iso.gk.ui.mainnavigation

import app.iso.gk.ui.custom.SharedHeaderSearch

internal class HideKeyboardAction(private val search: SharedHeaderSearch) : () -> Unit {
    override fun invoke() {
        search.hideKeyboard()
    }
}
