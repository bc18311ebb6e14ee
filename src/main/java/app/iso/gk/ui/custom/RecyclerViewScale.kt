/*
 * Provides a grid RecyclerView whose column count comes from saved settings and changes under
 * pinch gestures, plus a helper that places minus and plus buttons beside a view.
 * updateSpanCountFromPrefs recomputes the span whenever matching preference keys, the display, the
 * size, the configuration or one of the setters change. When virtual spans are set they drive the
 * physical span count, while the saved logical count is what reaches the SpanListener. Pinching
 * only starts after enableScaleGesture sets valid bounds. Each pinch step either steps a folder,
 * switches layout type, or changes columns and saves them to the portrait, landscape or split-pane
 * setting. Preference and display listeners are registered only while the view is attached.
 */
package app.iso.gk.ui.custom

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.iso.gk.R
import app.iso.gk.ui.viewer.SplitPaneSettings
import app.iso.gk.utils.FoldCoverColumns
import app.iso.gk.utils.GridColumnTransition
import app.iso.gk.utils.GridPinchSteps
import app.iso.gk.utils.LibraryViewType
import app.iso.gk.utils.SettingsSharedPrefs
import app.iso.gk.utils.SettingsSortTarget
import app.iso.gk.utils.WindowLayoutUtil
import app.iso.gk.utils.WorkCoordinator
import app.iso.gk.utils.scrollVerticalWheel
import app.obvoto.shared.gestures.GalleryColumnDefaults

/** Wraps this view in a row with minus and plus column controls. */
fun View.showPickerColumnControls(onStep: (Int) -> Unit) {
  val tag = "picker.column.controls"
  // Does nothing when the view has no ViewGroup parent.
  val parent = parent as? ViewGroup ?: return
  if (parent.tag == tag) return // already wrapped; only one row
  val i = parent.indexOfChild(this)
  // The view's own layout params are kept and given to the new row, so the row takes over the same
  // slot.
  val params = layoutParams
  // The view is removed first because a view can belong to only one parent at a time.
  parent.removeView(this)
  val row = LinearLayout(context).apply {
    this.tag = tag
    orientation = LinearLayout.HORIZONTAL
    gravity = Gravity.CENTER_VERTICAL
    addView(this@showPickerColumnControls, LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.WRAP_CONTENT,
      LinearLayout.LayoutParams.WRAP_CONTENT))
  }
  // Each button is 40dp square, e.g. 100px at density 2.5.
  val size = (40 * resources.displayMetrics.density).toInt()
  // onStep receives -1 for minus and +1 for plus; any bounds on the column count are left to the
  // caller.
  listOf("−" to -1, "+" to 1).forEach { (glyph, delta) ->
    row.addView(AppCompatTextView(context).apply {
      text = glyph
      textSize = 24f
      gravity = Gravity.CENTER
      contentDescription = if (delta < 0) {
        "Fewer columns; Line after one column"
      } else {
        "More columns"
      }
      isFocusable = true
      // Resolves the theme's borderless ripple so the buttons show touch feedback without a drawn
      // box.
      val ripple = TypedValue()
      context.theme.resolveAttribute(
        android.R.attr.selectableItemBackgroundBorderless, ripple, true
      )
      setBackgroundResource(ripple.resourceId)
      setOnClickListener { onStep(delta) }
    }, LinearLayout.LayoutParams(size, size))
  }
  // This changes the original params object, so the row wraps the view and its buttons instead of
  // keeping the view's old width.
  params.width = LinearLayout.LayoutParams.WRAP_CONTENT
  // Reinserted at the original index so sibling order is preserved.
  parent.addView(row, i, params)
}

