/*
 * Forwards an action invocation to the activity's orientation change.
 */
package app.iso.gk.ui.edit

internal class ChangeOrientationAction(private val activity: PipCompositionActivity) : () -> Unit {
    override fun invoke() = activity.changeOrientation()
}
