/*
 * Hosts a shared Compose note-editor header inside a View-based screen. A MaterialToolbar that is
 * never shown supplies the theme colors and its title TextView's text style, which are passed into
 * NoteEditorHeader inside a ComposeView. Callers supply click callbacks at construction and switch
 * the delete action with enableDelete, which writes Compose state so the header recomposes.
 */
package app.iso.gk.ui

import android.content.Context
import android.widget.TextView
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import app.iso.gk.R
import app.obvoto.shared.controls.NoteEditorHeader
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.color.MaterialColors

internal class SharedNoteEditorHeader(
    private val c: Context,
    private val onBack: () -> Unit,
    private val onAttach: () -> Unit,
    private val onVoice: () -> Unit,
    private val onDelete: () -> Unit,
    private val onSync: () -> Unit,
    private val onLink: () -> Unit,
) {
    /**
     * Read during composition as deleteEnabled and for the delete tint, so writing it recomposes
     * the header. It starts false, so delete appears disabled until enableDelete(true) is called.
     */
    private val enabled = mutableStateOf(false)
    /**
     * The title is set so the toolbar creates a title TextView. If the text later differs from the
     * one reference matches, first throws NoSuchElementException when this object is constructed.
     */
    private val toolbar = MaterialToolbar(c).apply { title = "Edit note" }
    // The toolbar's own title view, whose text style the header copies
    private val reference = (0 until toolbar.childCount)
        .map(toolbar::getChildAt)
        .filterIsInstance<TextView>()
        .first { it.text == "Edit note" }
    /**
     * Resolved once at construction from the toolbar's context theme, so later theme changes are
     * not picked up.
     */
    private val foreground = Color(MaterialColors.getColor(toolbar, R.attr.colorOnSurface))
    private val surface = Color(MaterialColors.getColor(toolbar, R.attr.colorSurface))

    /**
     * Lazy, so each instance builds at most one ComposeView, on first access.
     */
    val view by lazy {
        ComposeView(c).apply {
            id = R.id.notesToolbar
            tag = "shared.note.editor.header"
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent { RenderContent() }
        }
    }

    fun enableDelete(value: Boolean) { enabled.value = value }

    @Composable
    fun RenderContent() {
        // Only surface and onSurface come from the View theme; every other color role keeps the
        // lightColorScheme defaults.
        MaterialTheme(colorScheme = lightColorScheme(surface = surface, onSurface = foreground)) {
            val density = LocalDensity.current
            // The title size is converted from pixels to sp through the current density. Any icon
            // key other than the five listed gets ic_more.
            NoteEditorHeader(
                onBack = onBack,
                onAttach = onAttach,
                onVoice = onVoice,
                onDelete = onDelete,
                deleteEnabled = enabled.value,
                onSync = onSync,
                onLink = onLink,
                titleStyle = TextStyle(
                    color = Color(reference.currentTextColor),
                    fontSize = with(density) { reference.textSize.toSp() },
                    fontFamily = FontFamily(reference.typeface),
                ),
                icon = { key ->
                    Icon(
                        painter = galleryActionPainter(when (key) {
                            "back" -> R.drawable.ic_go_back
                            "attach" -> R.drawable.ic_plus
                            "voice" -> R.drawable.ic_microphone
                            "delete" -> R.drawable.ic_delete
                            "sync" -> R.drawable.ic_device_sync
                            else -> R.drawable.ic_more
                        }),
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                        tint = if (key == "delete" && !enabled.value) {
                            // A disabled delete icon is drawn at 38% alpha, while every other icon
                            // uses the full foreground color.
                            foreground.copy(alpha = .38f)
                        } else foreground,
                    )
                },
            )
        }
    }
}
