/*
 * Enumerates five settings actions as plain constants, with no data or behavior attached.
 */
package app.obvoto.shared.screens

enum class ViewerSplitSettingAction {
    PanePreferences,
    ToggleLayout,
    SwapMedia,
    StarredSplits,
    CloseSplit,
}
