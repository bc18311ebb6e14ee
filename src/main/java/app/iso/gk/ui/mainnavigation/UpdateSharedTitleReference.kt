/*
 * Binds FavoritesFragment.updateSharedTitle to a receiver as a no-argument function object. invoke
 * casts the receiver back and throws if it is another type.
 */
package app.iso.gk.ui.mainnavigation

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class UpdateSharedTitleReference(receiver: Any) :
    FunctionReferenceImpl(
        0,
        receiver,
        FavoritesFragment::class.java,
        "updateSharedTitle",
        "updateSharedTitle()V",
        0,
    ) {
    fun invoke() {
        (receiver as FavoritesFragment).updateSharedTitle()
    }
}
