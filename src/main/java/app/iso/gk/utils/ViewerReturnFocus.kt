package app.iso.gk.utils

import androidx.fragment.app.Fragment
import app.iso.gk.adapter.LibraryAdapter
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.mainnavigation.SharedAndroidBrowseCollection

/**
 * Brings a browse grid back to the media an editor was opened for, once the screen resumes and
 * the item is in the rows again.
 */
class ViewerReturnFocus(private val fragment: Fragment) {
    private var adapter: LibraryAdapter? = null
    private var list: SharedAndroidBrowseCollection? = null
    private var pending: Long? = null

    fun attach(adapter: LibraryAdapter, list: SharedAndroidBrowseCollection) {
        this.adapter = adapter
        this.list = list
    }

    fun detach() {
        adapter = null
        list = null
    }

    /** Opens the editor for the items and remembers the first one to focus on return. */
    fun edit(items: List<MediaItemObj>) {
        if (items.isEmpty()) return
        pending = items.first().id
        SelectionActions.createVideo(fragment, items)
    }

    fun onResume() = reveal()

    fun rowsChanged() = reveal()

    // Keeps the request until the item is listed, so rows arriving later still get focused.
    private fun reveal() {
        val id = pending ?: return
        val adapter = adapter ?: return
        val list = list ?: return
        if (!fragment.isResumed) return
        val index = adapter.currentList.indexOfFirst { it.id == id }
        if (index < 0) return
        pending = null
        list.focus(adapter.getAdapterPositionForMediaIndex(index))
    }
}
