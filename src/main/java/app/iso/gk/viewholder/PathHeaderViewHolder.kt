/*
 * Binds a collapsible folder group header. Name, path, item count, collapsed state and toggle
 * callback go to SharedPathGroupHeader, and subfolder shortcuts go to SharedSubfolderStrip. The
 * title, fullPath and itemCount getters read back from that header, and a tap anywhere on the row
 * calls onToggle.
 */
package app.iso.gk.viewholder

import androidx.recyclerview.widget.RecyclerView
import app.iso.gk.databinding.CardPathHeaderBinding
import kotlin.collections.emptyList

class PathHeaderViewHolder(val binding: CardPathHeaderBinding) : RecyclerView.ViewHolder(binding.root) {
    val title: String
        get() = header.title
    val fullPath: String
        get() = header.path.orEmpty()
    val itemCount: Int
        get() = header.count

    data class FolderShortcut(
        val name: String,
        val path: String,
        val identity: String
    )

    private val header = SharedPathGroupHeader(binding)
    private val subfolders = SharedSubfolderStrip(binding)

    fun bindSubfolders(folders: List<FolderShortcut>, open: (FolderShortcut) -> Unit) {
        subfolders.bind(folders, open)
    }

    fun bind(
        name: String,
        count: Int,
        collapsed: Boolean,
        depth: Int = 0,
        fullPath: String? = null,
        onToggle: () -> Unit
    ) {
        // Clears shortcuts left from a previous bind; callers supply new ones through
        // bindSubfolders after bind.
        bindSubfolders(emptyList()) {}
        subfolders.parentIdentity = fullPath
        header.title = name
        val density = binding.root.resources.displayMetrics.density
        // Start padding grows 16dp per depth level, capped at 6 levels. Depth 2 gives 12+32=44dp
        // and depth 9 gives 12+96=108dp. Top, end and bottom stay at 16, 12 and 8 dp.
        binding.root.setPaddingRelative(
            ((12 + depth.coerceAtMost(6) * 16) * density).toInt(),
            (16 * density).toInt(),
            (12 * density).toInt(),
            (8 * density).toInt()
        )
        header.path = fullPath
        header.count = count
        header.collapsed = collapsed
        header.onToggle = onToggle
        binding.root.setOnClickListener { onToggle() }
    }
}
