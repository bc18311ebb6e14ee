/*
 * Overlays a draggable fast-scroll grip on a list and keeps the grip's position and size in step
 * with the list's scroll position. The list can be a RecyclerView found on attach or passed to
 * bindTo, or a shared source given as callbacks to bindToShared. Scroll and pre-draw events call
 * refresh, which decides visibility, reads the current fraction, places the grip and its artwork,
 * and updates the gesture exclusion rect. Grip touches are intercepted and turned into a fraction
 * through ScrollGripDrag, then scrollToFraction applies it either to the shared callback or to the
 * LinearLayoutManager.
 */
package app.iso.gk.ui.custom

import android.content.Context
import android.content.res.Configuration
import android.graphics.Rect
import android.graphics.drawable.InsetDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.iso.gk.R
import app.iso.gk.ui.viewer.PanelResizeHandle
import app.obvoto.shared.controls.ScrollGripArtwork
import app.obvoto.shared.controls.ScrollGripDrag
import app.obvoto.shared.controls.isBrowseHeaderCollapsed
import app.obvoto.shared.controls.scrollGripBounds

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.color.MaterialColors

import kotlin.math.roundToInt

/**
 * Fast-scroll grip that overlays the companion `RecyclerView` without changing its size.
 */
class MediaFastScrollView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {
    /**
     * When true, refresh shows the grip whenever the content can scroll, even with the header
     * expanded in portrait.
     */
    var alwaysShowWhenScrollable: Boolean = false

    /**
     * The bound* fields keep what bindTo or bindToShared passed in, across detach. list and appBar
     * are the active references, set on attach and cleared on detach.
     */
    private var boundList: RecyclerView? = null
    private var boundAppBar: AppBarLayout? = null
    /**
     * When set, these shared callbacks take precedence over the RecyclerView: sharedScrollable and
     * sharedFraction in refresh, sharedScroll in scrollToFraction.
     */
    private var sharedScrollable: (() -> Boolean)? = null
    private var sharedFraction: (() -> Float)? = null
    private var sharedScroll: ((Float) -> Unit)? = null
    private var list: RecyclerView? = null
    private var appBar: AppBarLayout? = null
    private val drag = ScrollGripDrag()
    /**
     * Scroll position from 0 to 1. refresh does not overwrite it from the list while a drag is
     * active, so the grip follows the finger.
     */
    private var fraction = 0f
    /**
     * Stored as rawY, in screen coordinates, so moving the grip by translationY does not change
     * the next delta.
     */
    private var lastDragY = 0f
    private val visibleRect = Rect()
    /**
     * Last rect sent to the system, so updateGestureExclusion can skip calls that would not change
     * anything.
     */
    private var exclusion: Rect? = null

    /**
     * The handle's own drag callback goes through the same drag.move and scrollToFraction path as
     * onTouchEvent.
     */
    private val grip = PanelResizeHandle(
        context, vertical = true,
        onDrag = { delta -> scrollToFraction(drag.move(delta, visibleHeight().toFloat(), dp(48).toFloat(), fraction)) }
    ).apply {
        text = "⋮"
        contentDescription = "Drag to scroll media"
        visibility = View.INVISIBLE
        background = InsetDrawable(background, dp(24), dp(4), 0, dp(4))
        setPadding(dp(24), 0, 0, 0)
    }

    /**
     * Returning false from dispatchTouchEvent means the artwork never consumes touches, so the
     * grip layered above it gets them.
     */
    private val artwork = object : FrameLayout(context) {
        override fun dispatchTouchEvent(event: MotionEvent): Boolean = false
    }.apply {
        // These are read before init clears the grip's text, so the artwork copies the grip's text
        // styling.
        val textColor = grip.currentTextColor
        val typeface = grip.typeface
        val textSizePixels = grip.textSize
        visibility = View.INVISIBLE
        // Pivot at the top so scaleY grows downward from translationY, matching bounds.top in
        // refresh.
        pivotY = 0f
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
        addView(
            ComposeView(context).apply {
                setViewCompositionStrategy(
                    ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool
                )
                setContent {
                    ScrollGripArtwork(
                        background = Color(
                            MaterialColors.getColor(
                                this, R.attr.colorSurfaceContainerHighest
                            )
                        ),
                        textStyle = TextStyle(
                            color = Color(textColor),
                            fontSize = with(LocalDensity.current) {
                                // Converts the grip's pixel text size to sp under Compose's
                                // density, so the artwork text renders at the same size.
                                textSizePixels.toSp()
                            },
                            fontFamily = FontFamily(typeface),
                            platformStyle = PlatformTextStyle(
                                includeFontPadding = true
                            )
                        ),
                        modifier = Modifier.fillMaxSize()
                    )
                }
            },
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        )
    }

