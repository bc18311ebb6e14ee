/*
 * Defines one section of browse rows for a RecyclerView. It gives counts, per-position height,
 * view type and identity, and the create, bind, recycle and selection hooks for its holders.
 * AndroidBrowseSections joins two of these into one list.
 */
package app.iso.gk.ui.mainnavigation

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.iso.gk.utils.GridAdPositions

interface AndroidBrowseRows {
    val collectionCount: Int
    val collectionContentCount: Int
    fun collectionHeight(position: Int): Int
    fun createViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder
    fun displayIdentity(position: Int): Any
    fun displayRows(): List<GridAdPositions.Row>
    fun getItemViewType(position: Int): Int
    val collectionRevision: Int
    fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int)
    fun onViewRecycled(holder: RecyclerView.ViewHolder)
    fun updateCollectionSelection(holder: RecyclerView.ViewHolder, position: Int)
}
