/*
 * Binds FavoritesFragment.buildSelectionActions to a receiver as a zero-argument function object
 * that carries the method's name and JVM signature.
 */
package app.iso.gk.ui.mainnavigation

import app.iso.gk.ui.offcanvas.SelectionOffCanvas
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class BuildSelectionActionsReference(receiver: Any) :
    FunctionReferenceImpl(
        0,
        receiver,
        FavoritesFragment::class.java,
        "buildSelectionActions",
        "buildSelectionActions()Ljava/util/List;",
        0,
    ) {
    /**
     * The cast throws ClassCastException if the stored receiver is not a FavoritesFragment.
     */
    fun invoke(): List<SelectionOffCanvas.Action> = (receiver as FavoritesFragment).buildSelectionActions()
}