    private val listener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) = refresh()
    }
    /**
     * Runs before every frame, which catches app bar offset and layout changes that fire no scroll
     * event. Returning true lets the draw go ahead.
     */
    private val preDraw = ViewTreeObserver.OnPreDrawListener {
        refresh()
        true
    }

    init {
        isClickable = false
        grip.pivotY = 0f
        grip.text = ""
        grip.background = null
        // The artwork is added before the grip, so the grip sits on top. Both are 48 by 80 dp and
        // pinned to the right edge.
        addView(artwork, LayoutParams(dp(48), dp(80), Gravity.RIGHT))
        addView(grip, LayoutParams(dp(48), dp(80), Gravity.RIGHT))
    }

    /**
     * Before attach, this only stores the references and onAttachedToWindow applies them. After
     * attach, the listener is removed from the previous list first, so it is never registered
     * twice.
     */
    fun bindTo(recycler: RecyclerView, bar: AppBarLayout?) {
        boundList = recycler
        boundAppBar = bar
        if (!isAttachedToWindow) return
        list?.removeOnScrollListener(listener)
        list = recycler
        appBar = bar
        recycler.isVerticalScrollBarEnabled = false
        recycler.isHorizontalScrollBarEnabled = false
        recycler.addOnScrollListener(listener)
        refresh()
    }

    /**
     * Does not check attachment or touch list. refresh reads the callbacks from now on.
     */
    internal fun bindToShared(
        bar: AppBarLayout,
        scrollable: () -> Boolean,
        fraction: () -> Float,
        scroll: (Float) -> Unit
    ) {
        boundAppBar = bar
        appBar = bar
        sharedScrollable = scrollable
        sharedFraction = fraction
        sharedScroll = scroll
        refresh()
    }

    /**
     * For example, at density 2.625, dp(48) gives 126 px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).roundToInt()

    /**
     * grip.y already includes translationY, and the height is scaled by scaleY because the pivot
     * is at the top. Only the vertical extent is scaled.
     */
    private fun touchesGrip(event: MotionEvent): Boolean =
        grip.isVisible && event.x >= grip.left && event.x < grip.right &&
            event.y >= grip.y && event.y < grip.y + grip.height * grip.scaleY

    /**
     * Claims only a down event on the visible grip, so the list underneath does not start its own
     * scroll or fling.
     */
    override fun onInterceptTouchEvent(event: MotionEvent): Boolean =
        event.actionMasked == MotionEvent.ACTION_DOWN && touchesGrip(event) ||
            super.onInterceptTouchEvent(event)

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // stopScroll halts any fling that would fight the drag, and disallowing intercept
                // keeps ancestors from taking the gesture.
                if (!touchesGrip(event)) return super.onTouchEvent(event)
                list?.stopScroll()
                lastDragY = event.rawY
                drag.begin(fraction)
                parent.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> {
                if (!drag.active) return super.onTouchEvent(event)
                val delta = event.rawY - lastDragY
                lastDragY = event.rawY
                if (delta != 0f) scrollToFraction(
                    drag.move(delta, visibleHeight().toFloat(), dp(48).toFloat(), fraction)
                )
                // An up event first applies its last movement, then ends the drag.
                if (event.actionMasked == MotionEvent.ACTION_UP) finishDrag()
            }
            // A cancel ends the drag without moving the list.
            MotionEvent.ACTION_CANCEL -> finishDrag()
        }
        return true
    }

    /**
     * The guard lets detach and cancel call this freely. parent is null-checked because it may run
     * while detaching.
     */
    private fun finishDrag() {
        if (!drag.active) return
        drag.end()
        parent?.requestDisallowInterceptTouchEvent(false)
    }

    /**
     * Rect equality compares coordinates, so an unchanged position makes no system call. Passing
     * null clears the exclusion.
     */
    private fun updateGestureExclusion(bounds: Rect?) {
        if (exclusion == bounds) return
        exclusion = bounds
        ViewCompat.setSystemGestureExclusionRects(this, bounds?.let(::listOf) ?: emptyList())
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The fallbacks look for R.id.recyclerView among the siblings and R.id.appBar one level
        // higher.
        list = boundList ?: (parent as? ViewGroup)?.findViewById(R.id.recyclerView)
        appBar = boundAppBar ?: ((parent as? View)?.parent as? ViewGroup)
            ?.findViewById(R.id.appBar)
        list?.run {
            // Disables the list's own scrollbars so only this grip is drawn.
            isVerticalScrollBarEnabled = false
            isHorizontalScrollBarEnabled = false
            addOnScrollListener(listener)
        }
        viewTreeObserver.addOnPreDrawListener(preDraw)
    }

    override fun onDetachedFromWindow() {
        list?.removeOnScrollListener(listener)
        list = null
        viewTreeObserver.removeOnPreDrawListener(preDraw)
        // Ends any drag in progress and clears the exclusion rect before the view leaves the
        // window.
        finishDrag()
        updateGestureExclusion(null)
        appBar = null
        super.onDetachedFromWindow()
    }

    /**
     * Takes the smaller of the locally visible bottom and the distance from this view's top to the
     * root bottom, less the bottom insets. For example, with the root at 0 and 2400 high, bottom
     * insets of 126 and the view at 200, bottom is 2074. A visible bottom of 2200 then yields
     * 2074.
     */
    private fun visibleHeight(): Int {
        val visible = if (getLocalVisibleRect(visibleRect)) visibleRect.bottom else height
        val bars = ViewCompat.getRootWindowInsets(this)
            ?.getInsets(
                WindowInsetsCompat.Type.systemBars() or
                    WindowInsetsCompat.Type.ime() or
                    WindowInsetsCompat.Type.displayCutout() or
                    WindowInsetsCompat.Type.mandatorySystemGestures()
            )
        val local = IntArray(2)
        val root = IntArray(2)
        getLocationOnScreen(local)
        rootView.getLocationOnScreen(root)
        val bottom = root[1] + rootView.height - (bars?.bottom ?: 0) - local[1]
        return minOf(visible, bottom).coerceAtLeast(0)
    }

    private fun refresh() {
        val rv = list
        val scrollable = sharedScrollable?.invoke() ?: when {
            rv != null -> rv.canScrollVertically(-1) || rv.canScrollVertically(1)
            else -> false
        }
        val bar = appBar
        // topAndBottomOffset is negative as the bar collapses, so offset grows from 0 toward
        // totalScrollRange.
        val offset = -(((bar?.layoutParams as? CoordinatorLayout.LayoutParams)?.behavior
            as? AppBarLayout.Behavior)?.topAndBottomOffset ?: 0)
        val collapsed = bar?.let { isBrowseHeaderCollapsed(offset.toFloat(), it.totalScrollRange.toFloat()) } == true
        val landscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        // INVISIBLE keeps the layout in place, so grip.left and grip.right stay valid for the
        // exclusion rect.
        grip.visibility = if (scrollable && (alwaysShowWhenScrollable || collapsed || landscape)) {
            View.VISIBLE
        } else {
            View.INVISIBLE
        }
        artwork.visibility = grip.visibility
        if (!grip.isVisible) {
            updateGestureExclusion(null)
            return
        }
        // At either end the fraction snaps to exactly 0 or 1. range is at least 1 to avoid
        // dividing by zero. For example, an offset of 500 with range 3000 and extent 1000 gives
        // 500/2000 = 0.25.
        if (!drag.active) fraction = sharedFraction?.invoke() ?: rv?.let {
            val range = (it.computeVerticalScrollRange() - it.computeVerticalScrollExtent())
                .coerceAtLeast(1)
            when {
                !it.canScrollVertically(-1) -> 0f
                !it.canScrollVertically(1) -> 1f
                else -> (it.computeVerticalScrollOffset().toFloat() / range).coerceIn(0f, 1f)
            }
        } ?: 0f
        // Falls back to at least 48 dp so the bounds stay meaningful on a tiny or hidden view.
        val height = visibleHeight().coerceAtLeast(dp(48))
        val bounds = scrollGripBounds(height.toFloat(), dp(48).toFloat(), dp(80).toFloat(), fraction)
        // The scale is relative to the 80 dp layout height, and the artwork copies the grip's
        // transform so both stay aligned.
        grip.scaleY = bounds.height / dp(80)
        grip.translationY = bounds.top
        artwork.scaleY = grip.scaleY
        artwork.translationY = grip.translationY
        updateGestureExclusion(
            Rect(
                grip.left,
                bounds.top.roundToInt(),
                grip.right,
                (bounds.top + bounds.height).roundToInt()
            )
        )
    }

    /**
     * The shared path stores the fraction before the callback runs. The list path needs a
     * LinearLayoutManager and a non-empty adapter, otherwise it does nothing and leaves the
     * fraction unchanged.
     */
    private fun scrollToFraction(value: Float) {
        sharedScroll?.let {
            fraction = value
            it(value)
            refresh()
            return
        }
        val rv = list ?: return
        val lm = rv.layoutManager as? LinearLayoutManager ?: return
        val count = rv.adapter?.itemCount ?: return
        if (count == 0) return
        fraction = value
        when {
            value <= 0f -> lm.scrollToPositionWithOffset(0, 0)
            value >= 1f -> lm.scrollToPositionWithOffset(count - 1, 0)
            else -> {
                val visible = rv.computeVerticalScrollExtent().coerceAtLeast(1)
                val range = rv.computeVerticalScrollRange().coerceAtLeast(visible)
                // Estimates how many items fit on screen from the extent-to-range ratio. For
                // example, 100 items with extent 1000 and range 5000 give 20 visible and 80
                // remaining, so a value of 0.5 scrolls to position 40.
                val approximateVisible =
                    (count * visible.toDouble() / range).coerceAtLeast(1.0)
                val remaining = (count - approximateVisible).coerceAtLeast(0.0)
                val position = (remaining * value).roundToInt().coerceIn(0, count - 1)
                lm.scrollToPositionWithOffset(position, 0)
            }
        }
        refresh()
    }
}
