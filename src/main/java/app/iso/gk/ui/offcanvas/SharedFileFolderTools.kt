/*
 * Adds a Compose panel of file-folder tools to a LinearLayout, styled to match the views around
 * it. Title and detail text styles come from unattached TextViews at 16 and 12 sp, and colours
 * come from the parent's primary and secondary text attributes. The composition receives
 * showHidden as a fixed value that this code never updates. Hidden-file toggles, refresh requests
 * and access requests go to the three callbacks.
 */
package app.iso.gk.ui.offcanvas

import android.view.View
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
import app.obvoto.shared.screens.FileFolderToolsContent

import com.google.android.material.color.MaterialColors

internal object SharedFileFolderTools {
    fun add(parent: LinearLayout, showHidden: Boolean, onHiddenChange: (Boolean) -> Unit, onRefresh: () -> Unit, onAccess: () -> Unit) {
        val headline = TextView(parent.context).apply { textSize = 16f }
        val supporting = TextView(parent.context).apply { textSize = 12f }
        // Both colours are resolved once, against parent, before any composition runs.
        val primary = Color(MaterialColors.getColor(parent, R.attr.colorPrimary))
        val secondary = Color(MaterialColors.getColor(parent, android.R.attr.textColorSecondary))

        val view = ComposeView(parent.context).apply {
            // A fresh unique id, which the view system needs in order to save and restore this
            // view's state.
            id = View.generateViewId()
            tag = "shared.files.folder.tools"
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
            setContent {
                val density = LocalDensity.current
                // The title keeps the headline view's themed colour, while the detail style below
                // is forced to the secondary colour.
                val titleStyle = TextStyle(
                    color = Color(headline.currentTextColor),
                    fontSize = with(density) { headline.textSize.toSp() },
                    fontFamily = FontFamily(headline.typeface)
                )
                val detailStyle = TextStyle(
                    color = secondary,
                    fontSize = with(density) { supporting.textSize.toSp() },
                    fontFamily = FontFamily(supporting.typeface)
                )
                // The arguments are positional, so their order must match FileFolderToolsContent's
                // parameters. The first style is the detail style recoloured to primary, and the
                // divider-like colour is the secondary colour at 12% alpha.
                FileFolderToolsContent(
                    showHidden,
                    detailStyle.copy(color = primary),
                    titleStyle,
                    detailStyle,
                    secondary.copy(alpha = 0.12f),
                    onHiddenChange,
                    onRefresh,
                    onAccess
                )
            }
        }
        // The panel is full width and wraps its content, and it is appended after the parent's
        // existing children.
        parent.addView(view, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }
}
