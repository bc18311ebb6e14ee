/*
 * Builds a Compose panel of document actions and appends it to the menu's column, styled to match
 * the host's Material theme. Plain TextViews supply the text colour, size and typeface, and theme
 * attributes supply the accent, divider and delete colours. Every action the user picks is passed
 * to the caller's callback.
 */
package app.iso.gk.ui.offcanvas

import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily

import app.iso.gk.R
import app.obvoto.shared.screens.DocumentAction
import app.obvoto.shared.screens.DocumentActionsContent

import com.google.android.material.color.MaterialColors

internal object SharedDocumentActions {
    fun add(menu: GroupedMenuUi, recycled: Boolean, onAction: (DocumentAction) -> Unit) {
        // These views are never attached to a layout; they only pick up the theme's default text
        // colour and typeface at 16 and 12 sp, so the Compose text matches the view text around
        // it.
        val headline = TextView(menu.context).apply { textSize = 16f }
        val supporting = TextView(menu.context).apply { textSize = 12f }
        // Resolves the attribute against the column, so the colours follow that view's theme
        // rather than Compose defaults.
        fun color(attr: Int) = Color(MaterialColors.getColor(menu.column, attr))
        val view = ComposeView(menu.context).apply {
            tag = "shared.document.actions"
            // The composition is disposed when the view leaves the window or its pool releases it,
            // so a removed view does not keep its composition alive.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
            setContent {
                val density = LocalDensity.current
                // textSize is in pixels, and toSp converts it back with the current density; for
                // example, 16 sp at density 2 and font scale 1 is 32 px, which maps back to 16 sp.
                fun style(v: TextView) = TextStyle(
                    color = Color(v.currentTextColor), fontSize = with(density) { v.textSize.toSp() }, fontFamily = FontFamily(v.typeface)
                )
                // Rename is offered only outside recycled mode, so the two flags always
                // disagree.
                DocumentActionsContent(
                    canRename = !recycled, recycled = recycled,
                    onAction = onAction, titleStyle = style(headline), detailStyle = style(supporting), sectionStyle = style(supporting).copy(color = color(R.attr.colorPrimary)),
                    chevronColor = color(android.R.attr.textColorSecondary), dividerColor = color(android.R.attr.textColorSecondary).copy(alpha = 0.12f),
                    deleteColor = color(R.attr.colorError)
                )
            }
        }
        // The panel is full width and as tall as its content, and it goes after whatever the
        // column already holds.
        menu.column.addView(view, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }
}
