package app.iso.gk.ui.offcanvas

import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.iso.gk.R
import app.iso.gk.adapter.AlbumAdapter
import app.iso.gk.adapter.LibraryAdapter
import app.iso.gk.model.MediaItemObj
import app.iso.gk.notes.NoteAttachment
import app.iso.gk.notes.NotesSelection
import app.iso.gk.ui.custom.RecyclerViewScale
import app.iso.gk.utils.GallerySelection
import app.iso.gk.utils.SelectionGroupProjection
import app.iso.gk.utils.SelectionGroupSummary
import app.iso.gk.utils.SelectionPositionSource
import app.iso.gk.utils.showMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Shows the selection tray ([SelectionOffCanvas]) over a screen's grid while items are
 * selected, keeps its groups in step with the grid's adapter and reserves the grid's bottom
 * padding for the tray's height.
 *
 * @param selectedMediaItems the selected media, turned into note attachments for the
 *   "create note" action.
 * @param noteItems the note attachments, when the screen builds them directly. Wins over
 *   [selectedMediaItems].
 * @param onCleared invoked when the user cancels the current tray.
 * @param selectionPositions supplies the position walk instead of the grid's adapter.
 * @param scrollToSelection scrolls to a group's first adapter position; null falls back to
 *   scrolling the grid's own layout manager.
 * @param selectionInsetChanged gets the tray's height when it changes and 0 when it closes.
 */
