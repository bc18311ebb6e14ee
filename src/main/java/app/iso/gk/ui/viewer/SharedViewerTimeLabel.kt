/*
 * Wraps a single-line Compose label in a view that takes its text, size, color and typeface from a
 * TextView built from the same layout attributes. The text setter writes observable state, so each
 * new time recomposes only the label.
 */
package app.iso.gk.ui.viewer

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import app.obvoto.shared.controls.ViewerSingleLineLabel

/**
 * A playback time ("1:05") drawn by Compose, styled from the TextView attributes of the layout.
 * Tabular digits keep the label from jittering while the time runs.
 */
internal class SharedViewerTimeLabel(context: Context, attrs: AttributeSet?) : SharedViewerTextControl(context, attrs) {
    /**
     * Not added as a child here; it only parses the layout attributes.
     */
    private val reference = TextView(context, attrs)
    private val value = mutableStateOf(reference.text?.toString().orEmpty())

    var text: String
        get() = value.value
        set(text) {
            value.value = text
        }

    @Composable
    override fun Content() {
        // textSize is in pixels, and converting through the current density gives sp. For example,
        // 42 px at density 3 with font scale 1 becomes 14 sp.
        val size = with(LocalDensity.current) { reference.textSize.toSp() }
        ViewerSingleLineLabel(
            value.value,
            TextStyle(
                color = Color(reference.currentTextColor),
                fontFamily = FontFamily(reference.typeface),
                fontSize = size,
                fontFeatureSettings = "tnum",
            ),
        )
    }
}
