/*
 * Builds a settings detail screen by moving existing Android controls into a Compose-rendered
 * SettingsDetailContent and appending it to a LinearLayout. Unattached probe TextViews sized 22
 * and 16 supply the themed color, size and typeface for the title and back text, converted through
 * textStyle. Each control is detached from its current parent and then hosted in the Compose body
 * through AndroidView. The close and back actions both call the same back callback.
 */
package app.iso.gk.ui.offcanvas

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import app.iso.gk.R
import app.obvoto.shared.controls.SettingsDetailContent
import com.google.android.material.color.MaterialColors

/** Android host for the shared [SettingsDetailContent] and its close icon. */
object SharedSettingsDetail {
    fun add(parent: LinearLayout, title: String, controls: Array<View>, back: () -> Unit) {
        val context = parent.context
        val titleView = TextView(context).apply { textSize = 22f }
        val buttonView = TextView(context).apply { textSize = 16f }
        // The divider is the theme's secondary text color at 12% alpha.
        val rule = Color(MaterialColors.getColor(parent, android.R.attr.textColorSecondary)).copy(0.12f)
        // A View can have only one parent, so AndroidView could not attach a control still held by
        // its old container.
        controls.forEach { control -> (control.parent as? ViewGroup)?.removeView(control) }
        val compose = ComposeView(context).apply {
            id = View.generateViewId()
            // Disposes the composition when the view is detached from its window or released from
            // a pooling container.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
            setContent {
                val density = LocalDensity.current
                SettingsDetailContent(
                    title = title,
                    titleStyle = titleView.textStyle(density),
                    backStyle = buttonView.textStyle(density),
                    divider = rule,
                    onClose = back,
                    onBack = back,
                    closeIcon = {
                        Icon(
                            painterResource(R.drawable.ic_close),
                            null,
                            Modifier.size(24.dp),
                            Color(titleView.currentTextColor),
                        )
                    },
                ) {
                    // remember keyed on the control keeps one factory instance per control across
                    // recompositions; the factory detaches the control again in case it gained a
                    // parent after the earlier removal.
                    controls.forEach { control ->
                        val factory = remember(control) {
                            { _: Context ->
                                (control.parent as? ViewGroup)?.removeView(control)
                                control
                            }
                        }
                        AndroidView(factory = factory)
                    }
                }
            }
        }
        parent.addView(compose, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
    }

    /**
     * textSize is in pixels, so it is converted back through the density: 22f at density 2 and
     * font scale 1 is 44 px, which gives 22 sp.
     */
    private fun TextView.textStyle(density: Density) =
        TextStyle(color = Color(currentTextColor), fontSize = with(density) { textSize.toSp() }, fontFamily = FontFamily(typeface))
}
