/*
 * Renders the shared viewer organize screen with styling taken from the host menu's Android theme,
 * and embeds a delete confirmation view. As in the control menu, detached text views supply title
 * and detail text appearance, which the style helper converts into Compose text styles. Theme
 * attributes are resolved against the menu column for the secondary, divider and delete colors.
 * The confirmation view is built once per menu and handed to ViewerOrganizeContent through an
 * AndroidView slot.
 */
package app.iso.gk.ui.offcanvas

import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.viewinterop.AndroidView
import app.iso.gk.R
import app.obvoto.shared.screens.ViewerOrganizeAction
import app.obvoto.shared.screens.ViewerOrganizeContent
import com.google.android.material.color.MaterialColors

internal object SharedViewerOrganize {

    @Composable
    fun Content(
        menu: GroupedMenuUi,
        recycled: Boolean,
        enabled: Boolean,
        onAction: (ViewerOrganizeAction) -> Unit
    ) {
        // Resolves a theme attribute against the menu column's context and wraps the resulting
        // ARGB int as a Compose color.
        fun color(attr: Int): Color = Color(MaterialColors.getColor(menu.column, attr))

        val context = menu.context
        // Unattached text views supply the host theme's text appearance.
        val hostTitle = remember(context) {
            TextView(context).apply { textSize = 16f }
        }
        val hostAttribution = remember(context) {
            TextView(context).apply { textSize = 12f }
        }
        // Remembered per menu, so every recomposition supplies the same view instance to the
        // AndroidView below rather than creating a new one.
        val confirmation = remember(menu) { DeleteConfirmationControl.create(menu) }
        val density = LocalDensity.current

        fun style(view: TextView): TextStyle = TextStyle(
            color = Color(view.currentTextColor),
            fontSize = with(density) { view.textSize.toSp() },
            fontFamily = FontFamily(view.typeface)
        )

        ViewerOrganizeContent(
            recycled = recycled,
            enabled = enabled,
            canSelect = false,
            canHideControls = false,
            onAction = onAction,
            titleStyle = style(hostTitle),
            detailStyle = style(hostAttribution).copy(
                color = color(android.R.attr.textColorSecondary)
            ),
            chevronColor = Color(hostTitle.currentTextColor),
            dividerColor = color(android.R.attr.textColorSecondary)
                .copy(alpha = 0.12f),
            deleteColor = color(R.attr.colorError),
            confirmation = {
                AndroidView(
                    factory = {
                        confirmation.layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                        confirmation
                    }
                )
            }
        )
    }
}
