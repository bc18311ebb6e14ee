/*
 * Renders a row of fixed-size toggle tiles, one per sync content category, and reports each tap to
 * the caller through onChange with the category key and the new value. The strip stores no toggle
 * state: each tile reads its on/off from flags and falls back to the category default when the key
 * is missing. While saving is true every tile is disabled, so taps during a pending save are
 * ignored. Theme colours are picked per state and handed to the icon slot and label so both match
 * the tile.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import app.iso.gk.sync.SyncContentCategories

/**
 * Horizontal icon+label toggles for what this device syncs. Uses [toggleable] tiles
 * with the switch role.
 *
 * @param visibleKeys When non-null, shows only these [SyncContentCategories] entries; when null, shows all.
 * @param icon Platform PNG (or glyph) for [SyncContentCategories.Category.key] and [tint] (Compose [Color]).
 */
@Composable
fun SyncContentCategoryStrip(
  flags: Map<String, Boolean>,
  saving: Boolean,
  labelStyle: TextStyle,
  onChange: (String, Boolean) -> Unit,
  visibleKeys: Set<String>? = null,
  icon: @Composable (key: String, tint: Color) -> Unit,
) {
  val colors = MaterialTheme.colorScheme
  val scroll = rememberScrollState()
  BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
    // Scrolling is added only under a bounded width, because a horizontalScroll measured with
    // unbounded width (for example inside another horizontal scroll) fails measurement; otherwise
    // the row keeps its natural width.
    val rowMod = if (constraints.hasBoundedWidth) {
      Modifier.fillMaxWidth().horizontalScroll(scroll)
    } else {
      Modifier
    }
    Row(
      modifier = rowMod.semantics { contentDescription = "What syncs with this device" },
      horizontalArrangement = Arrangement.spacedBy(8.dp),
      verticalAlignment = Alignment.Top,
    ) {
      SyncContentCategories.items.forEach { c ->
        if (visibleKeys != null && c.key !in visibleKeys) return@forEach
        // Keying by category keeps each tile's state attached to its category when filtering
        // changes which entries precede it.
        key(c.key) {
          // An explicit false in flags wins over the default; only an absent key falls back.
          val on = flags[c.key] ?: SyncContentCategories.defaultEnabled(c.key)
          val bg = if (on) colors.primaryContainer else colors.surfaceVariant
          val fg = if (on) colors.onPrimaryContainer else colors.onSurfaceVariant
          val tile = Modifier
            .size(width = 100.dp, height = 92.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(bg)
            .toggleable(
              value = on,
              enabled = !saving,
              role = Role.Switch,
              onValueChange = { v -> onChange(c.key, v) },
            )
            .semantics(mergeDescendants = false) {
              contentDescription = "${c.title} sync"
            }
          Column(
            modifier = tile.padding(horizontal = 6.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
          ) {
            icon(c.key, fg)
            Spacer(Modifier.height(6.dp))
            // A 100 by 92 dp tile fits about two lines, so longer titles are clipped.
            BasicText(
              text = c.title,
              style = labelStyle.copy(color = fg, textAlign = TextAlign.Center),
              maxLines = 2,
            )
          }
        }
      }
    }
  }
}
