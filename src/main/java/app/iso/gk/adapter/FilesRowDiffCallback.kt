/*
 * Tells DiffUtil that two file-list rows are the same row when their keys match, and when a rebind
 * can be skipped.
 */
package app.iso.gk.adapter

import androidx.recyclerview.widget.DiffUtil

private class FilesRowDiffCallback : DiffUtil.ItemCallback<FilesAdapter.Row>() {
    override fun areItemsTheSame(oldItem: FilesAdapter.Row, newItem: FilesAdapter.Row) =
        oldItem.key == newItem.key

    override fun areContentsTheSame(oldItem: FilesAdapter.Row, newItem: FilesAdapter.Row) =
        oldItem.placement.span == newItem.placement.span &&
            oldItem.style == newItem.style &&
            oldItem.height == newItem.height &&
            oldItem.snapshot.location == newItem.snapshot.location &&
            oldItem.entry?.let {
                // Entry rows also compare whether their own path is expanded; rows with no entry
                // compare the snapshot's columns and height instead.
                it == newItem.entry && oldItem.snapshot.expanded.contains(it.path) == newItem.snapshot.expanded.contains(it.path)
            } ?: (
                oldItem.snapshot.columns == newItem.snapshot.columns &&
                    oldItem.snapshot.height == newItem.snapshot.height
                )
}
