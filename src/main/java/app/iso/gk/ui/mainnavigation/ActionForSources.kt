/*
 * Resolves the selected path strings to File objects by reading the current FileBrowser roots as
 * path strings and passing both lists to FileBrowser.selected.
 */
package app.iso.gk.ui.mainnavigation

import android.content.Context
import app.iso.gk.utils.FileBrowser
import java.io.File

class ActionForSources(
    private val selected: List<String>,
    private val context: Context,
) {
    operator fun invoke(): List<File> {
        // Выбранные пути сопоставляются с текущими корнями проводника.
        val roots = FileBrowser.roots(context).map { root -> root.path }
        return FileBrowser.selected(selected, roots)
    }
}
