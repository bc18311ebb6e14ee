/*
 * Shows a list of media items as horizontally swiped pages of side-by-side cards and reports the
 * page that settles in view. On bind, the adapter builds each page's cards and records one Slot
 * per item, holding a playback container id and a disabled Keep button. activate then hands the
 * first fully visible page's slots to the show callback once scrolling is idle. Each width change
 * recomputes the column count from the width in dp and rebinds every page. The active field keeps
 * the same page from being reported twice in a row.
 */
package app.iso.gk.ui.viewer

import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.fragment.app.FragmentContainerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.DuplicateCardLayout
import app.iso.gk.utils.setMediaThumbnail
import com.bumptech.glide.Glide
import com.google.android.material.button.MaterialButton

/** Horizontally paged, snapping comparison cards; the settled page's slots are handed to [show]. */
internal class DuplicateCompareSlider(
    private val host: DuplicateCompareActivity,
    private val items: List<MediaItemObj>,
    private val show: (List<Slot>) -> Unit,
) : RecyclerView(host) {

    /**
     * container is a view id generated at bind time for a FragmentContainerView laid over the
     * poster. It changes every time the page is rebound.
     */
    data class Slot(val item: MediaItemObj, val container: Int, val keep: MaterialButton)

    private val manager = LinearLayoutManager(host, HORIZONTAL, false)
    /**
     * This is the holder last passed to show, compared by identity. It is cleared whenever its
     * contents could change, so that page can be reported again.
     */
    private var active: Page? = null
    /**
     * The starting value is replaced on the first width change, because the old width is 0 before
     * the first layout.
     */
    private var columns = 2

    private val pages = object : RecyclerView.Adapter<Page>() {
        override fun getItemCount(): Int = DuplicateCardLayout.pageCount(items.size, columns)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Page = Page(LinearLayout(host).apply {
            orientation = HORIZONTAL
            isBaselineAligned = false
            layoutParams = RecyclerView.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        })

        override fun onBindViewHolder(holder: Page, position: Int) {
            // A holder being rebound now shows different items, so it must not count as already
            // reported.
            if (active === holder) active = null
            holder.row.removeAllViews()
            holder.slots = DuplicateCardLayout.page(items.size, columns, position).map { offset ->
                val item = items[offset]
                val card = LinearLayout(host).apply { orientation = VERTICAL; setPadding(dp(4), dp(4), dp(4), dp(4)) }
                val preview = FrameLayout(host)
                val poster = ImageView(host).apply { scaleType = ImageView.ScaleType.FIT_CENTER; setMediaThumbnail(item) }
                preview.addView(poster, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
                val playback = View.generateViewId()
                preview.addView(FragmentContainerView(host).apply { id = playback }, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
                card.addView(preview, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
                // The button is left disabled here and is reachable only through the slot given to
                // the show callback.
                val keep = MaterialButton(host).apply { text = "Keep"; isAllCaps = false; isEnabled = false }
                card.addView(keep, LinearLayout.LayoutParams(MATCH_PARENT, dp(48)))
                holder.row.addView(card, LinearLayout.LayoutParams(0, MATCH_PARENT, 1f))
                Slot(item, playback, keep)
            }
            // This is posted so activate runs after the layout pass, when the new page can be
            // found as completely visible.
            post(::activate)
        }

        override fun onViewRecycled(holder: Page) = clearRecycled(holder.row)

        // Walks the row recursively and clears Glide requests on every ImageView, so a pending
        // thumbnail load does not land on a reused view.
        private fun clearRecycled(view: View) {
            (view as? ImageView)?.let { Glide.with(it).clear(it) }
            (view as? ViewGroup)?.let { for (index in 0 until it.childCount) clearRecycled(it.getChildAt(index)) }
        }
    }

    init {
        layoutManager = manager
        adapter = pages
        // With no item animator, notifyDataSetChanged swaps pages without change animations.
        itemAnimator = null
        setItemViewCacheSize(1)
        PagerSnapHelper().attachToRecyclerView(this)
        contentDescription = "Swipe comparison cards left or right"
        addOnLayoutChangeListener { _, left, _, right, _, oldLeft, _, oldRight, _ ->
            if (right - left != oldRight - oldLeft) {
                val next = DuplicateCardLayout.columns(((right - left) / resources.displayMetrics.density).toInt())
                if (next != columns) {
                    columns = next
                    active = null
                    pages.notifyDataSetChanged()
                }
                // This is posted even when the column count is unchanged, because a resize can
                // change which page is completely visible.
                post(::activate)
            }
        }
        addOnScrollListener(object : OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // A page is reported only once a swipe or snap has come to rest.
                if (newState == SCROLL_STATE_IDLE) activate()
            }
        })
    }

    /**
     * Returns 0 instead of -1 when no item is visible, for example before the first layout.
     */
    fun currentPage(): Int = manager.findFirstVisibleItemPosition().coerceAtLeast(0)
    fun restorePage(page: Int) {
        // Clamps to the valid range. With no pages, (0 - 1).coerceAtLeast(0) gives 0.
        scrollToPosition(page.coerceIn(0, (pages.itemCount - 1).coerceAtLeast(0)))
        post(::activate)
    }

    private fun activate() {
        // Nothing is reported while scrolling, detached, finishing, or after the fragment manager
        // has saved state. A later idle scroll, bind, resize or restore posts another attempt.
        if (scrollState != SCROLL_STATE_IDLE || !isAttachedToWindow || host.isFinishing ||
            host.supportFragmentManager.isStateSaved
        ) return
        // A half-swiped page is not completely visible, so the position is -1 and nothing is
        // reported.
        val position = manager.findFirstCompletelyVisibleItemPosition()
        if (position < 0) return
        val page = findViewHolderForAdapterPosition(position) as? Page ?: return
        // Skips a holder that was already reported and a page with no items.
        if (active == page || page.slots.isEmpty()) return
        active = page
        show(page.slots)
    }

    private class Page(val row: LinearLayout) : RecyclerView.ViewHolder(row) { var slots: List<Slot> = emptyList() }

    /**
     * The result is truncated, so dp(4) at density 2.625 gives 10 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
