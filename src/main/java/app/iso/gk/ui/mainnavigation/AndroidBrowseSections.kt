/*
 * Joins a prefix section and a media section into one list, with prefix rows first. Each global
 * position is turned into a position local to one section and passed on to it. View types are
 * tagged by sign so that holder creation can find its section. A weak map then links each holder
 * to the section that created it, so later bind, recycle and selection calls go to that section.
 */
package app.iso.gk.ui.mainnavigation

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.iso.gk.utils.GridAdPositions
import java.util.WeakHashMap

internal class AndroidBrowseSections(
    private val prefix: AndroidBrowseRows,
    private val media: AndroidBrowseRows
) : AndroidBrowseRows {
    /**
     * Entries clear once a holder is garbage collected; holders not created here have no entry and
     * are ignored.
     */
    private val holders = WeakHashMap<RecyclerView.ViewHolder, AndroidBrowseRows>()

    override val collectionRevision: Int
        get() = prefix.collectionRevision + media.collectionRevision

    override val collectionCount: Int
        get() = prefix.collectionCount + media.collectionCount

    override val collectionContentCount: Int
        get() = prefix.collectionContentCount + media.collectionContentCount

    override fun displayRows(): List<GridAdPositions.Row> =
        prefix.displayRows() + media.displayRows()

    /**
     * The prefixes keep prefix and media identities apart even when both sections return equal
     * values.
     */
    override fun displayIdentity(position: Int): Any =
        if (position < prefix.collectionCount) {
            "album:${prefix.displayIdentity(position)}"
        } else {
            "media:${media.displayIdentity(position - prefix.collectionCount)}"
        }

    override fun collectionHeight(position: Int): Int =
        if (position < prefix.collectionCount) {
            prefix.collectionHeight(position)
        } else {
            media.collectionHeight(position - prefix.collectionCount)
        }

    // Prefix view types get their sign bit flipped so they never collide with media view types.
    override fun getItemViewType(position: Int): Int =
        if (position < prefix.collectionCount) {
            prefix.getItemViewType(position) xor Int.MIN_VALUE
        } else {
            media.getItemViewType(position)
        }

    override fun createViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Media view types must be non-negative, or they would be sent to the prefix section; for
        // example, prefix type 3 becomes -2147483645 and is flipped back to 3.
        val section = if (viewType < 0) prefix else media
        val type = if (section === prefix) viewType xor Int.MIN_VALUE else viewType
        return section.createViewHolder(parent, type).also { holders[it] = section }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // A holder this class never created is skipped without binding.
        val section = holders[holder] ?: return
        // With 2 prefix rows, global position 5 becomes media position 3.
        val local = if (section === prefix) position else position - prefix.collectionCount
        // Skips positions that fall outside the holder's own section, for example after the counts
        // change.
        if (local in 0 until section.collectionCount) {
            section.onBindViewHolder(holder, local)
        }
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        holders[holder]?.onViewRecycled(holder)
    }

    override fun updateCollectionSelection(holder: RecyclerView.ViewHolder, position: Int) {
        val section = holders[holder] ?: return
        val local = if (section === prefix) position else position - prefix.collectionCount
        if (local in 0 until section.collectionCount) {
            section.updateCollectionSelection(holder, local)
        }
    }
}
