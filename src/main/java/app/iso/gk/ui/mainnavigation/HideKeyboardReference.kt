/*
 * Binds SharedHeaderSearch.hideKeyboard to a receiver as a no-argument function object with name
 * and signature metadata. invoke casts the receiver and calls the method.
 */
package app.iso.gk.ui.mainnavigation

import app.iso.gk.ui.custom.SharedHeaderSearch
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class HideKeyboardReference(receiver: Any) :
    FunctionReferenceImpl(
        0,
        receiver,
        SharedHeaderSearch::class.java,
        "hideKeyboard",
        "hideKeyboard()V",
        0,
    ) {
    fun invoke() {
        (receiver as SharedHeaderSearch).hideKeyboard()
    }
}
