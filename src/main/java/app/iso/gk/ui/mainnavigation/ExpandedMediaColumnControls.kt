/*
 * Overlays a Compose title row, with an optional column stepper, on a CollapsingToolbarLayout and
 * keeps its bounds, text size and font in step with the header's collapse. The install function
 * adds a ComposeView to the header, and a local update() works out the row's bounds from the app
 * bar offset, the toolbar's start-side buttons and the actions row. It then lays the host out by
 * hand and publishes an ExpandedMediaColumns snapshot into a MutableState that the composition
 * reads. Layout changes, pre-draw passes and offset changes all call update(). While the row is
 * shown, the header's own titles are painted transparent so that only one title is visible.
 */
package app.iso.gk.ui.mainnavigation

import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageButton
import androidx.appcompat.widget.Toolbar
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import app.iso.gk.R
import app.iso.gk.ui.SharedAndroidTheme
import app.iso.gk.utils.CompactPhoneHeader
import app.iso.gk.utils.HeaderActionsRow
import app.obvoto.shared.controls.BrowseGridColumnStepper
import app.obvoto.shared.controls.BrowseTitleRow
import app.obvoto.shared.controls.browseHeaderFraction
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.color.MaterialColors
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast

/**
 * Keeps the column stepper on the collapsing media header's title row, following
 * CollapsingToolbarLayout's expanded and collapsed title positions.
 */
