/*
 * A horizontal or vertical linear layout manager that snaps one page at a time with a
 * PagerSnapHelper and reports pages to its listener. When scrolling goes idle with exactly one
 * child laid out, it reports the snapped position and whether that position is the last item.
 * Whenever a child attaches while only one is present, onPageAttached fires. Detached gallery
 * pages are reset to show the thumbnail, hide the play button and drop the player's click
 * listener.
 */
package app.iso.gk.utils

import android.content.Context
import android.view.View
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import app.iso.gk.R
import app.iso.gk.databinding.CardGalleryPagerBinding

class PageLayoutManager(
    layoutOrientation: Int,
    private val onPageChangeListener: OnPageChangeListener,
    context: Context,
) : LinearLayoutManager(context, layoutOrientation, false) {
    private val pagerSnapHelper: PagerSnapHelper by lazy {
        PagerSnapHelper()
    }

    override fun onAttachedToWindow(view: RecyclerView) {
        super.onAttachedToWindow(view)
        pagerSnapHelper.attachToRecyclerView(view)
        // The listener is added on attach and removed on detach, so it is active only while the
        // manager is attached.
        view.addOnChildAttachStateChangeListener(childStateListener)
    }

    override fun onDetachedFromWindow(view: RecyclerView, recycler: RecyclerView.Recycler) {
        super.onDetachedFromWindow(view, recycler)
        view.removeOnChildAttachStateChangeListener(childStateListener)
    }

    override fun onScrollStateChanged(state: Int) {
        if (state == RecyclerView.SCROLL_STATE_IDLE) {
            val snapView = pagerSnapHelper.findSnapView(this) ?: return
            val adapterPosition = getPosition(snapView)
            val childCount = childCount
            // Nothing is reported while neighbouring pages are still partly laid out.
            if (childCount == 1) {
                onPageChangeListener.onPageSelected(
                    adapterPosition,
                    adapterPosition == itemCount - 1,
                )
            }
        }
    }

    private val childStateListener = object :
        RecyclerView.OnChildAttachStateChangeListener {
        override fun onChildViewAttachedToWindow(view: View) {
            if (childCount == 1)
                onPageChangeListener.onPageAttached()
        }

        override fun onChildViewDetachedFromWindow(view: View) {
            // Children without an R.id.thumbnail view are skipped, because
            // CardGalleryPagerBinding.bind needs that view.
            if (view.findViewById<View>(R.id.thumbnail) == null) return
            val binding = CardGalleryPagerBinding.bind(view)
            binding.thumbnail.isVisible = true
            binding.btnPlay.isVisible = false
            binding.mediaPlayer.setOnClickListener(null)
        }
    }

    interface OnPageChangeListener {
        fun onPageAttached()
        fun onPageSelected(position: Int, isBottom: Boolean)
    }
}
