/*
 * Describes one guide control: its action, the target region or media id, optional bounds in
 * preview pixels, and the play state. The label is derived from these fields, and controls without
 * bounds show it as text.
 */
package app.obvoto.shared.editor

data class CompositionGuideControl(
    val action: CompositionGuideAction,
    val id: Long = 0L,
    val bounds: PipRect? = null,
    val playing: Boolean = false,
) {
    val label: String get() = when (action) {
        CompositionGuideAction.RemoveRegion -> "Remove region $id"
        CompositionGuideAction.ChooseRegion -> "Choose media for region $id"
        CompositionGuideAction.DeleteMedia -> "Delete media $id"
        CompositionGuideAction.ReplaceMedia -> "Replace media $id"
        CompositionGuideAction.RotateMedia -> "Rotate media $id counterclockwise"
        // The playing flag decides whether the label offers Pause or Play.
        CompositionGuideAction.TogglePlayback -> "${if (playing) "Pause" else "Play"} media $id"
        CompositionGuideAction.AddOverlay -> "+ Add overlay"
        CompositionGuideAction.ChooseMedia -> "+ Choose media"
    }
}
