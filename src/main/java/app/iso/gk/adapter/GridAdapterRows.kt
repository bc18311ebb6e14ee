/*
 * Translates between positions and stable row keys for grid adapters that may be wrapped in
 * ForwardGridAdapter or combined in a ConcatAdapter. For a ConcatAdapter, every function walks the
 * children in order, using the sum of earlier children's itemCount as an offset and recursing into
 * each child. Identity keys from a ConcatAdapter carry the child index, so position expects keys
 * produced by identity on the same adapter structure. Unknown adapter types yield null, -1 or 0.
 */
package app.iso.gk.adapter

import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.RecyclerView
import app.iso.gk.utils.SelectionPositionSource

internal object GridAdapterRows {
    /**
     * Strips any number of nested ForwardGridAdapter layers.
     */
    fun unwrap(adapter: RecyclerView.Adapter<*>?): RecyclerView.Adapter<*>? =
        if (adapter is ForwardGridAdapter<*>) unwrap(adapter.source) else adapter

    fun identity(adapter: RecyclerView.Adapter<*>, position: Int): Any? {
        return when (adapter) {
            is AlbumAdapter -> adapter.displayIdentity(position)
            is LibraryAdapter -> adapter.displayIdentity(position)
            is FilesAdapter -> adapter.displayIdentity(position)
            is ConcatAdapter -> {
                var offset = 0
                for ((index, child) in adapter.adapters.withIndex()) {
                    // With children of 3 and 4 items, position 5 falls in child 1 at local 2 and
                    // yields SectionKey(1, key of that row).
                    if (position in offset until offset + child.itemCount) {
                        return identity(child, position - offset)?.let { SectionKey(index, it) }
                    }
                    offset += child.itemCount
                }
                // Reached when position is at or past the total item count.
                null
            }
            else -> null
        }
    }

    fun position(adapter: RecyclerView.Adapter<*>, key: Any): Int {
        return when (adapter) {
            is AlbumAdapter -> adapter.positionForDisplayIdentity(key as? String ?: return -1)
            is LibraryAdapter -> adapter.positionForDisplayIdentity(key)
            is FilesAdapter -> adapter.positionForDisplayIdentity(key)
            is ConcatAdapter -> {
                val section = key as? SectionKey ?: return -1
                // A section index beyond the current child list gives -1.
                if (section.section !in adapter.adapters.indices) return -1
                val local = position(adapter.adapters[section.section], section.key)
                if (local < 0) return -1
                // For example, section 1 at local 2 with a first child of 3 items gives 5.
                adapter.adapters.take(section.section).sumOf { it.itemCount } + local
            }
            else -> -1
        }
    }

    /**
     * Uses each adapter's album count or list size rather than itemCount.
     */
    fun contentCount(adapter: RecyclerView.Adapter<*>): Int {
        return when (adapter) {
            is AlbumAdapter -> adapter.albumCount
            is LibraryAdapter -> adapter.currentList.size
            is FilesAdapter -> adapter.currentList.size
            is ConcatAdapter -> adapter.adapters.sumOf(::contentCount)
            else -> 0
        }
    }

    fun absolutePosition(
        root: RecyclerView.Adapter<*>?,
        target: RecyclerView.Adapter<*>,
        local: Int
    ): Int? {
        if (local < 0) return null
        // The target is matched by reference, so the local position passes through unchanged.
        if (root === target) return local
        return when (root) {
            is ForwardGridAdapter<*> -> root.positionForAdapter(target, local)
            is ConcatAdapter -> {
                var offset = 0
                for (child in root.adapters) {
                    // The first child that contains the target decides the result.
                    absolutePosition(child, target, local)?.let { return offset + it }
                    offset += child.itemCount
                }
                null
            }
            else -> null
        }
    }

    /**
     * Calls visit with the key, a running ordinal and a flat position, and returns the count that
     * the callers add up. SelectionPositionSource is tested first, so it takes precedence for an
     * adapter that is also a LibraryAdapter or AlbumAdapter.
     */
    fun visitSelection(
        adapter: RecyclerView.Adapter<*>,
        keys: Set<String>,
        visit: (String, Int, Int) -> Unit
    ): Int = when (adapter) {
        is SelectionPositionSource -> adapter.visitSelectionPositions(keys, visit)
        is LibraryAdapter -> adapter.visitSelectionPositions(keys, visit)
        is AlbumAdapter -> adapter.visitSelectionPositions(keys, visit)
        is ConcatAdapter -> {
            var ordinal = 0
            var offset = 0
            for (child in adapter.adapters) {
                val childOffset = offset
                // The assignment happens after the call, so the lambda sees the ordinal reached by
                // earlier children. For example, after 2 visits in the first child, number n in
                // the second child is reported as 2 + n.
                ordinal += visitSelection(child, keys) { key, number, local ->
                    visit(key, ordinal + number, childOffset + local)
                }
                offset += child.itemCount
            }
            ordinal
        }
        else -> 0
    }

    // Key of a row inside a ConcatAdapter: index of the child adapter plus the child's own key.
    private data class SectionKey(val section: Int, val key: Any)
}
