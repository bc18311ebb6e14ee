/*
 * Forwards an action invocation to the activity's finish call.
 */
package app.iso.gk.ui.edit

internal class FinishAction(private val activity: PipCompositionActivity) : () -> Unit {
    override fun invoke() = activity.finish()
}
