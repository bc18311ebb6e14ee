/*
 * Shows a media title as a name line above a metadata line, rendered by Compose inside a classic
 * FrameLayout. bind writes both strings into one Compose state value. The composition reads that
 * state, so each bind redraws the title, and mediaName returns the current name. Both text styles
 * come from two detached TextViews: one bold at 14 sp and one at 12 sp. Their pixel sizes are
 * converted back to sp with the composition's density.
 */
package app.iso.gk.ui.viewer

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Density
import app.iso.gk.R
import app.obvoto.shared.controls.ViewerTitleContent

class SharedViewerTitle(
    context: Context, attrs: AttributeSet?,
) : FrameLayout(context, attrs) {
    /**
     * Holding both strings in one value lets bind replace them with a single state write.
     */
    private data class Title(val name: String, val metadata: String)

    /**
     * Reading this state inside setContent subscribes the composition, so each assignment in bind
     * causes a recomposition; it starts as two empty strings.
     */
    private val title = mutableStateOf(Title("", ""))

    val mediaName: String
        get() = title.value.name

    init {
        // Never laid out; their typeface and text size define the Compose text styles.
        val nameFont = TextView(context).apply {
            textSize = 14f
            // This applies bold on top of the view's current default typeface, and FontFamily
            // later wraps that bold typeface.
            setTypeface(typeface, Typeface.BOLD)
        }
        val metadataFont = TextView(context).apply { textSize = 12f }
        val composeView = ComposeView(context).apply {
            // The composition survives detach and reattach and is released only when the view
            // tree's lifecycle owner is destroyed.
            setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed
            )
            setContent {
                val density = LocalDensity.current
                val value = title.value

                // Passing true keeps font padding, so the Compose text measures like a TextView
                // with default settings.
                fun style(
                    density: Density, reference: TextView, color: Color,
                ): TextStyle =
                    TextStyle(
                        color = color,
                        fontSize = with(density) { reference.textSize.toSp() },
                        fontFamily = FontFamily(reference.typeface),
                        platformStyle = PlatformTextStyle(true),
                    )

                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    // The name is drawn in white, and the metadata uses the app's secondary media
                    // text colour.
                    ViewerTitleContent(
                        value.name,
                        value.metadata,
                        style(density, nameFont, Color.White),
                        style(
                            density,
                            metadataFont,
                            Color(context.getColor(R.color.media_text_secondary)),
                        ),
                    )
                }
            }
        }
        addView(
            composeView,
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT),
        )
    }

    fun bind(name: String?, metadata: String?) {
        // Null inputs become empty strings, so mediaName never returns null.
        title.value = Title(name.orEmpty(), metadata.orEmpty())
    }
}
