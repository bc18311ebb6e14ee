/*
 * Hosts a shared Compose single-line label inside a FrameLayout so XML layouts can place it. The
 * label copies the color, typeface, size and font padding that the XML attributes resolve to.
 * Assigning the text property writes into Compose state, which recomposes the label with the new
 * string.
 */
package app.iso.gk.ui.viewer

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily

import app.obvoto.shared.controls.ViewerSingleLineLabel

internal class SharedViewerOverlayLabel(
    context: Context,
    attrs: AttributeSet?,
) : FrameLayout(context, attrs) {
    /**
     * Compose state read inside setContent, so each write through text triggers recomposition of
     * the label.
     */
    private val value = mutableStateOf("")

    var text: String
        get() = value.value
        set(value) {
            this.value.value = value
        }

    init {
        // A throwaway TextView resolves the text appearance given in the XML attributes.
        val reference = TextView(context, attrs)
        val color = Color(reference.currentTextColor)
        val typeface = reference.typeface
        val fontFamily = FontFamily(typeface)
        // textSize is in pixels and is turned into sp inside the composition with the current
        // density: 42px at density 2 and font scale 1 becomes 21sp.
        val fontSize = reference.textSize
        val includeFontPadding = reference.includeFontPadding
        addView(ComposeView(context).apply {
            // The composition is disposed when the lifecycle of the view tree is destroyed, not on
            // each detach.
            setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed,
            )
            setContent {
                val density = LocalDensity.current
                val fontSizeSp = with(density) { fontSize.toSp() }
                ViewerSingleLineLabel(
                    value = value.value,
                    style = TextStyle(
                        color = color,
                        fontFamily = fontFamily,
                        fontSize = fontSizeSp,
                        platformStyle = PlatformTextStyle(
                            includeFontPadding = includeFontPadding,
                        ),
                    ),
                )
            }
        }, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }
}
