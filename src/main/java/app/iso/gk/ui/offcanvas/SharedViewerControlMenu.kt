/*
 * Renders the shared viewer control menu styled to match the host menu's Android theme. Content
 * builds two detached text views to read the theme's title and detail text appearance. It resolves
 * the secondary text color from the menu column. It then turns these into Compose text styles and
 * colors, and passes them with the caller's state and action callback to ViewerControlMenu.
 */
package app.iso.gk.ui.offcanvas

import android.widget.TextView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import app.obvoto.shared.screens.ViewerControlAction
import app.obvoto.shared.screens.ViewerControlMenu
import app.obvoto.shared.screens.ViewerControlMenuState
import com.google.android.material.color.MaterialColors

internal object SharedViewerControlMenu {

    @Composable
    fun Content(
        menu: GroupedMenuUi,
        state: ViewerControlMenuState,
        onAction: (ViewerControlAction) -> Unit
    ) {
        val context = menu.context
        // Unattached text views supply the host theme's text appearance.
        val hostTitle = remember(context) {
            TextView(context).apply { textSize = 16f }
        }
        val hostAttribution = remember(context) {
            TextView(context).apply { textSize = 12f }
        }
        val secondaryTextColor = Color(
            MaterialColors.getColor(menu.column, android.R.attr.textColorSecondary)
        )
        val density = LocalDensity.current

        // textSize reads back in pixels, so toSp converts through the current density and font
        // scale, returning roughly the 16 or 12 sp set above.
        fun style(view: TextView): TextStyle = TextStyle(
            color = Color(view.currentTextColor),
            fontSize = with(density) { view.textSize.toSp() },
            fontFamily = FontFamily(view.typeface)
        )

        ViewerControlMenu(
            state = state,
            onAction = onAction,
            titleStyle = style(hostTitle),
            detailStyle = style(hostAttribution).copy(
                color = secondaryTextColor
            ),
            chevronColor = Color(hostTitle.currentTextColor),
            dividerColor = secondaryTextColor.copy(alpha = 0.12f)
        )
    }
}
