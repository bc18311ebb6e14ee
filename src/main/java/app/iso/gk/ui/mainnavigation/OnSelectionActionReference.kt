/*
 * Binds FavoritesFragment.onSelectionAction to a receiver as a one-argument function object.
 * invoke passes the integer action code to that method on the cast receiver.
 */
package app.iso.gk.ui.mainnavigation

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

private class OnSelectionActionReference(receiver: Any) :
    FunctionReferenceImpl(
        1,
        receiver,
        FavoritesFragment::class.java,
        "onSelectionAction",
        "onSelectionAction(I)V",
        0,
    ) {
    fun invoke(action: Int) {
        (receiver as FavoritesFragment).onSelectionAction(action)
    }
}
