/*
 * Renders the shared music Organize list inside a GroupedMenuUi, turning the host's Android theme
 * into Compose styles. Colours are resolved from the menu's column view. Text sizes and typefaces
 * come from two unattached TextViews that are remembered per context. A delete confirmation view
 * is remembered per menu and placed through AndroidView in the slot before the delete row. Each
 * row action reaches the caller only as its label string.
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
import app.obvoto.shared.screens.MusicOrganizeAction
import app.obvoto.shared.screens.MusicOrganizeContent
import com.google.android.material.color.MaterialColors

/** Android host for the shared music Organize rows; each row hands its label to [Content]'s onAction. */
internal object SharedMusicOrganize {

    @Composable
    fun Content(
        menu: GroupedMenuUi,
        available: Boolean,
        recycled: Boolean,
        onAction: (String) -> Unit,
    ) {
        // MaterialColors resolves the attribute from the column view's context, so any theme
        // applied to that view is used rather than the activity's.
        fun color(attr: Int): Color = Color(MaterialColors.getColor(menu.column, attr))

        val context = menu.context
        // Unattached text views supply the host theme's text appearance.
        val hostTitle = remember(context) { TextView(context).apply { textSize = 16f } }
        val hostDetail = remember(context) { TextView(context).apply { textSize = 12f } }
        // Keyed on menu: recompositions for the same menu reuse one confirmation view, and the
        // AndroidView factory hands back that instance instead of inflating a new one.
        val confirmation = remember(menu) { DeleteConfirmationControl.create(menu) }
        val density = LocalDensity.current

        // The view stores its size in pixels, and toSp converts it back. For example, textSize 16f
        // at a 2.625 scale is stored as 42 px, which toSp returns as 16.sp at font scale 1.
        fun style(view: TextView): TextStyle = TextStyle(
            color = Color(view.currentTextColor),
            fontSize = with(density) { view.textSize.toSp() },
            fontFamily = FontFamily(view.typeface),
        )

        // One secondary colour serves the detail, section and chevron. The dividers use it at 12%
        // alpha.
        val secondary = color(android.R.attr.textColorSecondary)
        MusicOrganizeContent(
            actions = MusicOrganizeAction.entries,
            enabled = available,
            recycled = recycled,
            onAction = { onAction(it.label) },
            titleStyle = style(hostTitle),
            detailStyle = style(hostDetail).copy(color = secondary),
            sectionStyle = style(hostDetail).copy(color = secondary),
            chevronColor = secondary,
            dividerColor = secondary.copy(alpha = 0.12f),
            deleteColor = color(R.attr.colorError),
            beforeDelete = {
                AndroidView(factory = {
                    confirmation.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    confirmation
                })
            },
        )
    }
}
