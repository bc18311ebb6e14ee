/*
 * Wraps the shared NotebookMessage control in a ComposeView whose text lives in Compose state, so
 * assigning text from view code recomposes the message. A TextView that is never shown supplies
 * colour, typeface and size. Profile mode changes the view tag, defaults the size to 14 and
 * disables announce.
 */
package app.iso.gk.ui

import android.content.Context
import android.widget.TextView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import app.obvoto.shared.controls.NotebookMessage

/** Text-only shared notebook message, styled after a platform TextView. */
class SharedNotebookMessage(
    private val c: Context,
    initial: String = "",
    private val profile: Boolean = false,
    textSize: Float? = null,
) {
    private val value = mutableStateOf(initial)
    /**
     * setTextSize takes sp. When both are given, the explicit textSize is applied after the
     * profile's 14 and so wins.
     */
    private val reference = TextView(c).apply {
        if (profile) setTextSize(14f)
        textSize?.let { setTextSize(it) }
    }

    var text: String
        get() = value.value
        set(next) { value.value = next }

    val view by lazy {
        ComposeView(c).apply {
            tag = if (profile) "shared.notebook.profile"
                else "shared.notebook.status"
            setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed,
            )
            setContent { RenderContent() }
        }
    }

    @Composable
    fun RenderContent() {
        // reference.textSize is in pixels; toSp converts it back, so 14sp set above renders as
        // 14sp at any density.
        NotebookMessage(
            text = value.value,
            style = TextStyle(
                color = Color(reference.currentTextColor),
                fontSize = with(LocalDensity.current) { reference.textSize.toSp() },
                fontFamily = FontFamily(reference.typeface),
            ),
            announce = !profile,
        )
    }
}
