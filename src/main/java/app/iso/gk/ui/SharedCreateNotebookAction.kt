/*
 * Wraps a single filled page action in a lazily built ComposeView whose colors and font come from
 * an off-screen MaterialButton. setEnabled writes Compose state, so the action's enabled flag
 * changes on recomposition without rebuilding the view. Clicks are forwarded to onCreate.
 */
package app.iso.gk.ui

import android.content.Context
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import app.iso.gk.R
import app.obvoto.shared.controls.FilledPageAction
import com.google.android.material.button.MaterialButton
import com.google.android.material.color.MaterialColors

/**
 * Compose page action whose palette and text style come from an off-screen
 * MaterialButton's theme attributes.
 */
internal class SharedCreateNotebookAction(
    private val c: Context,
    private val label: String,
    private val onCreate: () -> Unit
) {
    /**
     * Read inside RenderContent, so changing it recomposes only that content.
     */
    private val enabled = mutableStateOf(true)
    private val reference = MaterialButton(c)
    /**
     * Built on first access, so the composition is set up just once per instance.
     */
    val view by lazy {
        ComposeView(c).apply {
            tag = "shared.notebook.create"
            // Keeps the composition alive across detach and reattach, disposing it only when the
            // view tree's lifecycle is destroyed.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent { RenderContent() }
        }
    }

    fun setEnabled(value: Boolean) {
        enabled.value = value
    }

    @Composable
    fun RenderContent() {
        // Resolves a theme color attribute from the button's context on every composition.
        fun color(attr: Int) = Color(MaterialColors.getColor(reference, attr))

        val scheme = lightColorScheme(
            primary = color(R.attr.colorPrimary),
            onPrimary = color(R.attr.colorOnPrimary),
            onSurface = color(R.attr.colorOnSurface)
        )
        val style = TextStyle(
            fontSize = with(LocalDensity.current) { reference.textSize.toSp() },
            fontFamily = FontFamily(reference.typeface)
        )
        MaterialTheme(colorScheme = scheme) {
            FilledPageAction(
                label = label,
                onClick = onCreate,
                enabled = enabled.value,
                textStyle = style
            ) {}
        }
    }
}
