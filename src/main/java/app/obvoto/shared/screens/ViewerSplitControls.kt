/*
 * Draws the split viewer's controls: a column of three actions (saved splits, layout toggle, swap)
 * and a settings list of five split actions. The three-action column has two forms, chosen by
 * whether a background color is given: 48dp icon tiles inside a rounded, filled strip, or plain
 * text buttons. Every click goes straight to the caller's callbacks, and the caller owns the
 * `stacked` state, which here only picks labels, subtitles and the glyph's rotation.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.obvoto.shared.controls.SettingsActionRow

@Composable
fun ViewerSplitControls(
  stacked: Boolean,
  onSavedSplits: () -> Unit,
  onToggleLayout: () -> Unit,
  onSwap: () -> Unit,
  swapEnabled: Boolean = true,
  compactBackground: Color? = null,
  swapIcon: @Composable () -> Unit = { SplitGlyph("⇄") },
) {
  // The label names the layout a tap switches to, the opposite of the current one. It serves as
  // the spoken description in compact mode and as the visible button text otherwise.
  val layoutDescription = if (stacked) "Switch to side-by-side panels" else "Switch to stacked panels"
  // A non-null background selects the compact icon form. With null, only the layout button shows
  // words; the other two show glyphs.
  if (compactBackground != null) {
    Column(
      Modifier.width(48.dp)
        .clip(RoundedCornerShape(16.dp))
        .background(compactBackground),
    ) {
      CompactSplitAction("Save or open saved split", onSavedSplits) { SplitGlyph("⭐") }
      // The same glyph is turned 90 degrees while stacked, so its direction follows the current
      // layout.
      CompactSplitAction(layoutDescription, onToggleLayout) { SplitGlyph("⇅", Modifier.rotate(if (stacked) 90f else 0f)) }
      CompactSplitAction("Swap left and right media", onSwap, enabled = swapEnabled, icon = swapIcon)
    }
  } else {
    Column {
      TextButton(onSavedSplits) { SplitGlyph("⭐") }
      TextButton(onToggleLayout) { Text(layoutDescription) }
      // `swapEnabled` disables swapping in both forms, not just the compact one.
      TextButton(onSwap, enabled = swapEnabled) {
        swapIcon()
      }
    }
  }
}

@Composable
private fun CompactSplitAction(
  label: String,
  onClick: () -> Unit,
  enabled: Boolean = true,
  icon: @Composable () -> Unit,
) {
  // The tile has no visible text, so the semantics label and `Role.Button` are what accessibility
  // services announce.
  Box(
    Modifier
      .size(48.dp)
      .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
      .semantics { contentDescription = label },
    contentAlignment = Alignment.Center,
  ) {
    icon()
  }
}

// Toolbar glyphs are drawn white at a fixed size.
@Composable
fun SplitGlyph(symbol: String, modifier: Modifier = Modifier) {
  Text(symbol, modifier, color = Color.White, fontSize = 26.sp)
}

@Composable
fun ViewerSplitSettingsActions(stacked: Boolean, onAction: (ViewerSplitSettingAction) -> Unit) {
  val colors = MaterialTheme.colorScheme
  val title = MaterialTheme.typography.bodyLarge.copy(color = colors.onSurface)
  val subtitle = MaterialTheme.typography.bodySmall.copy(color = colors.onSurfaceVariant)
  val divider = colors.onSurfaceVariant.copy(alpha = .12f)
  // List order is the on-screen row order. Each triple holds the action, its title and its
  // subtitle; only the layout subtitle depends on `stacked`.
  val rows = listOf(
    Triple(ViewerSplitSettingAction.PanePreferences, "Pane preferences", "Columns · Navigation buttons"),
    Triple(ViewerSplitSettingAction.ToggleLayout, "Layout", if (stacked) "Stacked" else "Side by side"),
    Triple(ViewerSplitSettingAction.SwapMedia, "Swap media", "Exchange the media in both panes"),
    Triple(ViewerSplitSettingAction.StarredSplits, "Starred splits", "Save or open a split"),
    Triple(ViewerSplitSettingAction.CloseSplit, "Close split view", "Return to one viewer"),
  )
  Column(Modifier.fillMaxWidth()) {
    // Each row sends its own action; for example, tapping the third row calls
    // `onAction(SwapMedia)`.
    rows.forEach { (action, label, help) ->
      SettingsActionRow(label, help, title, subtitle, colors.onSurfaceVariant, divider, onClick = { onAction(action) })
    }
  }
}
