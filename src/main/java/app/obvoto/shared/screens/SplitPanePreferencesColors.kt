/*
 * Holds nine Color values for a split-pane preferences screen, mostly paired as a fill and its
 * on-color, and compared field by field.
 */
package app.obvoto.shared.screens

import androidx.compose.ui.graphics.Color

data class SplitPanePreferencesColors constructor(
    val active: Color,
    val onActive: Color,
    val inactive: Color,
    val onInactive: Color,
    val outline: Color,
    val selected: Color,
    val onSelected: Color,
    val button: Color,
    val onButton: Color,
)
