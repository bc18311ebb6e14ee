package app.iso.gk.ui.mainnavigation

import app.iso.gk.utils.FileBrowser
import app.iso.gk.utils.FilesHeaderEntries

/** Rows that match the search text and the selected letters. */
internal class FilesRenderMatched(val rows: List<FileBrowser.Entry>, val text: String, val letters: Set<String>) {
    /**
     * The type is always 0 here. FilesRenderVisible applies the selected type later.
     */
    suspend fun compute(): List<FileBrowser.Entry> =
        FilesHeaderEntries.filter(rows, text, letters, 0)
}
