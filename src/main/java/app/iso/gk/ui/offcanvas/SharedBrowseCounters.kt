/*
 * Builds a Compose view with two BrowseCounterContent counters, portrait first and landscape
 * second, that can sit inside a classic View hierarchy. Callers attach `view` and assign
 * `portrait` and `landscape`. Both are Compose state, so each assignment recomposes the counter
 * that shows it. A step from a counter reaches `onStep` with true for the portrait counter and
 * false for the landscape one. Text styles come from TextViews that are never attached, so the
 * counters pick up the theme's text color and typeface.
 */
package app.iso.gk.ui.offcanvas

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import app.iso.gk.R
import app.obvoto.shared.controls.BrowseCounterContent

/**
 * Off-canvas portrait/landscape count counters, composed via the shared control.
 */
internal class SharedBrowseCounters(c: Context, kind: String, onStep: (Boolean, Int) -> Unit) {
    val view: ComposeView = ComposeView(c).apply {
        // A generated id gives this view an id that does not clash with other generated ids in the
        // hierarchy.
        id = View.generateViewId()
    }

    /**
     * These are read inside setContent, so writing either one from the owner triggers
     * recomposition.
     */
    var portrait by mutableStateOf("")
    var landscape by mutableStateOf("")

    init {
        // These TextViews only supply theme color, typeface and size. Their textSize is set here
        // in sp and read back in pixels by style().
        val labelStyle = TextView(c)
        val portraitStyle = TextView(c).apply { textSize = 18f }
        val landscapeStyle = TextView(c).apply { textSize = 22f }
        // The composition is disposed once the view is detached from its window or released from a
        // pooling container.
        view.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
        view.setContent {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                BrowseCounterContent(
                    c.getString(R.string.portrait), portrait, "Portrait $kind",
                    labelStyle.style(), portraitStyle.style(), landscapeStyle.style(),
                ) { onStep(true, it) }
                BrowseCounterContent(
                    c.getString(R.string.landscape), landscape, "Landscape $kind",
                    labelStyle.style(), portraitStyle.style(), landscapeStyle.style(),
                    10,
                ) { onStep(false, it) }
            }
        }
    }

    @Composable
    private fun TextView.style(): TextStyle {
        // The pixel textSize is converted back to sp. For example, 18f at density 2 and font scale
        // 1 reads as 36px and returns 18.sp.
        val density = LocalDensity.current
        return TextStyle(
            color = Color(currentTextColor),
            fontSize = with(density) { textSize.toSp() },
            fontFamily = FontFamily(typeface),
        )
    }
}
