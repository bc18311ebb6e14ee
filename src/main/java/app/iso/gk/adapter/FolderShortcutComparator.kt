/*
 * Orders folder shortcuts by name, ignoring letter case, so "docs" sorts before "Music".
 */
package app.iso.gk.adapter

import app.iso.gk.viewholder.PathHeaderViewHolder

import java.util.Comparator

class FolderShortcutComparator : Comparator<PathHeaderViewHolder.FolderShortcut> {
    override fun compare(a: PathHeaderViewHolder.FolderShortcut, b: PathHeaderViewHolder.FolderShortcut): Int {
        return compareValues(a.name.lowercase(), b.name.lowercase())
    }
}
