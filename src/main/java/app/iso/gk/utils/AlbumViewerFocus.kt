/*
 * Scrolls the RecyclerView so a chosen media item sits in the middle of its visible,
 * padding-trimmed area, then draws a fading border over that item's thumbnail. focus() records the
 * id as pending and posts reveal(). Every adapter data change posts it again until the id shows up
 * in adapter.currentList. reveal() makes a rough scroll to the item's position, then starts a
 * per-frame runnable. That runnable waits for the item's view to be laid out, corrects the scroll
 * so the centres match, and keeps it centred while rows or the viewport change, for up to two
 * seconds. A touch or a user scroll cancels the centring, and dispose() detaches everything that
 * init attached.
 */
package app.iso.gk.utils

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.core.graphics.ColorUtils
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.iso.gk.R
import app.iso.gk.adapter.GridAdapterRows
import app.iso.gk.adapter.LibraryAdapter
import app.iso.gk.model.MediaItemObj
import com.google.android.material.color.MaterialColors
import kotlin.math.max
import kotlin.math.min

/**
 * Holds the state shared by the listeners, the decoration and the frame runnable; the instance
 * stays attached to recycler and adapter from init until dispose().
 */
class AlbumViewerFocus(
    private val recycler: RecyclerView,
    private val adapter: LibraryAdapter,
) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val glowColor = MaterialColors.getColor(recycler, R.attr.colorSecondaryContainer)
    /**
     * Id that the decoration outlines; null means nothing is drawn.
     */
    private var active: Long? = null
    /**
     * Id waiting for reveal(); it stays set while the id is absent from currentList, so later data
     * changes retry.
     */
    private var pending: Long? = null
    /**
     * Non-null while a reveal is being animated; onScrolled uses this as one of its conditions.
     */
    private var glowFrame: Runnable? = null
    private var opacity = 0f
    private var disposed = false
    /**
     * Re-centring only happens while this is true; it is cleared by user input, by timeout or at
     * the end of the glow.
     */
    private var autoCentering = false
    /**
     * True only around this class's own scrollBy calls, so onScrolled does not mistake them for
     * user scrolls.
     */
    private var adjusting = false
    /**
     * Snapshots taken at the last centring: the row list by identity and the viewport by value, so
     * later frames can detect a relayout.
     */
    private var centeredRows: List<GridAdPositions.Row>? = null
    private var centeredViewport: Rect? = null

    private val touch = object : RecyclerView.SimpleOnItemTouchListener() {
        override fun onInterceptTouchEvent(rv: RecyclerView, event: MotionEvent): Boolean {
            // A finger going down drops the pending reveal and any further centring; returning
            // false leaves the touch to the list.
            if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                autoCentering = false
                pending = null
            }
            return false
        }
    }

    private val scrolling = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(rv: RecyclerView, state: Int) {
            if (state != RecyclerView.SCROLL_STATE_IDLE) {
                autoCentering = false
                pending = null
            }
        }

        override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
            // Movement counts as the user's only if it is not from this class's own scrollBy, a
            // glow is running, and rows and viewport still match the snapshots; a shift caused by
            // new rows or a resized viewport leaves centring on.
            if ((dx != 0 || dy != 0) &&
                !adjusting && glowFrame != null && centeredRows === adapter.displayRows() &&
                centeredViewport == viewport()
            ) {
                autoCentering = false
                pending = null
            }
        }
    }

    private val decoration = object : RecyclerView.ItemDecoration() {
        override fun onDrawOver(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            val id = active ?: return
            for (i in 0 until parent.childCount) {
                val child = parent.getChildAt(i)
                if (mediaId(child) != id) continue
                // Uses the whole item view when it has no thumbnail view.
                val thumbnail = child.findViewById<View>(R.id.thumbnail) ?: child
                val bounds = Rect(0, 0, thumbnail.width, thumbnail.height)
                parent.offsetDescendantRectToMyCoords(thumbnail, bounds)
                val save = canvas.save()
                // The clip cuts off the outer half of each stroke, so each one shows as an inner
                // band half its width.
                canvas.clipRect(bounds)
                val density = parent.resources.displayMetrics.density
                // Three strokes of 12, 8 and 4 dp: the two wide ones use alpha opacity*45 and the
                // 4 dp one opacity*255, so at opacity 0.5 the alphas are 22 and 127.
                for (layer in listOf(12f, 8f, 4f)) {
                    paint.style = Paint.Style.STROKE
                    paint.strokeWidth = layer * density
                    paint.color = ColorUtils.setAlphaComponent(
                        glowColor,
                        (opacity * if (layer == 4f) 255 else 45).toInt(),
                    )
                    canvas.drawRect(bounds, paint)
                }
                canvas.restoreToCount(save)
            }
        }
    }

    /**
     * Each kind of data change retries a pending reveal, for example when focus() ran before the
     * item was loaded.
     */
    private val observer = object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() = schedule()
        override fun onItemRangeInserted(start: Int, count: Int) = schedule()
        override fun onItemRangeRemoved(start: Int, count: Int) = schedule()
        override fun onItemRangeChanged(start: Int, count: Int) = schedule()
        override fun onItemRangeMoved(from: Int, to: Int, count: Int) = schedule()
    }

    init {
        recycler.addItemDecoration(decoration)
        adapter.registerAdapterDataObserver(observer)
        recycler.addOnItemTouchListener(touch)
        recycler.addOnScrollListener(scrolling)
    }

    /**
     * A later call replaces an earlier pending id.
     */
    fun focus(id: Long) {
        pending = id
        autoCentering = true
        schedule()
    }

    private fun schedule() {
        if (pending != null) recycler.post { reveal() }
    }

    private fun reveal() {
        if (disposed) return
        val id = pending ?: return
        val index = adapter.currentList.indexOfFirst { it.id == id }
        if (index < 0) return
        pending = null
        val localPosition = adapter.getAdapterPositionForMediaIndex(index)
        // Maps the adapter-local position into the position space of the recycler's own adapter; a
        // null or negative result ends the reveal after pending is already cleared.
        val position = recycler.adapter.absolutePosition(localPosition) ?: return
        if (position < 0) return
        val viewport = viewport()
        // Uses the height of the first media child with a nonzero height, else 0; with viewport
        // top 0, padding 0, height 1000 and item height 200 the offset is 400. Layout managers
        // other than LinearLayoutManager get a plain scrollToPosition.
        val itemHeight = (0 until recycler.childCount)
            .mapNotNull { recycler.getChildAt(it) }
            .firstOrNull { mediaId(it) != null && it.height > 0 }
            ?.height ?: 0
        (recycler.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(
            position,
            viewport.top - recycler.paddingTop + (viewport.height() - itemHeight) / 2,
        ) ?: recycler.scrollToPosition(position)
        // Stops any earlier animation and its outline before starting a new one.
        glowFrame?.let(recycler::removeCallbacks)
        active = null
        centeredRows = adapter.displayRows()
        centeredViewport = viewport()
        // The wait for layout is limited to 2000 ms from here; startedAt is set only once the item
        // has been centred.
        val requestedAt = SystemClock.uptimeMillis()
        var startedAt: Long? = null
        // Waits until the item is laid out, centres it, then keeps it centred while the glow fades.
        glowFrame = object : Runnable {
            override fun run() {
                if (disposed) return
                val now = SystemClock.uptimeMillis()
                val begin = startedAt
                if (begin == null) {
                    // When the user interrupts before centring, the runnable stops without ever
                    // showing the outline.
                    if (!autoCentering) {
                        glowFrame = null
                        centeredRows = null
                        centeredViewport = null
                        return
                    }
                    val child = (0 until recycler.childCount).mapNotNull { recycler.getChildAt(it) }
                        .firstOrNull { mediaId(it) == id && it.width > 0 && it.height > 0 }
                    // Tries again on the next frame until the view exists and no layout is
                    // pending.
                    if (child == null || recycler.hasPendingAdapterUpdates() ||
                        recycler.isLayoutRequested || recycler.isComputingLayout
                    ) {
                        if (now - requestedAt < 2_000L) recycler.postOnAnimation(this) else {
                            autoCentering = false
                            centeredRows = null
                            centeredViewport = null
                            glowFrame = null
                        }
                        return
                    }
                    val bounds = Rect()
                    recycler.layoutManager?.getDecoratedBoundsWithMargins(child, bounds)
                    adjusting = true
                    try {
                        // Scrolls by the gap between centres; an item centred at 620 in a viewport
                        // centred at 500 scrolls 120.
                        recycler.scrollBy(0, bounds.centerY() - viewport().centerY())
                    } finally {
                        adjusting = false
                    }
                    // New snapshots, so later frames only react to changes made after this
                    // correction.
                    centeredRows = adapter.displayRows()
                    centeredViewport = viewport()
                    startedAt = now
                    active = id
                } else if (
                    autoCentering &&
                    !recycler.hasPendingAdapterUpdates() && !recycler.isLayoutRequested &&
                    !recycler.isComputingLayout &&
                    (centeredRows !== adapter.displayRows() || centeredViewport != viewport())
                ) {
                    // During the glow, re-centring happens only when layout is settled and the
                    // rows or the viewport differ from the snapshots; if the item's view is
                    // off-screen, this frame does nothing.
                    val child = (0 until recycler.childCount).mapNotNull { recycler.getChildAt(it) }
                        .firstOrNull { mediaId(it) == id }
                    if (child != null) {
                        val bounds = Rect()
                        recycler.layoutManager?.getDecoratedBoundsWithMargins(child, bounds)
                        adjusting = true
                        try { recycler.scrollBy(0, bounds.centerY() - viewport().centerY()) } finally { adjusting = false }
                        centeredRows = adapter.displayRows()
                        centeredViewport = viewport()
                    }
                }
                val elapsed = now - startedAt!!
                // Full strength for 1500 ms, then a linear fade to zero at 2000 ms; for example,
                // elapsed 1750 gives 0.5.
                opacity = if (elapsed >= 1_500L) ((2_000 - elapsed) / 500f).coerceIn(0f, 1f) else 1f
                // Redraws so onDrawOver picks up the new opacity.
                recycler.invalidate()
                if (elapsed < 2_000L) recycler.postOnAnimation(this) else {
                    active = null
                    autoCentering = false
                    centeredRows = null
                    centeredViewport = null
                    glowFrame = null
                }
            }
        }
        recycler.postOnAnimation(glowFrame!!)
    }

    private fun mediaId(child: View): Long? {
        // Only views bound by this adapter yield an id; views from any other adapter give null.
        val holder = recycler.getChildViewHolder(child)
        return if (holder.bindingAdapter === adapter) {
            adapter.getMediaForAdapterPosition(holder.bindingAdapterPosition)?.id
        } else {
            null
        }
    }

    private fun viewport(): Rect {
        val rect = Rect()
        // Uses the part of the list that is visible in its own coordinates, or the full size if
        // none is visible, then trims the padding; with height 1000 and padding 50/100 the result
        // is 50..900.
        if (!recycler.getLocalVisibleRect(rect)) rect.set(0, 0, recycler.width, recycler.height)
        rect.top = max(rect.top, recycler.paddingTop)
        rect.bottom = min(rect.bottom, recycler.height - recycler.paddingBottom)
        return rect
    }

    private fun RecyclerView.Adapter<*>?.absolutePosition(local: Int): Int? =
        GridAdapterRows.absolutePosition(this, adapter, local)

    fun dispose() {
        // Reveals that are already posted cannot be removed here, so this flag makes them return
        // early.
        disposed = true
        pending = null
        centeredRows = null
        centeredViewport = null
        autoCentering = false
        glowFrame?.let(recycler::removeCallbacks)
        adapter.unregisterAdapterDataObserver(observer)
        recycler.removeItemDecoration(decoration)
        recycler.removeOnItemTouchListener(touch)
        recycler.removeOnScrollListener(scrolling)
    }
}