class RecyclerViewScale @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : RecyclerView(context, attrs, defStyleAttr), ScaleGestureDetector.OnScaleGestureListener {
    /**
     * Raised by each programmatic scroll through the layout manager below; callers can compare two
     * readings to learn whether a scroll was requested in between.
     */
    var scrollRequestGeneration = 0L
        private set

    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
        // Wheel events go to scrollVerticalWheel first; only when it returns false does normal
        // dispatch run.
        return scrollVerticalWheel(event) || super.dispatchGenericMotionEvent(event)
    }

    override fun onScrolled(dx: Int, dy: Int) {
        super.onScrolled(dx, dy)
        // Only real movement notifies WorkCoordinator; zero-delta calls are ignored.
        if (dx != 0 || dy != 0) WorkCoordinator.interaction()
    }

    fun setIndependentColumns(portrait: Int?, landscape: Int?) {
        // Both values must be non-null; if either is missing, the override is cleared entirely.
        val next = if (portrait != null && landscape != null) portrait to landscape else null
        if (independentColumns == next) return
        independentColumns = next
        updateSpanCountFromPrefs()
    }

    fun setForcedSpan(span: Int?) {
        if (forcedSpan == span) return
        forcedSpan = span
        updateSpanCountFromPrefs()
    }

    private fun reportSpan(span: Int) {
        // Nothing is recorded when no listener is set, so a listener added later still gets the
        // first report.
        if (reportedSpan != span && spanListener != null) {
            reportedSpan = span
            spanListener?.onSnapChanged(span)
        }
    }

    fun enableLayoutPinch(
        read: () -> LibraryViewType?,
        change: (LibraryViewType) -> Unit
    ) {
        pinchLayout = read
        changePinchLayout = change
    }

    fun enableFolderPinch(
        enabled: () -> Boolean,
        resolve: (Float, Float) -> String?,
        step: (String, Int) -> Unit
    ) {
        // Replaces any previous folder pinch; while its enabled callback returns true, pinch steps
        // go to a folder instead of the grid.
        folderPinch = FolderPinch(enabled, resolve, step)
    }

    fun setVirtualSpans(spans: Int?) {
        if (virtualSpans != spans) {
            virtualSpans = spans
            updateSpanCountFromPrefs()
        }
    }

    /** Logical column count, ignoring split-mode virtual expansion. */
    fun preferredColumns(): Int = getSavedSpanCount()

    /** Which pair of columns preference this grid is binding to (portrait vs landscape). */
    fun landscapeColumns(): Boolean = shouldUseLandscapeColumns()

    /**
     * Last count sent to the listener; null forces the next report through.
     */
    private var reportedSpan: Int? = null
    /**
     * True from the moment setSpan posts a change until that post runs, so onScale does not stack
     * further steps on a count not yet applied.
     */
    private var spanChangePending = false
    private var forcedSpan: Int? = null
    private var virtualSpans: Int? = null
    private var independentColumns: Pair<Int, Int>? = null
    private var pinchLayout: (() -> LibraryViewType?)? = null
    private var changePinchLayout: ((LibraryViewType) -> Unit)? = null
    /**
     * Folder under both fingers, resolved when the second finger lands; null between gestures or
     * when the fingers resolve differently.
     */
    private var activeFolder: String? = null
    private var folderPinch: FolderPinch? = null
    private val pinchSteps = GridPinchSteps()

    interface SpanListener {
        fun onSnapChanged(spanCount: Int)
    }

    private class FolderPinch(
        val enabled: () -> Boolean,
        val resolve: (Float, Float) -> String?,
        val step: (String, Int) -> Unit,
    )

    private var spanListener: SpanListener? = null
    /**
     * Both stay 0 until enableScaleGesture, which keeps pinching disabled.
     */
    private var minSpan = 0
    private var maxSpan = 0
    private val scaleGesture by lazy { ScaleGestureDetector(context, this) }
    private val sharedPrefs: SharedPreferences = context.getSharedPreferences("Settings", 0)
    /**
     * The display listener is registered only on devices matching this manufacturer and
     * model-prefix check.
     */
    private val samsungFold = Build.MANUFACTURER.equals("samsung", ignoreCase = true) &&
            Build.MODEL.startsWith("SM-F9", ignoreCase = true)
    private val displayManager = context.getSystemService(DisplayManager::class.java)
    private var coverPanel = false
    private val displayListener = object : DisplayManager.DisplayListener {
        override fun onDisplayAdded(displayId: Int) = refreshCoverPanel()
        override fun onDisplayRemoved(displayId: Int) = refreshCoverPanel()
        override fun onDisplayChanged(displayId: Int) {
            // Changes to other displays are ignored, while any added or removed display triggers a
            // refresh.
            if (displayId == display?.displayId) refreshCoverPanel()
        }
    }
    private val prefChangeListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key?.startsWith("viewer.split.") == true ||
            key == SettingsSharedPrefs.portraitSpanCountPrefKey(settingsTarget) ||
            key == SettingsSharedPrefs.landscapeSpanCountPrefKey(settingsTarget)
        ) {
            updateSpanCountFromPrefs()
        }
    }

    /** Which independent span setting this grid binds to. */
    var settingsTarget: SettingsSortTarget = SettingsSortTarget.LIBRARY
        set(value) {
            // A new target makes the grid reread spans from that target's settings.
            if (field == value) return
            field = value
            updateSpanCountFromPrefs()
        }

    init {
        // Read before attach, when the display may not be known yet; attach recomputes it.
        val initialSpanCount = getSavedSpanCount()

        // Every programmatic scroll request bumps the generation counter.
        layoutManager = object : GridLayoutManager(context, initialSpanCount) {
            override fun scrollToPosition(position: Int) {
                scrollRequestGeneration++
                super.scrollToPosition(position)
            }

            override fun scrollToPositionWithOffset(position: Int, offset: Int) {
                scrollRequestGeneration++
                super.scrollToPositionWithOffset(position, offset)
            }

            override fun smoothScrollToPosition(recyclerView: RecyclerView, state: State, position: Int) {
                scrollRequestGeneration++
                super.smoothScrollToPosition(recyclerView, state, position)
            }
        }

    }

    private fun refreshCoverPanel() {
        val now = FoldCoverColumns.isCover(context, display)
        if (coverPanel == now) return
        coverPanel = now
        // Posted so the recompute runs after the current display callback or layout pass.
        post { updateSpanCountFromPrefs() }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        sharedPrefs.registerOnSharedPreferenceChangeListener(prefChangeListener)
        // Uses a main-looper handler so display callbacks arrive on the UI thread.
        if (samsungFold) displayManager?.registerDisplayListener(
            displayListener, Handler(Looper.getMainLooper())
        )
        // Refreshing on every attach picks up changes that happened while the view was detached.
        refreshCoverPanel()
        updateSpanCountFromPrefs()
    }

    override fun onDetachedFromWindow() {
        sharedPrefs.unregisterOnSharedPreferenceChangeListener(prefChangeListener)
        if (samsungFold) displayManager?.unregisterDisplayListener(displayListener)
        super.onDetachedFromWindow()
    }

    private fun updateSpanCountFromPrefs() {
        val saved = getSavedSpanCount()
        // Example: with a saved count of 3 and virtualSpans 6, the grid lays out 6 columns while
        // the listener receives 3.
        val logic = virtualSpans ?: saved
        (layoutManager as? GridLayoutManager)?.let {
            if (it.spanCount != logic) {
                it.spanCount = logic
                requestLayout()
            }
            // Report the logical column count used by the current physical orientation.
            reportSpan(saved)
        }
    }

    private var multiTouchGesture = false

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            // Each new gesture starts as single-touch with no target folder.
            multiTouchGesture = false
            activeFolder = null
        }
        // A third finger clears the target folder, so that pinch steps no folder.
        if (ev.pointerCount > 2) folderPinch?.takeIf { it.enabled() }?.let { activeFolder = null }
        if (ev.actionMasked == MotionEvent.ACTION_POINTER_DOWN && ev.pointerCount == 2) {
            folderPinch?.takeIf { it.enabled() }?.let {
                val one = it.resolve(ev.getX(0), ev.getY(0))
                val two = it.resolve(ev.getX(1), ev.getY(1))
                // The folder is kept only when both fingers resolve to the same value; two
                // different folders leave it null.
                activeFolder = one.takeIf { one == two }
            }
        }
        // On the first multi-pointer event, a copy sent as CANCEL ends any click or drag in the
        // children and scrolling stops. From then on the rest of the gesture is consumed here.
        if (!multiTouchGesture && ev.pointerCount > 1) {
            multiTouchGesture = true
            MotionEvent.obtain(ev).apply {
                action = MotionEvent.ACTION_CANCEL
                super.dispatchTouchEvent(this)
                recycle()
            }
            stopScroll()
        }
        // The detector sees every event, single-finger ones included, so it can follow pointer
        // state.
        scaleGesture.onTouchEvent(ev)
        if (multiTouchGesture) {
            if (ev.actionMasked == MotionEvent.ACTION_UP || ev.actionMasked == MotionEvent.ACTION_CANCEL) {
                multiTouchGesture = false
            }
            // Until UP or CANCEL ends the gesture, events return true without reaching super.
            return true
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onScale(det: ScaleGestureDetector): Boolean {
        if (!isScaleGestureEnabled()) return false
        val lm = (layoutManager as? GridLayoutManager) ?: return false
        // While an earlier change waits for its post, the event is consumed without applying a new
        // step.
        if (spanChangePending) return true

        val steps = pinchSteps.update(det.currentSpan)
        when (val folder = folderPinch?.takeIf { it.enabled() }) {
            null -> Unit
            else -> {
                // With folder pinch enabled, steps only go to the target folder and never change
                // grid columns; zero steps are not sent.
                activeFolder?.takeIf { steps != 0 }?.let { folder.step(it, steps) }
                return true
            }
        }

        val columnRules = GridColumnTransition
        val max = columnRules.displayMaximum(settingsTarget, context, maxSpan)
        // With a layout reader set, GridColumnTransition.next picks both column count and layout
        // type; null means no change, and the layout callback runs only after the span is applied.
        pinchLayout?.invoke()?.let { current ->
            columnRules.next(current, lm.spanCount, steps, max)?.let { next ->
                setSpan(next.columns) {
                    if (next.layout != current) changePinchLayout?.invoke(next.layout)
                }
            }
            return true
        }

        // In virtual mode the physical span is not the logical one, so the saved count is the
        // base.
        val current = if (virtualSpans != null) getSavedSpanCount() else lm.spanCount
        // Example: min 2, max 5, current 4, steps +3 gives 7, clamped to 5; if max falls below
        // min, the lower bound becomes max so coerceIn gets a valid range.
        val target = (current + steps).coerceIn(minSpan.coerceAtMost(max), max)
        if (target != current) setSpan(target)
        return true
    }

    override fun onScaleBegin(det: ScaleGestureDetector): Boolean {
        if (!isScaleGestureEnabled()) return false
        stopScroll()
        pinchSteps.begin(det.currentSpan)
        return true
    }

    override fun onScaleEnd(det: ScaleGestureDetector) {
        pinchSteps.begin(0f)
    }

    private fun setSpan(spanCount: Int, after: () -> Unit = {}) {
        spanChangePending = true
        post {
            spanChangePending = false
            (layoutManager as? GridLayoutManager)?.let {
                // The transition starts before the span changes so the change can be animated.
                beginGridColumnTransition(this@RecyclerViewScale)
                reportSpan(spanCount)
                // Compares against the same logical count onScale used; when they are equal
                // nothing is saved, but after still runs.
                if (spanCount != if (virtualSpans != null) getSavedSpanCount() else it.spanCount) {
                    it.spanCount = virtualSpans ?: spanCount
                    // In a split browse pane the count is saved for that side; otherwise it goes
                    // to the landscape or portrait setting of the current target.
                    splitAlbumSide()?.let { side ->
                        SplitPaneSettings.columns(context, side, spanCount)
                    } ?: run {
                        if (shouldUseLandscapeColumns())
                            SettingsSharedPrefs.setLandscapeSpanCount(settingsTarget, spanCount, context)
                        else
                            SettingsSharedPrefs.setPortraitSpanCount(settingsTarget, spanCount, context)
                    }
                }
                after()
            }
        }
    }

    private fun splitAlbumSide(): String? = SplitPaneSettings.browseSide(this, settingsTarget)

    private fun getSavedSpanCount(): Int {
        // In a split pane forcedSpan wins; otherwise the side's setting goes through
        // GalleryColumnDefaults.splitPane, and independentColumns plays no part.
        splitAlbumSide()?.let { side -> return forcedSpan ?: GalleryColumnDefaults.splitPane(SplitPaneSettings.columns(context, side)) }
        val landscape = shouldUseLandscapeColumns()
        val raw = if (landscape) SettingsSharedPrefs.getLandscapeSpanCount(settingsTarget, context) else SettingsSharedPrefs.getPortraitSpanCount(settingsTarget, context)
        // Saved values are capped at 8, the same upper limit isScaleGestureEnabled puts on
        // maxSpan.
        val saved = raw.coerceAtMost(8)
        // The final count also depends on multi-window state, cover display, the independent
        // override for the current orientation and forcedSpan.
        return WindowLayoutUtil.effectiveColumns(
            saved,
            WindowLayoutUtil.isMultiWindow(context),
            WindowLayoutUtil.multiWindowLandscape(context),
            FoldCoverColumns.isCover(context, display),
            independentColumns?.let { if (landscape) it.second else it.first },
            forcedSpan,
        )
    }

    private fun shouldUseLandscapeColumns(): Boolean {
        // A browser host pane decides orientation from its own size.
        var ancestor: ViewParent? = parent
        // The first matching host pane found walking up decides from its own width and height,
        // with the app-wide choice passed as the fallback.
        while (ancestor is View) {
            if (ancestor.id == R.id.viewerBrowserHost || ancestor.id == R.id.viewerLeftBrowserHost) {
                return WindowLayoutUtil.useLandscapeColumns(
                    ancestor.width, ancestor.height, WindowLayoutUtil.shouldUseLandscapeColumns(context)
                )
            }
            ancestor = ancestor.parent
        }
        return if (WindowLayoutUtil.isMultiWindow(context))
            WindowLayoutUtil.multiWindowLandscape(context)
        else WindowLayoutUtil.shouldUseLandscapeColumns(context)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Reacts only to real size changes; posted so the work runs after the current layout.
        if (w != oldw || h != oldh) {
            post {
                refreshCoverPanel()
                updateSpanCountFromPrefs()
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        post {
            refreshCoverPanel()
            updateSpanCountFromPrefs()
        }
    }

    /**
     * Pinching needs several things. Independent columns must be unset unless folder pinch is on.
     * With folder pinch on, a folder must be under both fingers; otherwise no forced span may be
     * set. Bounds must satisfy 0 < min < max <= 8; e.g. min 1 and max 1 keep it off.
     */
    private fun isScaleGestureEnabled() =
        (independentColumns == null || folderPinch?.enabled() == true) &&
                (if (folderPinch?.enabled() == true) activeFolder != null else forcedSpan == null) &&
                minSpan > 0 && maxSpan > 0 && minSpan < maxSpan && maxSpan <= 8

    fun enableScaleGesture(minSpan: Int, maxSpan: Int, spanListener: SpanListener? = null) {
        this.minSpan = minSpan
        this.maxSpan = maxSpan
        this.spanListener = spanListener
        // Clearing reportedSpan makes the new listener receive the current count right away.
        reportedSpan = null
        reportSpan(getSavedSpanCount())
    }

}
