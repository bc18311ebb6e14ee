/*
 * Supplies DiffUtil item callbacks for RecyclerView lists: Int items match on value alone, while
 * Album items count as the same item by id.
 */
package app.iso.gk.utils

import android.annotation.SuppressLint
import androidx.recyclerview.widget.DiffUtil
import app.iso.gk.model.Album

object DiffUtils {
    val INT_DIFF_CALLBACK = object : DiffUtil.ItemCallback<Int>() {
        override fun areItemsTheSame(oldItem: Int, newItem: Int) = oldItem == newItem
        override fun areContentsTheSame(oldItem: Int, newItem: Int) = oldItem == newItem
    }

    val FOR_YOU_DIFF_CALLBACK = object : DiffUtil.ItemCallback<Album>() {
        override fun areItemsTheSame(oldItem: Album, newItem: Album) = oldItem.id == newItem.id
        // Album's own equals decides whether a matched album is rebound as changed.
        @SuppressLint("DiffUtilEquals")
        override fun areContentsTheSame(oldItem: Album, newItem: Album) = oldItem == newItem
    }
}
