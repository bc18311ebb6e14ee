/*
 * Turns a touch on the RecyclerView into selection details keyed by String: it finds the child
 * view under the touch point and hands off to the photo, video or list view holder's own
 * getItemDetailsLookup.
 */
package app.iso.gk.utils

import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.widget.RecyclerView
import app.iso.gk.viewholder.MediaListViewHolder
import app.iso.gk.viewholder.PhotoViewHolder
import app.iso.gk.viewholder.VideoViewHolder

class MediaDetailsLookup(private val recyclerView: RecyclerView) : ItemDetailsLookup<String>() {

    override fun getItemDetails(e: MotionEvent): ItemDetails<String>? {
        val view: View? = recyclerView.findChildViewUnder(e.x, e.y)
        if (view != null) {
            val viewHolder = recyclerView.getChildViewHolder(view)
            if (viewHolder is PhotoViewHolder) {
                return viewHolder.getItemDetailsLookup()
            } else if (viewHolder is VideoViewHolder) {
                return viewHolder.getItemDetailsLookup()
            } else if (viewHolder is MediaListViewHolder) {
                return viewHolder.getItemDetailsLookup()
            }
        }
        // Null when the touch hits no child or a holder of another type, so that spot gives no
        // item for selection.
        return null
    }
}
