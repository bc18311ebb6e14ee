/*
 * Forwards an action invocation to the activity's regions display.
 */
package app.iso.gk.ui.edit

internal class ShowRegionsAction(private val activity: PipCompositionActivity) : () -> Unit {
    override fun invoke() = activity.showRegions()
}
