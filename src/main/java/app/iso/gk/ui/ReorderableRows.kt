/*
 * An abstract RecyclerView adapter that owns its row list, updates it through DiffUtil using a
 * caller-supplied string key, and lets rows be reordered by vertical drag. attachDrag must run
 * before beginDrag does anything. Drag moves edit currentList in place, and when the gesture ends
 * the new key order is passed to save if any move happened. While a drag is active, submitList
 * drops incoming lists so they cannot undo the order being built.
 */
package app.iso.gk.ui

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

abstract class ReorderableRows<T : Any, V : RecyclerView.ViewHolder>(
    private val key: (T) -> String,
) : RecyclerView.Adapter<V>() {
    val currentList = mutableListOf<T>()
    private var helper: ItemTouchHelper? = null
    /**
     * changed is set by each accepted move and reset when the drag ends; dragging tells submitList
     * to ignore updates.
     */
    private var changed = false
    private var dragging = false

    override fun getItemCount() = currentList.size

    protected fun getItem(index: Int) = currentList[index]

    fun submitList(items: List<T>) {
        // A list dropped here is not queued; the adapter keeps the dragged order until the next
        // submitList call.
        if (dragging) return
        // The rows are copied so the diff compares against the order shown before this update.
        val old = currentList.toList()
        DiffUtil.calculateDiff(
            object : DiffUtil.Callback() {
                override fun getOldListSize() = old.size

                override fun getNewListSize() = items.size

                override fun areItemsTheSame(
                    oldItemPosition: Int,
                    newItemPosition: Int,
                ) = key(old[oldItemPosition]) == key(items[newItemPosition])

                override fun areContentsTheSame(
                    oldItemPosition: Int,
                    newItemPosition: Int,
                ) = old[oldItemPosition] == items[newItemPosition]
            },
        ).also {
            // The new list is stored before dispatch so the adapter already reads the new items
            // when notified.
            currentList.clear()
            currentList += items
            it.dispatchUpdatesTo(this)
        }
    }

    fun beginDrag(holder: V) {
        // Does nothing until attachDrag has created the helper.
        helper?.startDrag(holder)
    }

    fun attachDrag(
        list: RecyclerView,
        enabled: () -> Boolean = { true },
        save: (List<String>) -> Unit,
    ) {
        helper =
            ItemTouchHelper(
                object : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0) {
                    override fun getMovementFlags(
                        recyclerView: RecyclerView,
                        viewHolder: RecyclerView.ViewHolder,
                    ) = if (enabled()) super.getMovementFlags(recyclerView, viewHolder) else 0

                    override fun onMove(
                        recyclerView: RecyclerView,
                        source: RecyclerView.ViewHolder,
                        target: RecyclerView.ViewHolder,
                    ): Boolean {
                        val from = source.bindingAdapterPosition
                        val to = target.bindingAdapterPosition
                        // Positions can be -1 while a layout is pending, so such moves are
                        // refused.
                        if (from !in currentList.indices || to !in currentList.indices) return false
                        // Moving from 0 to 2 in [A, B, C] removes A to give [B, C], then inserts
                        // it at 2 to give [B, C, A].
                        currentList.add(to, currentList.removeAt(from))
                        notifyItemMoved(from, to)
                        changed = true
                        return true
                    }

                    override fun onSwiped(
                        viewHolder: RecyclerView.ViewHolder,
                        direction: Int,
                    ) = Unit

                    override fun onSelectedChanged(
                        viewHolder: RecyclerView.ViewHolder?,
                        actionState: Int,
                    ) {
                        // dragging is only set here and only cleared in clearView, so it spans the
                        // whole gesture.
                        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) dragging = true
                        super.onSelectedChanged(viewHolder, actionState)
                    }

                    override fun clearView(
                        recyclerView: RecyclerView,
                        viewHolder: RecyclerView.ViewHolder,
                    ) {
                        super.clearView(recyclerView, viewHolder)
                        dragging = false
                        // save receives every key in the new order once per gesture; dragging a
                        // row away and back still counts as changed.
                        if (changed) {
                            changed = false
                            save(currentList.map(key))
                        }
                    }
                },
            ).also { it.attachToRecyclerView(list) }
    }
}
