/*
 * Appends an OK confirm row to a FrameLayout, styled with colorPrimary and the text size and
 * typeface of a Material text button. Tapping the row calls performClick on the host, so the
 * host's own click listener handles the confirmation.
 */
package app.iso.gk.ui.offcanvas

import android.view.ContextThemeWrapper
import android.view.View
import android.widget.FrameLayout
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.font.FontFamily
import app.iso.gk.R
import app.obvoto.shared.controls.SettingsConfirmRow
import com.google.android.material.button.MaterialButton
import com.google.android.material.color.MaterialColors

object SharedSettingsConfirm {
    fun add(host: FrameLayout) {
        val c = host.context
        // Built through a theme wrapper with the text-button style and no default style attribute,
        // only to read that style's text size and typeface. It is never added to a layout.
        val reference = MaterialButton(
            ContextThemeWrapper(c, R.style.Widget_Material3_Button_TextButton),
            null,
            0,
        )
        // Resolved once when add runs, not on each recomposition.
        val color = MaterialColors.getColor(host, R.attr.colorPrimary)
        val view = ComposeView(c).apply {
            id = View.generateViewId()
            setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool,
            )
            setContent {
                val density = LocalDensity.current
                SettingsConfirmRow(
                    label = c.getString(android.R.string.ok),
                    style =
                        androidx.compose.ui.text.TextStyle(
                            color = Color(color),
                            fontSize = with(density) { reference.textSize.toSp() },
                            fontFamily = FontFamily(reference.typeface),
                        ),
                    onConfirm = remember(host) { { host.performClick() } },
                )
            }
        }
        host.addView(view, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
        ))
    }
}
