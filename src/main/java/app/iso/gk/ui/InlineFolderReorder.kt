/*
 * Turns a scroll view's column of folder cards into a drag-to-reorder list. Construction posts
 * mount, which moves the column's children into a RecyclerView that takes the scroll view's place
 * in its parent. Views registered with add become cards with drag handles. A long press reveals
 * the handles, and a drag moves a card only within its group. When a drag that changed the order
 * ends, save receives the new id order. dispose puts the scroll view back and stores the list's
 * scroll position in State under stateKey.
 */
package app.iso.gk.ui

import android.os.Parcelable
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.view.children
import androidx.core.view.isVisible
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.iso.gk.utils.verticalWheelDelta

class InlineFolderReorder(
    private val scroll: NestedScrollView,
    private val column: LinearLayout,
    private val save: (List<String>) -> Unit,
    private val cancel: () -> Unit,
    private val revealed: MutableSet<String> = mutableSetOf(),
    private val state: State = State(),
    private val stateKey: String = "list",
    private val groupOf: (String) -> String = { "" },
) {
    // Passing the same State to a later instance lets that instance restore the scroll position
    // saved by dispose.
    class State {
        internal val positions = mutableMapOf<String, Parcelable>()
    }

    private var disposed = false
    var isDragging = false
        private set

    private data class Card(val id: String, val handle: View, val trigger: View)

    // Keys are content views. entries also holds unregistered children, which are shown but can
    // never be dragged or used as drop targets.
    private val cards = LinkedHashMap<View, Card>()
    private val entries = mutableListOf<View>()
    // "*" in revealed marks that the drag handles have been shown
    private var editing = "*" in revealed
    private var changed = false
    private var list: RecyclerView? = null

    // Kept as a field so dispose can cancel the posted mount if it has not run yet.
    private val mountTask = Runnable { mount() }

    private val adapter: RecyclerView.Adapter<Holder> = object : RecyclerView.Adapter<Holder>() {
        override fun getItemCount() = entries.size
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder = Holder(
            LinearLayout(parent.context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                layoutParams = RecyclerView.LayoutParams(-1, -2)
            }
        )

        override fun onBindViewHolder(holder: Holder, position: Int) {
            // Rows are recycled. The old content is cleared first, and the new content is detached
            // from its previous parent, because a View can have only one parent.
            holder.row.removeAllViews()
            val content = entries[position]
            val card = cards[content]
            (content.parent as? ViewGroup)?.removeView(content)
            // Only the vertical margins carry over. Width 0 with weight 1 makes the content fill
            // the row beside the 48dp handle.
            val margins = content.layoutParams as? ViewGroup.MarginLayoutParams
            holder.row.addView(
                content,
                LinearLayout.LayoutParams(0, -2, 1f).also {
                    if (margins != null) {
                        it.topMargin = margins.topMargin
                        it.bottomMargin = margins.bottomMargin
                    }
                }
            )
            if (card != null) {
                (card.handle.parent as? ViewGroup)?.removeView(card.handle)
                holder.row.addView(card.handle, LinearLayout.LayoutParams(dp(48), dp(48)))
                card.handle.isVisible = editing
                // A long press on either view turns on editing for every card and records "*" so a
                // new instance starts with handles shown.
                val trigger = View.OnLongClickListener {
                    editing = true; revealed.add("*")
                    cards.values.forEach { it.handle.isVisible = true }
                    true
                }
                content.setOnLongClickListener(trigger)
                card.trigger.setOnLongClickListener(trigger)
                // A drag starts only on touch-down on the handle. The NO_POSITION check skips
                // holders that are no longer bound to a position.
                card.handle.setOnTouchListener { _, event ->
                    if (event.actionMasked == MotionEvent.ACTION_DOWN && holder.bindingAdapterPosition != RecyclerView.NO_POSITION) {
                        helper.startDrag(holder)
                        true
                    } else false
                }
            }
        }
    }

    private val helper = ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(
        ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0
    ) {
        // Long press is used to reveal the handles, so it must not also start a drag.
        override fun isLongPressDragEnabled() = false

        // Before editing starts, and for any row that is not a card, this returns 0, so the row
        // cannot be dragged.
        override fun getMovementFlags(rv: RecyclerView, h: RecyclerView.ViewHolder): Int =
            if (editing && entries.getOrNull(h.bindingAdapterPosition)?.let { cards.containsKey(it) } == true) {
                makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0)
            } else 0

        override fun onMove(
            rv: RecyclerView,
            from: RecyclerView.ViewHolder,
            to: RecyclerView.ViewHolder
        ): Boolean {
            // For example, with a=2 and b=4, removeAt(2) shifts entries 3 and 4 up one place, and
            // the card lands at index 4; notifyItemMoved keeps the adapter in step with that.
            val a = from.bindingAdapterPosition; val b = to.bindingAdapterPosition
            val fromCard = entries.getOrNull(a) ?: return false
            val toCard = entries.getOrNull(b) ?: return false
            if (!cards.containsKey(fromCard) || !cards.containsKey(toCard)) return false
            val fromGroup = groupOf(cards[entries[a]]!!.id)
            val toGroup = groupOf(cards[entries[b]]!!.id)
            // groupOf defaults to "", which puts every card in one group. Otherwise the dragged
            // card stops at a group boundary.
            if (fromGroup != toGroup) return false
            entries.add(b, entries.removeAt(a))
            adapter.notifyItemMoved(a, b)
            changed = true
            return true
        }

        override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
            if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) isDragging = true
            super.onSelectedChanged(viewHolder, actionState)
        }

        override fun onSwiped(h: RecyclerView.ViewHolder, direction: Int) = Unit

        // Runs when the drag ends. The order is captured now and save is posted so it runs after
        // the helper finishes. disposed is checked again because dispose could run before the
        // post.
        override fun clearView(rv: RecyclerView, h: RecyclerView.ViewHolder) {
            super.clearView(rv, h); isDragging = false
            if (changed && !disposed) {
                changed = false
                // mapNotNull drops views that are not cards, so save receives only registered ids.
                val order = entries.mapNotNull { cards[it]?.id }
                rv.post { if (!disposed) save(order) }
            }
        }
    })

    init {
        column.post(mountTask)
    }

    private class Holder(val row: LinearLayout) : RecyclerView.ViewHolder(row)

    fun add(card: View, id: String, handle: View, trigger: View = card) {
        cards[card] = Card(id, handle, trigger)
    }

    // For example, at density 2.75, dp(48) gives 132 pixels.
    private fun dp(n: Int) = (n * column.resources.displayMetrics.density).toInt()

    private fun mount() {
        if (disposed) return
        // If the scroll view has no parent, mount does nothing and entries stays empty.
        val parent = scroll.parent as? ViewGroup ?: return
        val index = parent.indexOfChild(scroll)
        entries.addAll(column.children.toList())
        column.removeAllViews()
        val rv = object : RecyclerView(column.context) {
            override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
                // A wheel delta is consumed only when the list can still scroll in that direction;
                // otherwise the default handling runs.
                val delta = verticalWheelDelta(event)
                if (delta != 0 && canScrollVertically(if (delta > 0) 1 else -1)) {
                    scrollBy(0, delta); return true
                }
                return super.dispatchGenericMotionEvent(event)
            }
        }.apply {
            layoutManager = LinearLayoutManager(context)
            this.adapter = this@InlineFolderReorder.adapter
            itemAnimator = DefaultItemAnimator()
            clipToPadding = false
            // Copying the column's padding with clipToPadding off keeps the same insets while rows
            // can still scroll through the padding.
            setPadding(
                column.paddingLeft, column.paddingTop,
                column.paddingRight, column.paddingBottom
            )
        }
        list = rv
        helper.attachToRecyclerView(rv)
        val lp = scroll.layoutParams
        parent.removeView(scroll)
        parent.addView(rv, index, lp)
        // On the first mount for a key there is no saved entry.
        rv.layoutManager?.onRestoreInstanceState(state.positions[stateKey])
    }

    // The position is saved before the adapter is cleared. The scroll view goes back at the list's
    // index only if it is not already attached. Each entry view is then detached from its row.
    fun dispose() {
        disposed = true
        column.removeCallbacks(mountTask)
        list?.let { rv ->
            rv.layoutManager?.onSaveInstanceState()?.let { state.positions[stateKey] = it }
        }
        helper.attachToRecyclerView(null)
        list?.let { rv ->
            rv.adapter = null
            val parent = rv.parent as? ViewGroup
            if (parent != null) {
                val params = rv.layoutParams
                val index = parent.indexOfChild(rv)
                parent.removeView(rv)
                if (scroll.parent == null) parent.addView(scroll, index, params)
            }
        }
        entries.forEach { (it.parent as? ViewGroup)?.removeView(it) }
        list = null
        entries.clear()
        cards.clear()
        isDragging = false
    }
}
