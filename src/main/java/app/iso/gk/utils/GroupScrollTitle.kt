/*
 * Derives a toolbar title from the first visible row of a grid and pushes it through setTitle.
 * Scroll, layout, app bar offset and adapter data events all funnel into refresh, which posts at
 * most one pending update to the grid. The update runs render, which maps the displayed position
 * to a source position and looks up its heading. setTitle is called only when the text differs
 * from the last one sent. dispose detaches every listener and stops further rendering.
 */
package app.iso.gk.utils

import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.iso.gk.adapter.ForwardGridAdapter
import app.iso.gk.adapter.LibraryAdapter
import com.google.android.material.appbar.AppBarLayout
import java.text.NumberFormat

/**
 * Keeps a group-capable grid's toolbar title synchronized with its displayed scroll position.
 *
 * The grid can show the source adapter directly or through a ForwardGridAdapter; displayed
 * positions are converted into source positions before the heading function is asked. At the
 * very top of the grid, or when headings are disabled, the overview is shown instead.
 */
class GroupScrollTitle(
    private val grid: RecyclerView,
    private val source: RecyclerView.Adapter<*>,
    private val appBar: AppBarLayout?,
    private val overview: () -> CharSequence,
    private val enabled: () -> Boolean = { true },
    private val headingAt: (Int) -> Heading? = { pos ->
        (source as? LibraryAdapter)?.sectionAtAdapterPosition(pos)?.let { Heading(it.name, it.count) }
    },
    private val setTitle: (CharSequence) -> Unit,
) {
    data class Heading(val name: String, val count: Int? = null)

    // Counts use the integer format of the first configured locale, so 1200 may render as "1,200".
    private val number = NumberFormat.getIntegerInstance(
        grid.resources.configuration.locales.get(0)
    )
    // Starts as null so the first render always calls setTitle.
    private var last: String? = null
    // Latest app bar offset; 0 means fully expanded and feeds the top test in render.
    private var offset = 0
    // Coalesces bursts of events into one posted update.
    private var queued = false
    private var disposed = false

    private val update = Runnable {
        // Cleared before rendering so a refresh arriving during render can queue again.
        queued = false
        // Guards a runnable that was already dequeued when dispose ran.
        if (!disposed) {
            render()
        }
    }

    private val scroll = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) = refresh()
    }

    private val layout = View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> refresh() }

    private val bar = AppBarLayout.OnOffsetChangedListener { _, value ->
        offset = value
        refresh()
    }

    // Any data change can shift which item is first visible, so each kind triggers a refresh.
    private val changes = object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() = refresh()
        override fun onItemRangeChanged(p: Int, c: Int) = refresh()
        override fun onItemRangeChanged(p: Int, c: Int, pl: Any?) = refresh()
        override fun onItemRangeInserted(p: Int, c: Int) = refresh()
        override fun onItemRangeRemoved(p: Int, c: Int) = refresh()
        override fun onItemRangeMoved(from: Int, to: Int, n: Int) = refresh()
    }

    init {
        source.registerAdapterDataObserver(changes)
        grid.addOnScrollListener(scroll)
        grid.addOnLayoutChangeListener(layout)
        appBar?.addOnOffsetChangedListener(bar)
        refresh()
    }

    fun refresh() {
        if (disposed || queued) return
        queued = true
        grid.post(update)
    }

    private fun render() {
        val gm = grid.layoutManager as? GridLayoutManager
        // Any layout manager other than a GridLayoutManager yields NO_POSITION.
        val displayed = gm?.findFirstVisibleItemPosition() ?: RecyclerView.NO_POSITION
        // Both conditions must hold, so a partly collapsed app bar still counts as scrolled.
        val top = offset == 0 && !grid.canScrollVertically(-1)

        val display = grid.adapter
        // When the forwarding adapter has no source position for a displayed row, the last source
        // item is used instead.
        val pos = when {
            displayed == RecyclerView.NO_POSITION -> RecyclerView.NO_POSITION
            display === source -> displayed
            display is ForwardGridAdapter<*> && display.source === source ->
                display.sourcePositionForDisplay(displayed) ?: (source.itemCount - 1)
            else -> RecyclerView.NO_POSITION
        }
        val group = if (top || !enabled()) null else headingAt(pos)
        // For example, Heading("Rock", 1200) becomes "Rock 1,200", and Heading("Rock") becomes
        // just "Rock".
        val next = if (group == null) overview().toString() else buildString {
            append(group.name)
            group.count?.let { append(' ').append(number.format(it)) }
        }
        if (last != next) {
            last = next
            setTitle(next)
        }
    }

    fun dispose() {
        disposed = true
        // Drops any queued update before the listeners are removed.
        grid.removeCallbacks(update)
        source.unregisterAdapterDataObserver(changes)
        grid.removeOnScrollListener(scroll)
        grid.removeOnLayoutChangeListener(layout)
        appBar?.removeOnOffsetChangedListener(bar)
    }
}
