/*
 * Maps a touch to selection details by finding the child view under the touch point and delegating
 * to its album view holder, whether grid or list. Empty space or any other holder type yields
 * null.
 */
package app.iso.gk.utils

import android.view.MotionEvent
import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.widget.RecyclerView
import app.iso.gk.viewholder.AlbumListViewHolder
import app.iso.gk.viewholder.AlbumViewHolder

class AlbumDetailsLookup(private val recyclerView: RecyclerView) : ItemDetailsLookup<String>() {
    override fun getItemDetails(e: MotionEvent): ItemDetails<String>? =
        when (val holder = recyclerView.findChildViewUnder(e.x, e.y)?.let(recyclerView::getChildViewHolder)) {
            is AlbumViewHolder -> holder.getItemDetailsLookup()
            is AlbumListViewHolder -> holder.getItemDetailsLookup()
            else -> null
        }
}
