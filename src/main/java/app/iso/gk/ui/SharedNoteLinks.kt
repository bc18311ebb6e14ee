/*
 * Shows one row of open and copy actions for each link found in a note's text, inside a Compose
 * view that can sit in a classic view hierarchy. render pulls the links into observable state,
 * which recomposes the rows and hides the view when the list is empty. Colors and label size come
 * from a themed TextView so the Compose content matches nearby views. The view is built lazily on
 * first access, and render only changes its visibility after that.
 */
package app.iso.gk.ui

import android.content.Context
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import app.iso.gk.R
import app.obvoto.shared.controls.LinkActions
import com.google.android.material.color.MaterialColors
import kotlin.collections.emptyList

class SharedNoteLinks(private val c: Context) {
  // Plain TextView used to pick up the themed text size, typeface and colors.
  private val reference = TextView(c).apply { textSize = 14f }
  /**
   * Resolved once, at construction, from the context's theme attribute.
   */
  private val primary = Color(MaterialColors.getColor(reference, R.attr.colorPrimary))
  private val foreground = Color(reference.currentTextColor)

  private var standaloneView: ComposeView? = null
  /**
   * Snapshot state, so assigning it in render recomposes RenderContent without rebuilding the
   * view.
   */
  private var urls by mutableStateOf(emptyList<String>())

  fun render(text: String) {
    urls = NoteLinks.urls(text)
    // Before view is first read there is nothing to hide, and the lazy initializer applies the
    // current list instead.
    standaloneView?.visibility = if (urls.isEmpty()) View.GONE else View.VISIBLE
  }

  val view: ComposeView by lazy {
    ComposeView(c).apply {
      tag = "shared.note.links"
      visibility = if (urls.isEmpty()) View.GONE else View.VISIBLE
      setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
      setContent { RenderContent() }
      // Kept so that render can toggle the visibility of this same instance later.
      standaloneView = this
    }
  }

  @Composable
  fun RenderContent() {
    val typeface = reference.typeface
    // reference.textSize reads back in pixels, so it is converted to sp: at density 2 and font
    // scale 1, 28 px becomes 14 sp.
    val labelStyle = TextStyle(
      color = foreground,
      fontSize = with(LocalDensity.current) { reference.textSize.toSp() },
      fontFamily = FontFamily(typeface)
    )

    MaterialTheme(
      colorScheme = lightColorScheme(
        primary = primary,
        onSurface = foreground,
        onSurfaceVariant = foreground
      ),
      typography = Typography(labelLarge = labelStyle)
    ) {
      Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
      ) {
        urls.forEach { url ->
          key(url) {
            // The label is the URL's host, or Link when there is none, as with a mailto address.
            LinkActions(
              label = Uri.parse(url).host ?: "Link",
              onOpen = { NoteLinks.open(c, url) },
              onCopy = { NoteLinks.copy(c, url) },
              textStyle = labelStyle
            )
          }
        }
      }
    }
  }
}
