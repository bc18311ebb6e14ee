/*
 * Actions that a composition guide control can trigger.
 */
package app.obvoto.shared.editor

enum class CompositionGuideAction {
    RemoveRegion,
    ChooseRegion,
    DeleteMedia,
    ReplaceMedia,
    RotateMedia,
    TogglePlayback,
    AddOverlay,
    ChooseMedia,
}
