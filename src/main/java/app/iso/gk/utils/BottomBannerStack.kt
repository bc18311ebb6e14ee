package app.iso.gk.utils

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.view.GestureDetector
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.findViewTreeViewModelStoreOwner
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeViewModelStoreOwner
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.findViewTreeSavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import app.iso.gk.R
import java.lang.ref.WeakReference

internal object BottomBannerStack {
    private const val TAG = "obvoto.bottom.banner.stack"

    /** Holds a banner in the stack; [dismiss] is idempotent, and holds nothing strongly. */
    class Handle(view: View) {
        private val reference = WeakReference(view)

        fun dismiss() {
            // Nothing happens if the view has been collected or has already left its host.
            reference.get()?.let(::remove)
        }
    }

    /** Adds [view] to the shared bottom stack, ordered by [order]. */
    fun attach(activity: Activity, view: View, order: Int): Handle {
        val root = activity.findViewById<FrameLayout>(android.R.id.content)
        val host = root.findViewWithTag<Host>(TAG) ?: Host(activity, root).also {
            root.addView(
                it,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL,
                ),
            )
        }
        host.addBanner(view, order)
        return Handle(view)
    }

    /** Adds [view] to the corner stack, a separate host at the bottom end corner of the content root. */
    fun attachCorner(activity: Activity, view: View): Handle {
        val root = activity.findViewById<FrameLayout>(android.R.id.content)
        val hostTag = "$TAG.corner"
        val host = root.findViewWithTag<Host>(hostTag) ?: Host(activity, root, corner = true).also {
            // The tag must be replaced after construction because Host's init sets TAG; otherwise
            // the bottom lookup by TAG would find this corner host.
            it.tag = hostTag
            root.addView(
                it,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM or Gravity.END,
                ),
            )
        }
        // Every corner banner has rank 0, so each new one is appended below the earlier ones.
        host.addBanner(view, 0)
        return Handle(view)
    }

    /** Top (smallest Y) of the visible bottom obstacles, or null. */
    fun floatingObstaclesTop(activity: Activity): Int? {
        val root = activity.findViewById<FrameLayout>(android.R.id.content) ?: return null
        // Null when neither host exists or neither is visible.
        return listOf(TAG, "$TAG.corner").mapNotNull { tag ->
            root.findViewWithTag<View>(tag)?.let { view ->
                Rect().takeIf { view.isShown && view.getGlobalVisibleRect(it) }?.top
            }
        }.minOrNull()
    }

    /**
     * Distance in px from the bottom of the root (above the system bars) to the top of the visible
     * bottom stack, when that stack reaches into the end-edge area of a shortcut row with [columns]
     * columns. Null when the stack is absent, hidden or clear of that area.
     */
    internal fun progressShortcutBottom(activity: Activity, columns: Int): Int? {
        val root = activity.findViewById<FrameLayout>(android.R.id.content) ?: return null
        val host = root.findViewWithTag<Host>(TAG) ?: return null
        val rect = Rect()
        if (!host.isShown || !host.getGlobalVisibleRect(rect)) return null

        val rootLocation = IntArray(2)
        root.getLocationOnScreen(rootLocation)
        val metrics = root.resources.displayMetrics
        val density = metrics.density
        val rootInsets = ViewCompat.getRootWindowInsets(root)
        val systemInsets = rootInsets?.getInsets(WindowInsetsCompat.Type.systemBars())
        // Left edge of the shortcut row's area at the end of the root.
        val cornerStart = rootLocation[0] + root.width - (systemInsets?.right ?: 0) -
            (56 * columns + 72) * density
        if (rect.right <= cornerStart) return null
        // Clamped to 0 when the stack's top lies below that bottom line.
        return (rootLocation[1] + root.height - (systemInsets?.bottom ?: 0) - rect.top).coerceAtLeast(0)
    }

    /** Removes [view] from the stack; its host is torn down once the last banner leaves it. */
    fun remove(view: View) {
        // Dispatch by actual parent so each remove touches only the host it is in.
        (view.parent as? Host)?.removeBanner(view)
    }

    /**
     * Whether the bottom stack fits beside the corner stack: the root is at least 600dp wide and
     * at least 384dp remain next to [cornerWidth].
     */
    internal fun sideBySide(width: Int, cornerWidth: Int, density: Float): Boolean {
        // Example at 2x density: width 1400 and cornerWidth 300 gives 1400 >= 1200 and 1100 >=
        // 768, so true.
        return width >= 600 * density && width - cornerWidth >= 384 * density
    }

    private class Host(
        val activity: Activity,
        val root: FrameLayout,
        val corner: Boolean = false,
    ) : LinearLayout(activity) {
        private val dp = resources.displayMetrics.density
        private val ranks = mutableMapOf<View, Int>()
        private val layout = ViewTreeObserver.OnGlobalLayoutListener { position() }
        private val preferences = activity.getSharedPreferences("activity_dock_position", Context.MODE_PRIVATE)
        private var lift = 0f
        private var liftKey = ""

        // Long-press-then-drag moves the corner dock up/down; the lift is persisted per screen
        // layout. Once the long-press fires, the children see no further events of that stream.
        private var down: MotionEvent? = null
        private var dragging = false
        private var lastY = 0f

        /**
         * Lets the long-press listener dispatch to the children without going through the drag
         * handling in the override below.
         */
        private fun superDispatch(event: MotionEvent) = super.dispatchTouchEvent(event)

        init {
            tag = TAG
            orientation = VERTICAL
            clipChildren = false
            clipToPadding = false
            // Floats above page content.
            elevation = 24 * dp

            // Inherit the view-tree owners from the content root, falling back to the activity,
            // so Compose content inside banners can resolve them.
            setViewTreeLifecycleOwner(root.findViewTreeLifecycleOwner() ?: (activity as? LifecycleOwner))
            setViewTreeSavedStateRegistryOwner(root.findViewTreeSavedStateRegistryOwner() ?: (activity as? SavedStateRegistryOwner))
            setViewTreeViewModelStoreOwner(root.findViewTreeViewModelStoreOwner() ?: (activity as? ViewModelStoreOwner))
        }

        override fun onAttachedToWindow() {
            super.onAttachedToWindow()
            // Listens on the root, so any layout change in the content repositions the host. This
            // is paired with the removal on detach.
            root.viewTreeObserver.addOnGlobalLayoutListener(layout)
            position()
        }

        override fun onDetachedFromWindow() {
            root.viewTreeObserver.removeOnGlobalLayoutListener(layout)
            down?.recycle()
            down = null
            dragging = false
            super.onDetachedFromWindow()
        }

        private val gestures = GestureDetector(activity, object : GestureDetector.SimpleOnGestureListener() {
            // Claiming the down keeps the detector tracking the stream, so it can report the long
            // press.
            override fun onDown(e: MotionEvent) = true
            override fun onLongPress(e: MotionEvent) {
                if (!corner || !isAttachedToWindow) return
                dragging = true
                lastY = e.rawY
                // Cancel the children's presses.
                down?.let {
                    // A copy of the recorded down turned into a cancel, sent through
                    // LinearLayout's dispatch so the children drop their pressed state.
                    val cancel = MotionEvent.obtain(it).apply { action = MotionEvent.ACTION_CANCEL }
                    superDispatch(cancel)
                    cancel.recycle()
                }
                parent?.requestDisallowInterceptTouchEvent(true)
                performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                announceForAccessibility("Drag up or down to move running activity buttons")
            }
        })

        override fun dispatchTouchEvent(event: MotionEvent): Boolean {
            if (!corner) return super.dispatchTouchEvent(event)
            if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                down?.recycle()
                // A copy is kept because the framework may reuse the dispatched event object.
                down = MotionEvent.obtain(event)
            }
            gestures.onTouchEvent(event)
            if (dragging) {
                when (event.actionMasked) {
                    MotionEvent.ACTION_MOVE -> {
                        // rawY is in screen coordinates, so moving the host does not shift the
                        // reference. A finger going from 900 to 860 adds 40px of lift.
                        lift += lastY - event.rawY // finger up lifts the dock; down settles it
                        lastY = event.rawY
                        position()
                    }
                    MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                        dragging = false
                        // Stored in dp so the lift keeps its size across densities; position()
                        // converts it back to px.
                        preferences.edit().putFloat(liftKey, lift / dp).apply()
                        parent?.requestDisallowInterceptTouchEvent(false)
                        down?.recycle()
                        down = null
                    }
                }
                return true // while dragging, the children see nothing
            }
            val consumed = super.dispatchTouchEvent(event)
            if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
                down?.recycle()
                down = null
            }
            return consumed
        }

        /**
         * The height of the bottom band the corner dock must stay above, as a distance from the
         * screen bottom: the largest of [insetBottom] and the visible anchor views (known ids and
         * tags) found under the content root.
         */
        private fun protectedBottom(rootTop: Int, insetBottom: Int): Int {
            val anchorIds = setOf(
                R.id.nav_view,
                R.id.bottomToolbar,
                R.id.btnToggleChrome,
                R.id.videoControlsToolbar,
                R.id.btnToggleVideoControls,
                R.id.documentActionItems,
                R.id.abTimeControls,
            )
            val anchorTags = setOf("obvoto.bottom.toolbar", "musicBottomBar", "obvoto.viewer.playback")
            val anchors = mutableListOf<View>()
            fun collect(view: View) {
                // Our own hosts are never anchors.
                if (view is Host) return
                // A matched view's subtree is not searched further.
                if (view.id in anchorIds || view.tag in anchorTags) anchors.add(view)
                else if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i))
            }
            collect(root)

            var protectedBottom = insetBottom
            for (anchor in anchors) {
                val rect = Rect()
                // Hidden and near-invisible anchors are ignored.
                if (!anchor.isShown || anchor.alpha <= 0.05f || !anchor.getGlobalVisibleRect(rect)) continue
                // Distance from the root's bottom to the anchor's top. With rootTop 0, height 2000
                // and anchor top 1850, this gives 150.
                protectedBottom = maxOf(protectedBottom, root.height + rootTop - rect.top)
            }
            return protectedBottom
        }

        fun addBanner(view: View, rank: Int) {
            ranks[view] = rank
            // Children stay sorted by descending rank, top to bottom.
            val index = (0 until childCount).firstOrNull { ranks.getValue(getChildAt(it)) < rank } ?: childCount
            // Corner banners wrap their content; bottom banners fill the stack's width.
            addView(view, index, LayoutParams(if (corner) LayoutParams.WRAP_CONTENT else LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
            spacing()
            position()
        }

        fun removeBanner(view: View) {
            removeView(view)
            ranks.remove(view)
            spacing()
            // An empty host removes itself, which also unregisters its layout listener. The next
            // attach builds a fresh host.
            if (childCount == 0) root.removeView(this)
        }

        private fun spacing() {
            val last = childCount - 1
            for (i in 0..last) {
                val params = getChildAt(i).layoutParams as LayoutParams
                // An 8dp gap between banners, with none under the last one.
                params.bottomMargin = if (i < last) (8 * dp).toInt() else 0
                getChildAt(i).layoutParams = params
            }
        }

        private fun position() {
            // Returns early while the host has no FrameLayout params, that is, before it is added
            // to the root.
            val params = layoutParams as? FrameLayout.LayoutParams ?: return
            val rootLocation = IntArray(2)
            root.getLocationOnScreen(rootLocation)
            val insets = ViewCompat.getRootWindowInsets(root)
                ?.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime())
            val insetBottom = insets?.bottom ?: 0
            val dockHost = root.findViewWithTag<Host>("$TAG.corner").takeIf { it?.isShown == true }
            val barsHost = root.findViewWithTag<Host>(TAG).takeIf { it?.isShown == true }
            val dockWidth = dockHost?.measuredWidth ?: 0
            // Both stacks visible and room for both: the bottom stack sits beside the corner dock.
            val side = dockHost != null && barsHost != null &&
                sideBySide(root.width, (56 * dp).toInt() + dockWidth, dp)
            // Otherwise the corner dock rises above the bottom stack.
            val bottomInset = if (corner && !side && barsHost != null) barsHost.height + (8 * dp).toInt() else 0
            val protectedBottom = protectedBottom(rootLocation[1], insetBottom)
            val default = protectedBottom + (8 * dp).toInt() + bottomInset
            var bottom = default
            // The dragged lift offsets the corner dock from this floor and is clamped on every pass.
            if (corner && root.height > 0 && measuredHeight > 0) {
                // Lifts are kept per orientation, separately for the media viewer and the rest of
                // the app.
                val scope = if (ViewerPlaybackSettings.mediaWindow(activity)) "viewer" else "app"
                val orientation = resources.configuration.orientation
                val key = "$scope.$orientation"
                // Reload only when the layout key changes, so an in-progress lift is not reset by
                // each layout pass.
                if (liftKey != key) { // per-layout lift
                    liftKey = key
                    lift = preferences.getFloat(key, 0f) * dp
                }
                val systemTop = ViewCompat.getRootWindowInsets(root)
                    ?.getInsets(WindowInsetsCompat.Type.systemBars())?.top ?: 0
                // The clamped value is written back, so the next drag starts from where the dock
                // actually is.
                lift = DockLift.clamp(
                    lift, root.height, default,
                    measuredHeight, systemTop + (8 * dp).toInt(),
                ).toFloat()
                bottom += lift.toInt()
            }
            // The corner stack wraps its content at the end edge; the bottom stack spans the root
            // up to 600dp, leaving room for the dock when it sits beside it.
            val width = if (corner) {
                LayoutParams.WRAP_CONTENT
            } else {
                // Example at 2x density, root 1400px: beside a 300px dock, 1400 - 300 - 160 =
                // 940px; otherwise 1400 - 32 = 1368px, capped to 1200px. The floor of 1 keeps the
                // width positive, since negative widths mean MATCH_PARENT or WRAP_CONTENT.
                minOf((root.width - if (side) dockWidth + (80 * dp) else (16 * dp)).toInt(), (600 * dp).toInt())
                    .coerceAtLeast(1)
            }
            val marginEnd = if (corner) (64 * dp).toInt() else 0
            val marginStart = if (!corner && side) (8 * dp).toInt() else 0
            val gravity = (if (corner) Gravity.END else if (side) Gravity.START else Gravity.CENTER_HORIZONTAL) or Gravity.BOTTOM
            // Assigning layoutParams requests a layout, which fires the global layout listener and
            // runs position() again. Writing only on change stops that from looping.
            if (params.bottomMargin != bottom || params.width != width || params.marginEnd != marginEnd || params.marginStart != marginStart || params.gravity != gravity) {
                params.bottomMargin = bottom
                params.width = width
                params.marginEnd = marginEnd
                params.marginStart = marginStart
                params.gravity = gravity
                layoutParams = params
            }
        }
    }
}
