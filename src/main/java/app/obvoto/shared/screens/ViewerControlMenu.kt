/*
 * Turns a ViewerControlMenuState into an ordered list of menu entries and draws each one as a
 * settings row. viewerControlEntries is a pure function that decides which actions appear. Video
 * and still-image states produce different sets. ViewerControlMenu recomputes the list on each
 * composition and passes a clicked row's action to onAction.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import app.obvoto.shared.controls.SettingsActionRow

/** Pure menu model for the viewer control menu. */
fun viewerControlEntries(state: ViewerControlMenuState): List<ViewerControlEntry> = buildList {
  // When settingsOnly is set, the list stays empty and the menu draws no rows.
  if (state.settingsOnly) return@buildList
  if (state.video) {
    if (state.canPlayback) add(ViewerControlEntry(ViewerControlAction.PLAYBACK, "Playback", "Speed · Playback mode"))
    // Sound is always listed for video, and its detail becomes "Muted" while muted.
    add(ViewerControlEntry(ViewerControlAction.SOUND, "Sound", if (state.muted) "Muted" else "Volume · Mute"))
    if (state.canAb) add(ViewerControlEntry(ViewerControlAction.AB_LOOP, "A–B loop"))
    add(ViewerControlEntry(ViewerControlAction.VIEW, "View & brightness", "Zoom · Brightness"))
  } else {
    // The percentage is truncated toward zero, so zoom 1.25 shows "125%" and 0.333 shows "33%".
    if (state.canZoom) add(ViewerControlEntry(ViewerControlAction.ZOOM, "Zoom", "${(state.zoom * 100).toInt()}%"))
    add(ViewerControlEntry(ViewerControlAction.BRIGHTNESS, "Brightness"))
    if (state.canZoom) add(ViewerControlEntry(ViewerControlAction.RESET, "Reset view"))
    // Wallpaper needs the capability flag and also requires that the item is not recycled.
    if (state.canWallpaper && !state.recycled) add(ViewerControlEntry(ViewerControlAction.WALLPAPER, "Set as wallpaper"))
    // For images, canPlayback gates Slideshow instead of Playback.
    if (state.canPlayback) add(ViewerControlEntry(ViewerControlAction.SLIDESHOW, "Slideshow"))
  }
}

/** Top-aligned viewer menu that matches the settings row geometry. */
@Composable
fun ViewerControlMenu(
  state: ViewerControlMenuState,
  onAction: (ViewerControlAction) -> Unit,
  titleStyle: TextStyle,
  detailStyle: TextStyle,
  chevronColor: Color,
  dividerColor: Color,
  modifier: Modifier = Modifier,
  rowPadding: PaddingValues = PaddingValues(8.dp),
  trailing: (@Composable () -> Unit)? = null,
) {
  Column(
    modifier = modifier.fillMaxWidth(),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    // Rows appear in list order, and every row gets the same trailing content.
    viewerControlEntries(state).forEach { entry ->
      SettingsActionRow(
        title = entry.title,
        detail = entry.detail,
        titleStyle = titleStyle,
        detailStyle = detailStyle,
        chevronColor = chevronColor,
        onClick = { onAction(entry.action) },
        dividerColor = dividerColor,
        rowPadding = rowPadding,
        trailing = trailing,
      )
    }
  }
}
