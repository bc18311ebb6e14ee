package app.iso.gk.adapter

import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Shows [source] over and over, [passes] times, so a grid scrolled past its end goes on from the
 * start. Scrolling forward into the last pass adds another pass. [name] names the loop for its
 * host.
 */
open class ForwardGridAdapter<T : RecyclerView.Adapter<RecyclerView.ViewHolder>>(
    val source: T,
    val name: String,
    passes: Int = 1,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var passes = passes.coerceAtLeast(1)
        private set
    private val forward = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            if (dx <= 0 && dy <= 0) return
            val last = (recyclerView.layoutManager as? LinearLayoutManager)?.findLastVisibleItemPosition() ?: return
            // Posted, because the list cannot change while the scroll is laid out.
            if (last >= source.itemCount * (this@ForwardGridAdapter.passes - 1)) recyclerView.post {
                if (last < source.itemCount * (this@ForwardGridAdapter.passes - 1)) return@post
                val start = itemCount
                this@ForwardGridAdapter.passes++
                notifyItemRangeInserted(start, source.itemCount)
            }
        }
    }

    init {
        // Any change of the source changes every pass, so all rows are refreshed.
        source.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() = notifyDataSetChanged()
            override fun onItemRangeChanged(positionStart: Int, itemCount: Int) = notifyDataSetChanged()
            override fun onItemRangeChanged(positionStart: Int, itemCount: Int, payload: Any?) = notifyDataSetChanged()
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = notifyDataSetChanged()
            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = notifyDataSetChanged()
            override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) = notifyDataSetChanged()
        })
    }

    override fun getItemCount(): Int = source.itemCount * passes

    /** The source row shown at display [position], or null outside the display. */
    fun sourcePositionForDisplay(position: Int): Int? {
        val count = source.itemCount
        if (count == 0 || position !in 0 until itemCount) return null
        return position % count
    }

    /** The first-pass display position of row [local] of [target] inside the source. */
    fun positionForAdapter(target: RecyclerView.Adapter<*>, local: Int): Int? =
        if (target === source) local.takeIf { it in 0 until source.itemCount }
        else GridAdapterRows.absolutePosition(source, target, local)

    override fun getItemViewType(position: Int): Int = source.getItemViewType(sourcePositionForDisplay(position) ?: 0)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        source.onCreateViewHolder(parent, viewType)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val local = sourcePositionForDisplay(position) ?: return
        source.onBindViewHolder(holder, local)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        recyclerView.addOnScrollListener(forward)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        recyclerView.removeOnScrollListener(forward)
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) = source.onViewRecycled(holder)
}
