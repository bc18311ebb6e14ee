/*
 * Builds the inside of a quick-action tile by appending a ComposeView that draws the shared
 * IconActionContent, with the icon drawn as a tinted Compose image. Text styling comes from a
 * TextView that is never attached. The State is stored as the tile's tag before the view is added.
 * The composition reads its MutableIntState, so writing a new line count later recomposes only the
 * label with that limit.
 */
package app.iso.gk.ui.offcanvas

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.compose.foundation.Image
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.obvoto.shared.controls.IconActionContent

/** Android host for the shared [IconActionContent] inside a quick-action tile. */
object SharedIconActionContent {
    /** Kept as the tile's tag, so the tile's label lines can be changed after it is laid out. */
    class State(val maxLines: MutableIntState)

    fun add(tile: LinearLayout, label: String, icon: Int, detail: String?, compact: Boolean, tint: Int) {
        // Never attached: resolves the theme's text colour and typeface for the Compose style.
        val reference = TextView(tile.context)
        /**
         * Compact tiles start with a one-line label and others with two. The same flag also picks
         * the 20 dp or 28 dp icon and is passed through as compact.
         */
        val state = State(mutableIntStateOf(if (compact) 1 else 2))
        tile.tag = state
        tile.addView(ComposeView(tile.context).apply {
            // generateViewId gives each tile's ComposeView an id that is not already taken by
            // aapt-generated ids.
            id = View.generateViewId()
            // The composition is disposed when the view leaves the window or is released from a
            // pooling container, so a removed tile does not keep its composition running.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
            setContent {
                // The detail style is derived from this one: 12 sp instead of 13 sp, and the same
                // theme colour at 70% alpha.
                val style = TextStyle(color = Color(reference.currentTextColor), fontSize = 13.sp, fontFamily = FontFamily(reference.typeface))
                IconActionContent(
                    label = label,
                    style = style,
                    compact = compact,
                    detail = detail,
                    detailStyle = style.copy(fontSize = 12.sp, color = Color(reference.currentTextColor).copy(alpha = 0.7f)),
                    iconSize = if (compact) 20.dp else 28.dp,
                    maxLines = state.maxLines.intValue,
                ) { modifier ->
                    Image(painterResource(icon), null, modifier, colorFilter = ColorFilter.tint(Color(tint)))
                }
            }
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
    }
}
