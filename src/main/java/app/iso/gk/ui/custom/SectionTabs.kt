/*
 * Builds a SwipeTabsLayout around a Compose view that draws the shared section tabs in the theme's
 * primary color and button typeface. Both are read from a button that is never attached. The
 * labels, selection and callback go both to the tabs and to the layout's pages call. Each call
 * creates new views, and the composition is disposed when the view detaches or is released from a
 * pool.
 */
package app.iso.gk.ui.custom

import android.content.Context
import android.widget.FrameLayout
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import app.iso.gk.R
import app.obvoto.shared.controls.SectionTabs
import com.google.android.material.button.MaterialButton
import com.google.android.material.color.MaterialColors

/**
 * Builds a swipeable tab layout hosting the shared Compose section tabs,
 * styled with the button font and primary color of the current theme.
 */
object SectionTabs {
  fun create(
    c: Context, labels: List<String>, selected: String, onSelect: (String) -> Unit,
  ): SwipeTabsLayout {
    // The button exists only to read the themed primary color and typeface; it is never attached.
    val reference = MaterialButton(c)
    val primary = Color(MaterialColors.getColor(reference, R.attr.colorPrimary))
    val compose = ComposeView(c).apply {
      tag = "shared.section.tabs"
      setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
      setContent {
        SectionTabs(
          labels, selected, onSelect,
          textStyle = TextStyle(fontFamily = FontFamily(reference.typeface)),
          accent = primary,
        )
      }
    }
    return SwipeTabsLayout(c).apply {
      addView(compose, FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.WRAP_CONTENT))
      // Receives the same labels, selection and callback as the tabs so both report through
      // onSelect.
      pages(labels, selected, onSelect)
    }
  }
}
