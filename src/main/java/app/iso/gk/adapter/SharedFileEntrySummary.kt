/*
 * Mirrors text shown by classic TextViews inside Compose, copying their color, size and typeface
 * into TextStyle objects. View code writes a new Value, and Content draws it either as a single
 * FileEntrySummary or, when a name view is given, as FileEntryLabels with title, detail and path.
 * Icons are drawable resource ids passed as strings, turned into bitmaps the size of the reference
 * text.
 */
package app.iso.gk.adapter

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Density
import app.obvoto.shared.controls.FileEntryLabels
import app.obvoto.shared.controls.FileEntrySummary
import app.obvoto.shared.controls.FileSummaryPart
import kotlin.ranges.coerceAtLeast

class SharedFileEntrySummary(
  private val reference: TextView,
  private val name: TextView? = null,
  private val location: TextView? = null
) {
  // Spacing between the labels, taken from the top margin of the reference view's parent
  private val gap =
    if (name != null) ((reference.parent as View).layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin ?: 0 else 0

  /**
   * Compose snapshot state, so assigning a new Value from view code makes Content recompose with
   * it.
   */
  var value by mutableStateOf(Value())

  @Composable
  fun Content() {
    val density = LocalDensity.current
    // The icon is painted white first, so the ColorFilter.tint with the reference's current text
    // color alone sets its final color.
    val renderIcon: @Composable (String) -> Unit = { key ->
      val bitmap = remember(key) {
        // The key is parsed as a resource id, and a non-numeric key throws; mutate stops the white
        // tint from changing the drawable's shared state.
        val icon = checkNotNull(AppCompatResources.getDrawable(reference.context, key.toInt()))
          .mutate()
          .apply { setTint(android.graphics.Color.WHITE) }
        // The bitmap is square and as wide as the text size in pixels, at least 1 so createBitmap
        // never gets zero; a textSize of 42.5 gives 42x42.
        val size = reference.textSize.toInt().coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        icon.setBounds(0, 0, size, size)
        icon.draw(Canvas(bitmap))
        bitmap.asImageBitmap()
      }
      Image(
        bitmap = bitmap,
        contentDescription = null,
        modifier = Modifier.fillMaxSize(),
        colorFilter = ColorFilter.tint(Color(reference.currentTextColor))
      )
    }
    if (name == null) {
      FileEntrySummary(
        fallback = value.fallback,
        style = reference.contentStyle(density),
        parts = value.parts,
        maxLines = value.lines,
        icon = renderIcon
      )
    } else {
      // Taps and long presses on the labels are passed on to the name view, so its own listeners
      // handle them.
      FileEntryLabels(
        title = value.title,
        detail = value.fallback,
        titleStyle = name.contentStyle(density),
        detailStyle = reference.contentStyle(density),
        path = value.path,
        pathStyle = location?.contentStyle(density) ?: reference.contentStyle(density),
        titleLines = name.maxLines.coerceAtLeast(1),
        detailLines = value.lines,
        detailGap = with(density) { gap.toDp() },
        parts = value.parts,
        onOpen = remember(this) { { name.performClick() } },
        onLongClick = remember(this) { { name.performLongClick() } },
        icon = renderIcon
      )
    }
  }

  /**
   * Converts the view's pixel text size to sp through the current density, so the Compose text
   * matches the TextView.
   */
  private fun TextView.contentStyle(density: Density) =
    TextStyle(
      color = Color(currentTextColor),
      fontSize = with(density) { textSize.toSp() },
      fontFamily = FontFamily(typeface)
    )

  /**
   * The defaults give blank text, no parts, one line and no path.
   */
  data class Value(val fallback: String = "", val parts: List<FileSummaryPart> = emptyList(), val lines: Int = 1, val title: String = "", val path: String? = null)
}
