package app.iso.gk.ui.mainnavigation

import app.iso.gk.utils.FileBrowser
import app.iso.gk.utils.FilesHeaderEntries

/** Rows shown for the selected type; only folders when picking a destination. */
internal class FilesRenderVisible(val matched: List<FileBrowser.Entry>, val type: Int, val destination: Boolean) {
    suspend fun compute(): List<FileBrowser.Entry> {
        var list = FilesHeaderEntries.filter(matched, "", emptySet(), type)
        // Files are dropped after the type filter, so only folders that pass it remain.
        if (destination) list = list.filter { it.directory }
        return list
    }
}
