/*
 * Shows a Compose source selector in the app bar and rebuilds it only when the source list or the
 * selection changes. At construction the holder is placed in one of two spots. It goes first in
 * the compact header panel, found by tag, or it goes on the collapsing toolbar pinned top-start at
 * 48dp high, where the row also follows scrolling. The holder starts GONE, so nothing shows until
 * render is called with a non-empty list. Taps on a tab reach the select callback; a null choice
 * is dropped.
 */
package app.iso.gk.ui.custom

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LifecycleOwner
import app.iso.gk.R
import app.iso.gk.utils.CompactPhoneHeader
import app.iso.gk.utils.ExpandedHeaderActions
import app.iso.gk.utils.RecycleSources
import app.obvoto.shared.screens.RecycleSourceChoice
import app.obvoto.shared.screens.RecycleSourceTabs as RecycleSourceSelector
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.button.MaterialButton
import com.google.android.material.color.MaterialColors

/**
 * Hosts the shared Compose recycle source selector in the app bar, either in the
 * compact header panel or at the top start of the collapsing toolbar.
 */
class RecycleSourceTabs(
  owner: LifecycleOwner,
  bar: AppBarLayout,
  private val select: (String) -> Unit,
) {
  private val c = bar.context
  private val row = LinearLayout(c).apply { tag = "recycleSourceTabs" }
  private val holder = LinearLayout(c).apply {
    orientation = LinearLayout.VERTICAL
    addView(row, LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.WRAP_CONTENT,
      LinearLayout.LayoutParams.WRAP_CONTENT))
    visibility = View.GONE
  }
  /**
   * Last pair of sources and selection that was rendered; null means nothing has been rendered
   * yet, so the first render call always builds.
   */
  private var rendered: Pair<List<String>, String?>? = null

  init {
    val header = bar.findViewById<CollapsingToolbarLayout>(R.id.collapsingToolbar)
    val compact = CompactPhoneHeader.applies(header)
    if (compact) {
      // If no view carries the panel tag, tray is null and the holder is never attached, so later
      // render calls have no visible effect.
      val tray = bar.findViewWithTag<LinearLayout>("compactHeaderPanel")
      tray?.addView(holder, 0, LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT))
    } else {
      val params = CollapsingToolbarLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT,
        dp(48)).apply { gravity = Gravity.TOP or Gravity.START }
      header.addView(holder, params)
      ExpandedHeaderActions.followScroll(owner, bar, row)
    }
  }

  private fun dp(n: Int) = (n * c.resources.displayMetrics.density).toInt()

  fun render(available: List<String>, selected: String?) {
    val key = available to selected
    // Pair equality compares the lists by content, so a new list with the same entries and the
    // same selection is skipped.
    if (rendered == key) return
    rendered = key
    // Visibility is set before the early return below, so an empty list hides the holder as well
    // as clearing the old selector.
    holder.visibility = if (available.isEmpty()) View.GONE else View.VISIBLE
    row.removeAllViews()
    if (available.isEmpty()) return
    // getValue throws NoSuchElementException for any source that has no entry in labels.
    val choices = available.map { RecycleSourceChoice(it, RecycleSources.labels.getValue(it)) }
    // An unattached button is created only to read the themed primary color and the button
    // typeface, so the selector matches Material buttons.
    val reference = MaterialButton(c)
    val selectedColor = Color(MaterialColors.getColor(reference, R.attr.colorPrimary))
    // Cap the selector at half the screen width minus a margin,
    // but never below 120dp.
    val maxShellWidth = c.resources.displayMetrics.widthPixels / 2 - dp(32)
    // Example: on a 1080px-wide screen at density 2.5 the cap is 540 - 80 = 460px; on a 300px
    // screen at density 2 it is 150 - 64 = 86px, so the 240px floor is used.
    val selectorWidth = maxShellWidth.coerceAtLeast(dp(120))
    row.addView(ComposeView(c).apply {
      tag = "shared.recycle.source.selector"
      // The composition is disposed on detach, so the removeAllViews call on a later render
      // releases the previous selector.
      setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
      setContent {
      val typography = TextStyle(fontFamily = FontFamily(reference.typeface))
      // maxTabWidth converts pixels back to dp by dividing by density, e.g. 460px / 2.5 = 184dp; a
      // lone "sync" source gets a 120dp tab and any other single source gets 240dp.
      RecycleSourceSelector(
        choices = choices,
        selected = selected,
        onSelect = { source -> if (source != null) select(source) },
        maxTabWidth = (selectorWidth / c.resources.displayMetrics.density).dp,
        singleTabWidth = if (available.singleOrNull() == "sync") 120.dp else 240.dp,
        textStyle = typography,
        accent = selectedColor,
      )
      }
    }, LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.WRAP_CONTENT,
      LinearLayout.LayoutParams.WRAP_CONTENT))
  }
}
