/*
 * Persists a grid or list layout and column count per folder and per orientation, as a
 * "LAYOUT:columns" string in the "Settings" preferences. Keys use the canonical volume path with
 * trailing slashes trimmed, so one folder written two ways shares a key.
 */
package app.iso.gk.utils

import android.content.Context

object FilesFolderLayouts {
    private fun key(path: String, landscape: Boolean): String {
        val orientation = if (landscape) "landscape" else "portrait"
        return "filesFolderLayout:$orientation:${StorageTreePath.canonicalVolumePath(path).trimEnd('/')}"
    }

    fun read(context: Context, path: String, landscape: Boolean, fallback: FolderGridLayout.Style): FolderGridLayout.Style {
        val raw = context.getSharedPreferences("Settings", Context.MODE_PRIVATE).getString(key(path, landscape), null) ?: return fallback
        val parts = raw.split(':')
        // An unknown layout name or non-numeric columns returns the fallback; any layout other
        // than GRID is read back as LIST.
        val layout = LibraryViewType.entries.firstOrNull { it.name == parts.getOrNull(0) } ?: return fallback
        val columns = parts.getOrNull(1)?.toIntOrNull() ?: return fallback
        return if (columns in 1..8) FolderGridLayout.Style(if (layout == LibraryViewType.GRID) layout else LibraryViewType.LIST, columns) else fallback
    }

    /**
     * Writes style.effectiveColumns; read returns the fallback for any saved count outside 1..8.
     */
    fun save(context: Context, path: String, landscape: Boolean, style: FolderGridLayout.Style) {
        context.getSharedPreferences("Settings", Context.MODE_PRIVATE).edit()
            .putString(key(path, landscape), "${style.layout.name}:${style.effectiveColumns}")
            .apply()
    }
}