fun installExpandedMediaColumnControls(
    appBar: AppBarLayout,
    header: CollapsingToolbarLayout,
    show: () -> Boolean,
    columns: () -> Int,
    enabled: () -> Boolean,
    onStep: (Int) -> Unit,
) {
  val titleColor = MaterialColors.getColor(header, android.R.attr.textColorPrimary)
  // Without the toolbar nothing is installed: no host view and no listeners.
  val toolbar = header.findViewById<Toolbar>(R.id.toolbar) ?: return
  val actions = header.findViewById<HeaderActionsRow>(R.id.layoutHeaderSearch)
  val search = header.findViewById<View>(R.id.headerSearchView)
  // Stays null until the first update() that shows the row, so the composition draws nothing
  // before then.
  val content: MutableState<ExpandedMediaColumns?> = mutableStateOf<ExpandedMediaColumns?>(null)
  // Last vertical offset reported by the app bar; update() negates it before computing progress.
  var offset = 0
  // Lets the header's title colors change only when visibility flips, not on every update.
  var titleShown = false

  val host =
      ComposeView(header.context).apply {
        tag = "mediaColumnsHeader"
        visibility = View.GONE
        // The composition is disposed when the view tree's lifecycle owner is destroyed.
        setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
        setContent {
          SharedAndroidTheme(this) {
            content.value?.let {
              // The title size is kept in pixels and turned into sp with the current density, so
              // the row matches the header's pixel text size.
              BrowseTitleRow(
                  title = it.title,
                  titleStyle =
                      TextStyle(
                          color = Color(titleColor),
                          fontSize = with(LocalDensity.current) { it.titleSizePx.toSp() },
                          fontFamily = FontFamily(it.titleFont ?: Typeface.DEFAULT),
                      ),
                  titleModifier = Modifier.fillMaxHeight(),
                  controls =
                      if (it.showStepper) {
                        { BrowseGridColumnStepper(it.columns, 10, it.enabled, onStep) }
                      } else null,
              )
            }
          }
        }
      }
  // The 44 dp height is only initial, since update() measures and lays out the host with its own
  // computed bounds.
  header.addView(host, CollapsingToolbarLayout.LayoutParams(-1, dp(header, 44)).apply { gravity = Gravity.TOP or Gravity.START })

  fun update() {
    val range = appBar.totalScrollRange
    // The between helpers treat progress 0 as expanded and 1 as collapsed.
    val progress = browseHeaderFraction(-offset.toFloat(), range.toFloat())
    val rtl = header.layoutDirection == View.LAYOUT_DIRECTION_RTL
    // Absolute gravity is used because the button gravities below are converted to absolute with
    // the toolbar's direction.
    val startGravity = if (rtl) Gravity.RIGHT else Gravity.LEFT

    // Measure where the toolbar's visible start-side buttons actually end.
    var toolbarStart = 0
    repeat(toolbar.childCount) { index ->
      val button = toolbar.getChildAt(index) as? ImageButton ?: return@repeat
      if (button.visibility != View.VISIBLE || button.width == 0) return@repeat
      val layout = button.layoutParams as? Toolbar.LayoutParams ?: return@repeat
      val gravity = Gravity.getAbsoluteGravity(layout.gravity, toolbar.layoutDirection) and Gravity.HORIZONTAL_GRAVITY_MASK
      val navigation = toolbar.navigationIcon != null && button.drawable == toolbar.navigationIcon
      if (gravity != startGravity && !navigation) return@repeat
      // Measured from the header's start edge; in RTL with header width 1080, toolbar.left 0 and
      // button.left 936, this gives 144.
      val visualEnd = if (rtl) header.width - toolbar.left - button.left else toolbar.left + button.right
      // Adds the end margin and an 8 dp gap, and the largest result over all matching buttons
      // wins.
      toolbarStart = maxOf(toolbarStart, visualEnd + layout.marginEnd + dp(header, 8))
    }
    // Reserve at least a 48 dp navigation slot whenever a navigation icon is set.
    if (toolbar.navigationIcon != null) {
      // At density 2.75 with a 154 px toolbar and zero inset, this gives max(154, 132) + 22 = 176.
      toolbarStart = maxOf(
          toolbarStart,
          maxOf(toolbar.contentInsetStartWithNavigation, maxOf(toolbar.height, dp(header, 48))) + dp(header, 8),
      )
    }
    toolbarStart = maxOf(toolbar.currentContentInsetStart, toolbarStart)
    // The end reserve is the actions row's width plus its end margin, or the toolbar's end inset
    // if that is larger.
    val toolbarEnd = maxOf(
        toolbar.currentContentInsetEnd,
        (actions?.width ?: 0) + ((actions?.layoutParams as? ViewGroup.MarginLayoutParams)?.marginEnd ?: 0),
    )

    // The bottom is never placed above the toolbar's height.
    val expandedBottom = (header.height - header.expandedTitleMarginBottom).coerceAtLeast(toolbar.height)
    val collapsedHeight = toolbar.height
    // With header 400, bottom margin 50 and toolbar 154, expandedBottom is 350 and the height is
    // 196; a non-positive difference falls back to the toolbar height.
    val expandedHeight = (expandedBottom - collapsedHeight).takeIf { it > 0 } ?: collapsedHeight
    val rowHeight = betweenPixels(progress, expandedHeight, collapsedHeight)
    val top = betweenPixels(progress, expandedBottom - expandedHeight, toolbar.top)
    // When the row still overlaps the toolbar's band, it may not intrude on the toolbar's start or
    // end reserves at any progress.
    val separate = top < toolbar.bottom
    val start = max(betweenPixels(progress, header.expandedTitleMarginStart, toolbarStart), if (separate) toolbarStart else 0)
    val end = max(betweenPixels(progress, header.expandedTitleMarginEnd, toolbarEnd), if (separate) toolbarEnd else 0)
    val width = header.width - start - end
    val useSharedTitle = !CompactPhoneHeader.applies(header)

    // Reserve room for the collapsed title beside the actions unless the header is compact
    // or search is open.
    if (actions != null) {
      // Room is reserved only while the shared title is used and search is not visible.
      val reservedTitleSpace = if (!useSharedTitle || search?.visibility == View.VISIBLE) 0 else dp(header, 76)
      actions.minimumTitleSpace = reservedTitleSpace
    }

    val shouldShow = useSharedTitle && width > 0 && !header.title.isNullOrEmpty()
    if (shouldShow != titleShown) {
      titleShown = shouldShow
      // Transparent colors hide the header's drawn titles while the Compose row shows one, and
      // titleColor is restored when the row hides.
      header.setExpandedTitleColor(if (shouldShow) android.graphics.Color.TRANSPARENT else titleColor)
      header.setCollapsedTitleTextColor(if (shouldShow) android.graphics.Color.TRANSPARENT else titleColor)
    }
    host.visibility = if (shouldShow) View.VISIBLE else View.GONE
    // While hidden or of zero height, the host's bounds and content are left as they were.
    if (!shouldShow || rowHeight <= 0) return

    // In RTL the end reserve lies on the left side.
    val left = if (rtl) end else start
    // update() runs on every pre-draw, so the host is measured and laid out only when its size or
    // position changes.
    if (host.measuredWidth != width || host.measuredHeight != rowHeight) {
      host.measure(
          View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
          View.MeasureSpec.makeMeasureSpec(rowHeight, View.MeasureSpec.EXACTLY),
      )
    }
    if (host.left != left || host.top != top || host.width != width || host.height != rowHeight) {
      host.layout(left, top, left + width, top + rowHeight)
    }
    // Since z is elevation plus translationZ, the host ends at least 1 above the toolbar's z.
    host.translationZ = (toolbar.z - host.elevation).coerceAtLeast(0f) + 1f
    // A data class value equal to the current one does not trigger recomposition under the default
    // structural policy.
    content.value =
        ExpandedMediaColumns(
            title = header.title?.toString().orEmpty(),
            titleSizePx = between(progress, header.expandedTitleTextSize, header.collapsedTitleTextSize),
            titleFont = if (progress < 0.5f) header.expandedTitleTypeface else header.collapsedTitleTypeface,
            columns = columns(),
            enabled = enabled(),
            showStepper = show() && search?.visibility != View.VISIBLE && width >= dp(header, 212),
        )
  }

  val layoutListener = View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> update() }
  val offsetListener =
      AppBarLayout.OnOffsetChangedListener { _, value ->
        offset = value
        update()
      }
  // Returning true lets the draw pass go ahead.
  val preDrawListener = ViewTreeObserver.OnPreDrawListener { update(); true }
  // This listener is registered once and is not tied to the attach state.
  header.addOnLayoutChangeListener(layoutListener)
  header.addOnAttachStateChangeListener(
      object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) {
          v.viewTreeObserver.addOnPreDrawListener(preDrawListener)
          appBar.addOnOffsetChangedListener(offsetListener)
        }

        override fun onViewDetachedFromWindow(v: View) {
          // Removing a listener from a dead observer throws, so liveness is checked first.
          if (v.viewTreeObserver.isAlive) v.viewTreeObserver.removeOnPreDrawListener(preDrawListener)
          appBar.removeOnOffsetChangedListener(offsetListener)
        }
      }
  )
  // If the header is already attached, the attach callback will not fire for this attachment, so
  // listeners are registered here.
  if (header.isAttachedToWindow) {
    header.viewTreeObserver.addOnPreDrawListener(preDrawListener)
    appBar.addOnOffsetChangedListener(offsetListener)
  }
}

/** What the shared title row shows: the header's title at its current size, and the stepper. */
private data class ExpandedMediaColumns(
    val title: String,
    val titleSizePx: Float,
    val titleFont: Typeface?,
    val columns: Int,
    val enabled: Boolean,
    val showStepper: Boolean,
)

/**
 * Linear interpolation, so progress 0.25 between 60 and 40 gives 55.
 */
private fun between(progress: Float, expanded: Float, compact: Float): Float = expanded + (compact - expanded) * progress

/**
 * The result is rounded to the nearest whole pixel.
 */
private fun betweenPixels(progress: Float, expanded: Int, compact: Int): Int =
    between(progress, expanded.toFloat(), compact.toFloat()).roundToInt()

/**
 * Truncates toward zero, so 8 dp at density 2.75 gives 22 px.
 */
private fun dp(header: CollapsingToolbarLayout, value: Int): Int = (value * header.resources.displayMetrics.density).toInt()