class SelectionDrawerController(
    private val fragment: Fragment,
    private val actionsProvider: () -> List<SelectionOffCanvas.Action>,
    private val countTextProvider: (Int) -> CharSequence,
    private val onActionClicked: (Int) -> Unit,
    private val onCleared: () -> Unit,
    private val insetTargetProvider: () -> View?,
    private val gridProvider: () -> RecyclerViewScale?,
    private val selection: GallerySelection,
    private val selectedMediaItems: (suspend () -> List<MediaItemObj>)? = null,
    private val noteItems: (suspend () -> List<NoteAttachment>)? = null,
    private val selectionPositions: (() -> SelectionPositionSource?)? = null,
    private val scrollToSelection: ((Int) -> Unit)? = null,
    private val selectionInsetChanged: ((Int) -> Unit)? = null,
) {
    private var drawer: SelectionOffCanvas? = null
    private var baseBottomPadding: Int? = null
    private var sharingJob: Job? = null

    private val handler = Handler(Looper.getMainLooper())
    private var refreshPosted = false
    private var observed: RecyclerView.Adapter<*>? = null
    // Schedules a refresh of the tray's groups on every change of the observed adapter.
    private val observer = object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() = scheduleGroups()
        override fun onItemRangeChanged(positionStart: Int, itemCount: Int) = scheduleGroups()
        override fun onItemRangeChanged(positionStart: Int, itemCount: Int, payload: Any?) = scheduleGroups()
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = scheduleGroups()
        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = scheduleGroups()
        override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) = scheduleGroups()
    }
    private val refreshGroups = Runnable {
        refreshPosted = false
        drawer?.groups = groups()
    }

    // Built per call from the caller's actions, plus "create note" when a note source is set.
    private fun actions(): List<SelectionOffCanvas.Action> {
        val base = actionsProvider()
        val export = base + if (noteItems != null || selectedMediaItems != null) listOf(
            SelectionOffCanvas.Action(R.id.actionCreateNote, R.drawable.ic_file_text, R.string.create_note),
        ) else emptyList()
        return export
    }

    internal fun dispatch(id: Int) {
        if (id == R.id.actionCreateNote) {
            // Refuse large selections outright rather than truncating them.
            if (selection.keys.size > 5000) {
                fragment.context?.let {
                    it.showMessage("Choose up to 5,000 items, or attach an album instead")
                }
                return
            }
            // Ignore repeated taps while a note is still being created.
            if (sharingJob?.isActive == true) return
            // The job is tied to the view's lifecycle and stops when the view is destroyed.
            sharingJob = fragment.viewLifecycleOwner.lifecycleScope.launch {
                try {
                    // The selection is cleared only once the note was created.
                    val delivered = NotesSelection.create(
                        fragment,
                        noteItems?.invoke() ?: selectedMediaItems?.invoke()
                            ?.mapNotNull(NoteAttachment.Companion::media).orEmpty(),
                    )
                    if (delivered) selection.clear()
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (error: Exception) {
                    fragment.context?.let { it.showMessage(error.message ?: "Could not create note") }
                }
            }
            return
        }
        onActionClicked(id)
    }

    private fun scheduleGroups() {
        // Many adapter notifications in one frame post a single refresh. The flag is cleared when
        // the refresh runs, and nothing is posted while no tray is shown.
        if (drawer == null || refreshPosted) return
        refreshPosted = true
        handler.post(refreshGroups)
    }

    private fun observeAdapter() {
        val next = gridProvider()?.adapter
        // The same adapter is left registered once. Any previous adapter is unregistered before
        // the new one is registered.
        if (next === observed) return
        observed?.unregisterAdapterDataObserver(observer)
        observed = next
        next?.registerAdapterDataObserver(observer)
    }

    private fun stopObserving() {
        observed?.unregisterAdapterDataObserver(observer)
        observed = null
        // Drops a refresh that is still pending and resets the flag, so a tray opened later can
        // schedule again.
        handler.removeCallbacks(refreshGroups)
        refreshPosted = false
    }

    /** Schedules a refresh of the tray's groups. */
    internal fun refreshPositions() = scheduleGroups()

    fun update(count: Int, keepOpen: Boolean = false) {
        // keepOpen keeps the tray up even with no selected items.
        if (count <= 0 && !keepOpen) {
            dismiss()
            return
        }
        // Follows the grid's current adapter.
        observeAdapter()
        val open = drawer
        if (open != null) {
            // A tray kept open cannot be cancelled by the user.
            open.isCancelable = !keepOpen
            open.groups = groups()
            open.rangeMode = selection.rangeMode
            open.count = countTextProvider(count)
            open.updateActions(actions())
            return
        }
        // Showing a dialog after state is saved would throw, so the tray is not opened until a
        // later update.
        if (!fragment.isAdded || fragment.parentFragmentManager.isStateSaved) return

        val parent = fragment.parentFragmentManager
        val tray = SelectionOffCanvas().apply {
            isCancelable = !keepOpen
            actions = actions()
            groups = groups()
            // Positions are looked up again at click time, because the group passed in may hold
            // stale ones. A group that no longer exists scrolls nowhere.
            onGroupClicked = { group ->
                groups().firstOrNull { it.id == group.id }?.firstAdapterPosition?.let { position ->
                    scrollToSelection?.invoke(position)
                        ?: (gridProvider()?.layoutManager as? LinearLayoutManager)
                            ?.scrollToPositionWithOffset(position, 0)
                }
            }
            onGroupRemoved = { group -> selection.removeGroup(group.id) }
            rangeMode = selection.rangeMode
            onRangeModeChanged = { selection.setRangeMode(it) }
            onActionClick = { dispatch(it) }
            this.count = countTextProvider(count)
        }
        tray.onUserCancel = {
            if (drawer === tray) onCleared()
        }
        tray.onClosed = {
            if (drawer === tray) {
                drawer = null
                stopObserving()
                closeInsets()
            }
        }
        // Set before showing so the callbacks' identity checks match this tray and ignore any
        // older one.
        drawer = tray
        tray.show(parent, PANE_TAG)
        tray.onHeightChanged = onHeightChanged@{ height ->
            // Heights from a tray that is no longer the current one are ignored.
            if (drawer === tray) selectionInsetChanged?.invoke(height)
            if (drawer !== tray) return@onHeightChanged
            val grid = gridProvider() ?: return@onHeightChanged
            val base = baseBottomPadding ?: grid.paddingBottom.also { baseBottomPadding = it }
            if (grid.paddingBottom != base + height) {
                grid.setPaddingRelative(grid.paddingStart, grid.paddingTop, grid.paddingEnd, base + height)
            }
        }
    }

    private fun groups(): List<SelectionGroupSummary> {
        val projection = SelectionGroupProjection(selection)
        val keys = selection.keys.toSet() + selection.focusKeys
        var offset = 0
        fun visit(adapter: RecyclerView.Adapter<*>, adapterOffset: Int) {
            when (adapter) {
                is SelectionPositionSource -> offset += adapter.visitSelectionPositions(keys) { key, ordinal, pos ->
                    projection.item(key, offset + ordinal, adapterOffset + pos)
                }
                is LibraryAdapter -> offset += adapter.visitSelectionPositions(keys) { key, ordinal, pos ->
                    projection.item(key, offset + ordinal, adapterOffset + pos)
                }
                is AlbumAdapter -> offset += adapter.visitSelectionPositions(keys) { key, ordinal, pos ->
                    projection.item(key, offset + ordinal, adapterOffset + pos)
                }
                is ConcatAdapter -> {
                    // Positions inside a ConcatAdapter child are shifted by the item counts of the
                    // children before it. If the first child has 30 items, position 2 in the
                    // second child becomes 32.
                    var child = adapterOffset
                    adapter.adapters.forEach { inner ->
                        visit(inner, child)
                        child += inner.itemCount
                    }
                }
            }
        }
        // A supplied position source takes precedence and its ordinals and positions are used
        // unshifted. If it yields null, the walk falls back to the grid's adapter.
        selectionPositions?.invoke()?.also {
            it.visitSelectionPositions(keys) { key, ordinal, pos -> projection.item(key, ordinal, pos) }
        } ?: gridProvider()?.adapter?.let { visit(it, 0) }
        return projection.summaries()
    }

    fun dismiss() {
        stopObserving()
        val open = drawer
        drawer = null
        // The close callback is detached first, so this dismissal runs the cleanup only once,
        // here. Dismissing with state loss also works after state was saved.
        val canvas = open
        canvas?.onClosed = null
        canvas?.dismissAllowingStateLoss()
        closeInsets()
    }

    private fun closeInsets() {
        // Always reports 0, even when no tray height was applied.
        selectionInsetChanged?.invoke(0)
        baseBottomPadding?.let { base ->
            gridProvider()?.let { grid ->
                grid.setPaddingRelative(
                    grid.paddingStart,
                    grid.paddingTop,
                    grid.paddingEnd,
                    base,
                )
            }
        }
        baseBottomPadding = null
    }

    private companion object {
        const val PANE_TAG = "selectionOffCanvas"
    }
}
