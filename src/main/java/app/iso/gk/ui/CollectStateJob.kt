/*
 * Suspends collecting the model's state flow, handing every emitted state to a new StateRenderer.
 */
package app.iso.gk.ui

internal class CollectStateJob(private val activity: NoteEditorActivity) {
    suspend fun run() {
  activity.model.state.collect(StateRenderer(activity))
    }
}
