/*
 * Shows a list of note attachments through a Compose AttachmentStrip and exposes it as a
 * ComposeView for View-based layouts. Callers replace the list with submitList, and taps or
 * removals come back through onOpen and onRemove. Colors and text size come from an off-screen
 * TextView built from the given context, so the strip follows that context's theme.
 */
package app.iso.gk.notes

import android.content.Context
import android.widget.TextView
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import app.iso.gk.R
import app.obvoto.shared.controls.AttachmentStrip
import com.google.android.material.color.MaterialColors

class SharedAttachmentStrip(private val c: Context) {

    /**
     * Compose snapshot state: RenderContent reads it through currentList, so each submitList
     * assignment schedules a redraw of the strip.
     */
    private var entries by mutableStateOf(emptyList<NoteAttachment>())

    var onOpen: (NoteAttachment) -> Unit = {}

    var onRemove: (NoteAttachment) -> Unit = {}

    val currentList: List<NoteAttachment> get() = entries

    fun submitList(items: List<NoteAttachment>) {
        // toList copies the input, so later changes to a mutable list the caller keeps do not
        // reach the strip until submitList is called again.
        entries = items.toList()
    }

    // Off-screen TextView that supplies the themed text color, size and typeface.
    private val reference: TextView = TextView(c).also { it.textSize = 13f }

    /**
     * Read once at construction, so a theme change afterwards is not picked up by this instance.
     */
    private val foreground: Color =
        Color(reference.currentTextColor)

    private val primary: Color =
        Color(MaterialColors.getColor(reference, R.attr.colorPrimary))

    /**
     * Built on first access, so each instance creates at most one ComposeView.
     */
    val view: ComposeView by lazy {
        ComposeView(c).apply {
            tag = "shared.attachment.strip"
            // Disposes the composition when the view leaves the window or a pooling container such
            // as a RecyclerView releases it.
            setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool,
            )
            setContent { RenderContent() }
        }
    }

    @Composable
    fun RenderContent() {
        MaterialTheme(
            colorScheme = lightColorScheme(
                primary = primary,
                onSurface = foreground,
                onSurfaceVariant = foreground,
            ),
        ) {
            // The open and remove handlers look the entry up again by id, so a callback fires only
            // while the entry is still listed and gets the list's own instance; the font size
            // converts the TextView's pixel size back to sp.
            AttachmentStrip(
                entries = currentList,
                key = NoteAttachment::id,
                name = NoteAttachment::name,
                onOpen = remember(this) {
                    { entry ->
                        currentList.firstOrNull { it.id == entry.id }?.let(onOpen)
                    }
                },
                onRemove = remember(this) {
                    { entry ->
                        currentList.firstOrNull { it.id == entry.id }?.let(onRemove)
                    }
                },
                textStyle = TextStyle(
                    color = foreground,
                    fontSize = with(LocalDensity.current) { reference.textSize.toSp() },
                    fontFamily = FontFamily(reference.typeface),
                ),
                thumbnail = { NoteAttachmentThumbnail(it) },
            )
        }
    }
}
