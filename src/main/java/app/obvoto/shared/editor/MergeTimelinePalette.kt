/*
 * Colours for active and inactive timeline parts, inactive text and the playhead.
 */
package app.obvoto.shared.editor

import androidx.compose.ui.graphics.Color

data class MergeTimelinePalette(
    val active: Color,
    val inactive: Color,
    val inactiveText: Color,
    val playhead: Color,
)
