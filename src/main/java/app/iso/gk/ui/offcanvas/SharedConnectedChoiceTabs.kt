/*
 * Appends a Compose row of connected choice tabs across the full width of a grouped menu's column.
 * The tabs copy their font from a hidden outlined `MaterialButton` styled by `CompactChoiceStyle`.
 * Their checked colors come from that button's state lists, while the primary and outline colors
 * are resolved from the theme against the column. No selection state is kept here: `selected` is
 * drawn as given and taps are forwarded to `onSelect`.
 */
package app.iso.gk.ui.offcanvas

import android.widget.LinearLayout
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import app.iso.gk.R
import app.iso.gk.utils.CompactChoiceStyle
import app.obvoto.shared.controls.ConnectedChoiceTabs
import com.google.android.material.button.MaterialButton
import com.google.android.material.color.MaterialColors

internal object SharedConnectedChoiceTabs {
  fun add(
    menu: GroupedMenuUi,
    labels: List<String>,
    selected: Int,
    onSelect: (Int) -> Unit,
  ) {
    menu.column.addView(
      ComposeView(menu.context).apply {
        tag = "shared.connected.choice.tabs"
        // The composition is disposed once the row leaves the window.
        setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
        setContent { Content(menu, labels, selected, onSelect) }
      },
      LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT,
      ),
    )
  }

  @Composable
  fun Content(
    menu: GroupedMenuUi,
    labels: List<String>,
    selected: Int,
    onSelect: (Int) -> Unit,
  ) {
    // Keyed on the context, so the template button is built once per context rather than on every
    // recomposition.
    val template = remember(menu.context) {
      MaterialButton(menu.context, null, R.attr.materialButtonOutlinedStyle).also { button ->
        CompactChoiceStyle.button(button)
      }
    }
    // This state set is used to read the colors a checked, enabled button would show.
    val checked = intArrayOf(android.R.attr.state_enabled, android.R.attr.state_checked)
    // When the template has no background tint, `selectedColor` falls back to 0, which is fully
    // transparent. `onSelected` falls back to the button's current text color.
    ConnectedChoiceTabs(
      labels = labels,
      selected = selected,
      onSelect = onSelect,
      style = TextStyle(
        fontSize = with(LocalDensity.current) { template.textSize.toSp() },
        fontFamily = FontFamily(template.typeface),
        lineHeight = 20.sp,
        letterSpacing = 0.1.sp,
      ),
      active = menu.contentColor(R.attr.colorPrimary),
      selectedColor = Color(
        template.backgroundTintList?.getColorForState(checked, 0) ?: 0,
      ),
      onSelected = Color(
        template.textColors.getColorForState(checked, template.currentTextColor),
      ),
      outline = menu.contentColor(R.attr.colorOutline),
    )
  }

  /**
   * The attribute is resolved through the column view, so the menu's own themed context decides
   * the color.
   */
  private fun GroupedMenuUi.contentColor(attr: Int): Color {
    return Color(MaterialColors.getColor(column, attr))
  }
}
