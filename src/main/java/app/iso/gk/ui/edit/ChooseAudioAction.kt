/*
 * Forwards an action invocation to the activity's audio chooser.
 */
package app.iso.gk.ui.edit

internal class ChooseAudioAction(private val activity: PipCompositionActivity) : () -> Unit {
    override fun invoke() = activity.chooseAudio()
}
