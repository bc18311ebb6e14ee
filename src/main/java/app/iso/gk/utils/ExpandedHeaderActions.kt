/*
 * Builds an expanded collapsing header with an action row pinned to its bottom end, keeps the
 * large title out of the row's way, and fades the row as the app bar scrolls. Construction sizes
 * the header through configureScrolling, adds the row, and registers an offset listener that
 * drives applyOffset, except on the compact phone path where CompactPhoneHeader is constructed
 * instead. A pre-draw listener re-runs fitExpandedTitle whenever a geometry key changes, which
 * resets button widths, icon padding, title size and title margins. onDestroy removes both
 * listeners and the row, so the owner's lifecycle bounds all of this state.
 */
package app.iso.gk.utils

import android.text.TextPaint
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.core.view.updateLayoutParams
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import app.iso.gk.R
import app.obvoto.shared.controls.browseHeaderFraction
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.color.MaterialColors
import java.text.NumberFormat
import kotlin.math.abs
import kotlin.math.min

/**
 * Places an action row inside an expanded collapsing header, keeps the expanded
 * title clear of it, and fades the row out as the header collapses.
 */
class ExpandedHeaderActions(
    owner: LifecycleOwner,
    private val appBar: AppBarLayout,
    private val header: CollapsingToolbarLayout,
    private val row: LinearLayout,
    private val compact: Boolean = true,
) : DefaultLifecycleObserver {
    /**
     * Holds the geometry key from the last fit, so later pre-draws with unchanged sizes return
     * early from fitExpandedTitle.
     */
    private var titleLayoutKey = ""

    /**
     * Returning true lets every draw proceed, and the width guard skips fitting until the header
     * has been laid out.
     */
    private val fitListener = ViewTreeObserver.OnPreDrawListener {
            if (header.width > 0) fitExpandedTitle()
            true
        }
    /**
     * On the compact phone path offsets are ignored here, so this class never changes the row's
     * alpha or enabled state there.
     */
    private val offsetListener = AppBarLayout.OnOffsetChangedListener { bar, offset ->
            if (!compact || !CompactPhoneHeader.applies(header)) {
                applyOffset(bar, offset, row)
            }
        }

    init {
        configureScrolling(header, compact)
        if (compact) {
            // Compact mode sets every child to 44dp tall, and image buttons get 10dp vertical
            // padding, leaving a 24dp icon area.
            for (i in 0 until row.childCount) {
                val button = row.getChildAt(i)
                button.updateLayoutParams {
                    height = dp(44)
                }
                if (button is ImageButton) {
                    button.setPadding(
                        button.paddingLeft,
                        dp(10),
                        button.paddingRight,
                        dp(10)
                    )
                }
            }
        }
        // A first estimate of 48dp per button plus 24dp, so three buttons reserve 168dp;
        // fitExpandedTitle replaces it once the header has a width.
        header.expandedTitleMarginEnd = dp(row.childCount * 48 + 24)
        header.addView(
            row,
            CollapsingToolbarLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                dp(if (compact) 44 else 48)
            ).apply {
                // Bottom-end gravity puts the row in the header's lower right corner, raised by
                // bottomMargin, which fitExpandedTitle later reads to align the title.
                gravity = Gravity.BOTTOM or Gravity.END
                marginEnd = dp(16)
                bottomMargin = dp(if (compact) 1 else 4)
            }
        )
        appBar.addOnOffsetChangedListener(offsetListener)
        // Apply the current offset once after attachment so the row matches the
        // header's scroll state before the next offset change.
        header.post { if (row.parent === header) offsetListener.onOffsetChanged(appBar, appBar.top) }

        // Give the scrim and the toolbar the same surface colour.
        header.titleCollapseMode = CollapsingToolbarLayout.TITLE_COLLAPSE_MODE_FADE
        val headerColor = MaterialColors.getColor(header, R.attr.colorSurface)
        header.setContentScrimColor(headerColor)
        header.findViewById<View>(R.id.toolbar)?.setBackgroundColor(headerColor)
        // Re-fit only when the measured/scaled geometry changes, not on every draw.
        header.viewTreeObserver.addOnPreDrawListener(fitListener)
        // Runs after the row has been added and the listeners registered, so CompactPhoneHeader
        // receives a row already inside the header.
        if (compact && CompactPhoneHeader.applies(header)) {
            CompactPhoneHeader(owner, appBar, header, row)
        }
        owner.lifecycle.addObserver(this)
    }

    /**
     * Sizes buttons for the screen class, centres each icon through padding, reserves end space
     * for the row, and sets the title's vertical band to match the row.
     */
    private fun fitExpandedTitle() {
        val targetSize = titleSize(header)
        val rowParams = row.layoutParams as CollapsingToolbarLayout.LayoutParams
        // This runs on every pre-draw; skip it unless the geometry behind the
        // fitted title and its actions has changed.
        val key = "${header.width}|${header.height}|${row.childCount}|${rowParams.bottomMargin}|$targetSize"
        if (key == titleLayoutKey) return
        titleLayoutKey = key
        // Smaller action buttons and icons on compact devices.
        val smallScreen = compactDevice(header)
        val buttonWidth = if (smallScreen) dp(44) else dp(48)
        val iconSize = if (smallScreen) dp(20) else dp(24)
        for (i in 0 until row.childCount) {
            val button = row.getChildAt(i)
            button.updateLayoutParams { width = buttonWidth }
            (button as? ImageButton)?.let {
                // Padding is half the spare space on each side: a 44dp button with a 20dp icon
                // gets 12dp; the height comes from the existing layout params, so the vertical
                // padding follows them.
                val buttonHeight = button.layoutParams.height
                it.setPadding(
                    (buttonWidth - iconSize) / 2,
                    (buttonHeight - iconSize) / 2,
                    (buttonWidth - iconSize) / 2,
                    (buttonHeight - iconSize) / 2
                )
            }
        }
        // The compact phone path reserves a fixed 112dp; otherwise, for example, three 48dp
        // buttons plus 24dp reserve 168dp.
        header.expandedTitleMarginEnd =
            if (compact && CompactPhoneHeader.applies(header)) dp(112) else row.childCount * buttonWidth + dp(24)

        header.expandedTitleTextSize = targetSize
        header.expandedTitleGravity = Gravity.CENTER_VERTICAL or Gravity.START
        // The top margin and bottom margin leave a band exactly as tall as the row, so the centred
        // title lines up with it; for example, header 100px, row 44px, margin 4px gives 52px on
        // top. The value is clamped at zero when the header is shorter than the row and its
        // margin.
        val retainedInset = (header.height - rowParams.bottomMargin - rowParams.height)
            .coerceAtLeast(0)
        header.expandedTitleMarginTop = retainedInset
        header.expandedTitleMarginBottom = rowParams.bottomMargin
    }

    override fun onDestroy(owner: LifecycleOwner) {
        // A ViewTreeObserver that is no longer alive throws on removal, so the listener is removed
        // only while the observer is alive.
        if (header.viewTreeObserver.isAlive) header.viewTreeObserver.removeOnPreDrawListener(fitListener)
        appBar.removeOnOffsetChangedListener(offsetListener)
        header.removeView(row)
    }
    /**
     * Truncates toward zero, so 44dp at density 2.625 gives 115px rather than 116px.
     */
    private fun dp(value: Int): Int = (value * header.resources.displayMetrics.density).toInt()

    companion object {
        /** Theme-backed page background taken from the window background attribute. */
        fun applyPageBackground(view: View) {
            val attrs = view.context.obtainStyledAttributes(intArrayOf(android.R.attr.windowBackground))
            // Recycling in finally returns the TypedArray even when reading the drawable throws.
            try { view.background = attrs.getDrawable(0) } finally { attrs.recycle() }
        }

        /** Fades the row out as the header collapses and disables it unless it is almost fully shown. */
        private fun applyOffset(bar: AppBarLayout, offset: Int, row: LinearLayout) {
            // Alpha is one minus the scroll fraction: below 0.01 the row is invisible, and above
            // 0.95 its children are enabled and visible to accessibility. At a fraction of 0.5,
            // for example, the row is drawn at half alpha but is disabled and hidden from
            // accessibility.
            val scrolled = browseHeaderFraction(abs(offset).toFloat(), bar.totalScrollRange.toFloat())
            val alpha = 1f - scrolled
            row.alpha = alpha
            row.visibility = if (alpha <= 0.01f) View.INVISIBLE else View.VISIBLE
            for (i in 0 until row.childCount) row.getChildAt(i).isEnabled = alpha > 0.95f
            row.importantForAccessibility = if (alpha > 0.95f) {
                View.IMPORTANT_FOR_ACCESSIBILITY_AUTO
            } else {
                View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
            }
        }

        /** Keeps the row's fade in step with the header scroll until the owner is destroyed. */
        fun followScroll(owner: LifecycleOwner, bar: AppBarLayout, row: LinearLayout) {
            // Gives a row outside this class the same fade, removing the listener when the owner
            // is destroyed.
            val listener = AppBarLayout.OnOffsetChangedListener { appBar, offset ->
                applyOffset(appBar, offset, row)
            }
            bar.addOnOffsetChangedListener(listener)
            owner.lifecycle.addObserver(object : DefaultLifecycleObserver {
                override fun onDestroy(owner: LifecycleOwner) {
                    bar.removeOnOffsetChangedListener(listener)
                }
            })
        }

        /** True for devices whose smallest width is below 600dp. */
        fun compactDevice(view: View): Boolean =
            view.resources.configuration.smallestScreenWidthDp < 600

        private fun titleSize(header: CollapsingToolbarLayout): Float {
            val metrics = header.resources.displayMetrics
            // Starts from 34sp; only devices below 600dp smallest width get scaled down.
            val full = 34f * metrics.scaledDensity
            if (!compactDevice(header)) return full
            val dp = metrics.density
            val config = header.resources.configuration
            val smallestDp = config.smallestScreenWidthDp.coerceAtLeast(320)
            // The smallest width is clamped to at least 320dp, and 188dp is reserved beside the
            // title, so a 360dp device leaves 172dp in pixels for the text.
            val availablePx = (smallestDp - 132 - 56) * dp
            val paint = TextPaint().apply {
                typeface = header.expandedTitleTypeface
                textSize = full
            }
            val longestLabel = "${header.context.getString(R.string.albums)} " +
                NumberFormat.getIntegerInstance().format(888_888L)
            // Measures the albums label plus a formatted sample count at full size; the floor of 1
            // keeps an empty measurement from dividing by zero.
            val requiredWidth = paint.measureText(longestLabel).coerceAtLeast(1f)
            // The size shrinks in proportion to the fit and never exceeds full; if the label needs
            // 250dp and 172dp is available, the size becomes 34sp times 172 over 250.
            return min(full, full * availablePx / requiredWidth)
        }

        /** Sizes the title and the header height, using a shorter toolbar when compact. */
        fun configureScrolling(header: CollapsingToolbarLayout, compact: Boolean = true) {
            fun dp(value: Int): Int = (value * header.resources.displayMetrics.density).toInt()

            header.expandedTitleTextSize = titleSize(header)
            header.collapsedTitleTextSize = 20f * header.resources.displayMetrics.scaledDensity
            // Bottom gravity applies until fitExpandedTitle switches the title to centre-vertical
            // gravity with computed margins.
            header.expandedTitleGravity = Gravity.BOTTOM or Gravity.START
            val smallScreen = compactDevice(header)
            val toolbar = header.findViewById<View>(R.id.toolbar)
            if (compact) {
                val toolbarHeight = if (smallScreen) 44 else 48
                toolbar?.layoutParams = toolbar?.layoutParams?.apply { height = dp(toolbarHeight) }
                toolbar?.minimumHeight = dp(toolbarHeight)
                header.minimumHeight = dp(if (smallScreen) 44 else 48)
                header.expandedTitleMarginBottom = dp(6)
            }
            // Uses the toolbar's explicit height when it is positive; a missing toolbar or a wrap
            // or match height falls back to 56dp.
            val collapsedHeight = toolbar?.layoutParams?.height?.takeIf { it > 0 }
                ?: dp(56)
            // The spacing is 0 on the compact phone path when a search layout exists, 44dp for
            // compact small screens, 47dp for other compact headers, and 56dp otherwise; a 44dp
            // toolbar on a small screen gives an 88dp header.
            val headerSpacing = if (compact && CompactPhoneHeader.applies(header) &&
                header.findViewById<View>(R.id.layoutHeaderSearch) != null
            ) 0 else if (smallScreen && compact) 44 else if (compact) 47 else 56
            header.updateLayoutParams<AppBarLayout.LayoutParams> {
                height = collapsedHeight + dp(headerSpacing)
                // These flags make the header scroll away until only the collapsed height remains,
                // let it re-enter on any downward scroll, and snap it to fully open or collapsed.
                scrollFlags = AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or
                    AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED or
                    AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS or
                    AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP
            }
        }
    }
}
