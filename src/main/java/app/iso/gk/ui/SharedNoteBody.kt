/*
 * Lets view-based code host the shared NoteBodyInput composable inside a lazily built ComposeView,
 * so it can read, set and append note text, toggle editing and clear focus. Text and the enabled
 * flag live in Compose state, so changing them from outside recomposes the field. Changes made in
 * code and typed edits both reach the onValue callback. Colors, font size and typeface come from
 * an offscreen TextView. RenderContent records the current FocusManager while it is composed, so
 * clearFocus reaches Compose focus only once the content has been shown.
 */
package app.iso.gk.ui

import android.content.Context
import android.widget.TextView
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.TextFieldValue
import app.iso.gk.R
import app.obvoto.shared.controls.NoteBodyInput
import com.google.android.material.color.MaterialColors

internal class SharedNoteBody(
    private val c: Context,
    private val hint: String,
) {

    /**
     * Holds the text and the selection together; the text property reads and writes through it.
     */
    private var value by mutableStateOf(TextFieldValue())
    private var editAllowed by mutableStateOf(false)

    // Never shown; supplies the default text color, size and typeface.
    private val reference = TextView(c).apply {
        // This setter takes sp, but reading textSize returns pixels, which RenderContent turns
        // back into sp with the current density.
        textSize = 17f
    }
    private val foreground = Color(reference.currentTextColor)
    /**
     * Resolved from the theme attribute through the TextView's context.
     */
    private val primary = Color(
        MaterialColors.getColor(reference, R.attr.colorPrimary)
    )

    private var focusManager: FocusManager? = null
    private var standaloneView: ComposeView? = null

    /**
     * Built once per instance. Until it is first read, isEnabled and clearFocus change only
     * Compose state.
     */
    val view: ComposeView by lazy {
        ComposeView(c).apply {
            tag = "shared.note.body"
            isEnabled = editAllowed
            // Disposes the composition when the view tree's lifecycle owner is destroyed.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent { RenderContent() }
        }.also { standaloneView = it }
    }

    var text: String
        get() = value.text
        set(next) {
            // Setting the same string again keeps the selection and does not call onValue.
            if (next == text) return
            value = TextFieldValue(
                text = next,
                selection = TextRange(next.length),
            )
            onValue(next)
        }

    var isEnabled: Boolean
        get() = editAllowed
        set(next) {
            editAllowed = next
            // Keeps the View's own enabled flag in step with the Compose field.
            standaloneView?.isEnabled = next
        }

    var onValue: (String) -> Unit = {}

    fun append(next: String) {
        // Goes through the text setter, so the cursor jumps to the end and onValue fires, while
        // appending "" changes nothing.
        text += next
    }

    fun clearFocus() {
        focusManager?.clearFocus()
        standaloneView?.clearFocus()
    }

    @Composable
    fun RenderContent() {
        val localFocusManager = LocalFocusManager.current
        DisposableEffect(localFocusManager) {
            focusManager = localFocusManager
            onDispose {
                // An older effect that is disposed late must not clear a manager that a newer
                // effect has already stored.
                if (focusManager === localFocusManager) {
                    focusManager = null
                }
            }
        }
        MaterialTheme(
            colorScheme = lightColorScheme(
                primary = primary,
                onSurface = foreground,
                onSurfaceVariant = foreground,
            ),
        ) {
            // Keyed on this SharedNoteBody, so recompositions reuse one callback.
            val target = remember(this) {
                {next : TextFieldValue ->
                    val textChanged = next.text != text
                    value = next
                    if (textChanged) {
                        onValue(next.text)
                    }
                }
            }
            NoteBodyInput(
                value = value,
                onValue = target,
                hint = hint,
                enabled = editAllowed,
                textStyle = TextStyle(
                    color = foreground,
                    fontSize = with(LocalDensity.current) { reference.textSize.toSp() }
                        ,
                    fontFamily = FontFamily(reference.typeface),
                ),
            )
        }
    }
}
