/*
 * Delegates to PrioritySorting.opened, returning its string for the given folder.
 */
package app.iso.gk.ui.album

import app.iso.gk.utils.PrioritySorting

internal fun openFolderScope(folder: String): String = PrioritySorting.opened(folder)
