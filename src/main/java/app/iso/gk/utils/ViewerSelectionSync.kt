/*
 * Restores a fragment's gallery selection from the ids App keeps for the viewer when the
 * fragment's list shows again. Both restore overloads clear the selection when multi-select is
 * off. Otherwise they post a check to the host or recycler. They call restoreVisible only if the
 * fragment is still added and resumed, still shows that same view, and has a non-empty list.
 */
package app.iso.gk.utils

import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.RecyclerView
import app.iso.gk.adapter.LibraryAdapter
import app.iso.gk.main.App

object ViewerSelectionSync {

    fun restore(
        fragment: Fragment,
        host: View,
        adapter: LibraryAdapter,
        selection: GallerySelection,
        updateCount: (Int) -> Unit
    ) {
        if (!App.viewerMultiSelectActive) {
            selection.clear()
            adapter.refreshMultiSelectControls()
            return
        }
        // Posting defers the check until after the current frame work, by which time the fragment
        // may have lost its view or paused, hence the re-checks.
        host.post {
            if (
                fragment.isAdded &&
                fragment.view === host &&
                host.isShown &&
                fragment.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) &&
                adapter.currentList.isNotEmpty()
            ) {
                restoreVisible(adapter, selection, updateCount)
            }
        }
    }

    private fun restoreVisible(
        adapter: LibraryAdapter,
        selection: GallerySelection,
        updateCount: (Int) -> Unit
    ) {
        // Ids are compared as strings. Selected ids absent from the list are dropped from the
        // local selection: viewer ids {1,2,5} with list ids 1..3 restore {1,2}.
        val visibleIds = adapter.currentList.mapTo(mutableSetOf()) { it.id.toString() }
        selection.replace(
            App.viewerSelectedMediaIds.intersect(visibleIds)
        )
        // The count covers every id the viewer kept, including ones outside this list, so it can
        // exceed the restored selection.
        updateCount(App.viewerSelectedMediaIds.size)
        adapter.refreshMultiSelectControls()
    }

    fun restore(
        fragment: Fragment,
        recycler: RecyclerView,
        adapter: LibraryAdapter,
        selection: GallerySelection,
        updateCount: (Int) -> Unit
    ) {
        if (!App.viewerMultiSelectActive) {
            selection.clear()
            adapter.refreshMultiSelectControls()
            return
        }
        recycler.post {
            if (
                !fragment.isAdded ||
                !fragment.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) ||
                fragment.view?.findViewById<RecyclerView>(recycler.id) !== recycler ||
                !recycler.isShown ||
                adapter.currentList.isEmpty()
            ) return@post
            restoreVisible(adapter, selection, updateCount)
        }
    }
}
