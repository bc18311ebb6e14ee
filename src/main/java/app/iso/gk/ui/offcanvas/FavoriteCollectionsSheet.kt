/*
 * Shows a bottom sheet listing favorite collections with how many favorites each holds, drawn by
 * shared Compose content. The activity-scoped FavoritesViewModel's collections and favorites
 * LiveData both call render, which rebuilds the entries state that the Compose content reads,
 * except while a reorder drag is active. When opened through choose with favorite ids, tapping,
 * creating or renaming a collection calls assign, which moves those ids into it, posts a fragment
 * result and dismisses. Without ids, tapping a collection opens an action sheet to collapse,
 * rename or delete it.
 */
package app.iso.gk.ui.offcanvas

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Density
import androidx.compose.ui.viewinterop.AndroidView
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import app.iso.gk.R
import app.iso.gk.model.FavoriteCollection
import app.iso.gk.ui.showSharedActionSheet
import app.iso.gk.ui.showSharedConfirmation
import app.iso.gk.ui.showSharedValidatedNameDialog
import app.iso.gk.utils.DuplicateScanCompletion
import app.iso.gk.viewmodel.FavoritesViewModel
import app.obvoto.shared.screens.FavoriteCollectionEntry
import app.obvoto.shared.screens.FavoriteCollectionsContent
import com.google.android.material.bottomsheet.BottomSheetBehavior
import dagger.hilt.android.AndroidEntryPoint
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

@AndroidEntryPoint(BottomSheetDialogFragment::class)
class FavoriteCollectionsSheet : Hilt_FavoriteCollectionsSheet() {
    private val model: FavoritesViewModel by activityViewModels()
    /**
     * Compose snapshot state, so each write in render recomposes the list.
     */
    private val entries = mutableStateOf<List<FavoriteCollectionEntry>>(emptyList())
    /**
     * Kept beside entries so a tapped id can be mapped back to its FavoriteCollection for manage.
     */
    private var items = emptyList<FavoriteCollection>()
    /**
     * Read from arguments on every access; it is empty when no "selected" array was passed, which
     * puts onOpen into manage mode.
     */
    private val selected get() = arguments?.getLongArray("selected")?.toList() ?: emptyList()

    /**
     * Builds a platform Button that the Compose action slot wraps in an AndroidView.
     */
    private fun button(title: String, click: () -> Unit) = Button(requireContext()).apply {
        text = title
        isAllCaps = false
        setOnClickListener { click() }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?): View {
        // Platform text views whose appearance the Compose content mirrors
        val dialogTitle = TextView(requireContext()).apply { textSize = 22f }
        val dialogText = TextView(requireContext())
        return ComposeView(requireContext()).apply {
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                val density = LocalDensity.current
                // onOpen with selected [3, 7] and a tap on collection "a" calls assign("a"); with
                // nothing selected it calls manage, and an id missing from items does nothing.
                FavoriteCollectionsContent(
                    entries = entries.value,
                    selectedCount = selected.size,
                    onCreate = { nameDialog(null) },
                    onOpen = { id ->
                        if (selected.isEmpty()) items.firstOrNull { it.id == id }?.let(::manage) else assign(id)
                    },
                    onExpandAll = { expanded -> collapseAll(!expanded) },
                    onClose = { dismiss() },
                    onReorder = { model.reorderCollections(it) },
                    modifier = Modifier.fillMaxSize(),
                    titleStyle = textStyle(density, dialogTitle),
                    bodyStyle = textStyle(density, dialogText),
                    onDragStateChanged = { active ->
                        dragging = active
                        dialog?.findViewById<View>(R.id.design_bottom_sheet)?.let {
                            // Turning off sheet dragging during a reorder lets vertical drags move
                            // rows instead of the sheet; the dragging flag also pauses render.
                            BottomSheetBehavior.from(it).isDraggable = !active
                        }
                    },
                    action = { label, onClick, modifier ->
                    AndroidView(factory = { button(label, onClick) }, modifier = modifier, update = {
                        it.text = label
                        it.setOnClickListener { onClick() }
                    })
                })
            }
        }
    }

    /**
     * TextView.textSize is in pixels, so it is turned back into sp: with density 2 and font scale
     * 1, 44px gives 22.sp.
     */
    private fun textStyle(density: Density, view: TextView) = TextStyle(
        color = Color(view.currentTextColor),
        fontSize = with(density) { view.textSize.toSp() },
        fontFamily = FontFamily(view.typeface),
    )

    override fun onStart() {
        super.onStart()
        // The dialog's sheet view is looked up here, once the dialog is started; its height is set
        // to 80% of the screen, so 2000px gives 1600px, and it opens fully expanded.
        dialog?.findViewById<View>(R.id.design_bottom_sheet)?.apply {
            layoutParams.height = (resources.displayMetrics.heightPixels * .8f).toInt()
            BottomSheetBehavior.from(this).state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    override fun onViewCreated(view: View, state: Bundle?) {
        super.onViewCreated(view, state)
        // Counts depend on both sources, so a change to either one rebuilds the whole list.
        model.collections.observe(viewLifecycleOwner) { render() }
        model.favorites.observe(viewLifecycleOwner) { render() }
    }

    private var dragging = false

    private fun collapseAll(collapsed: Boolean) {
        // Stores both section flags with the same value before telling the model; onExpandAll
        // passes !expanded, so expanding stores false.
        requireContext().getSharedPreferences("favorite_collections_ui", Context.MODE_PRIVATE).edit()
            .putBoolean("uncollected_collapsed", collapsed)
            .putBoolean("pinned_collapsed", collapsed)
            .apply()
        model.collapseAllCollections(collapsed)
    }

    private fun render() {
        // Skipping updates mid-drag keeps the list from being replaced under the user's finger; a
        // skipped update shows only when a later emission calls render again.
        if (dragging) return
        items = model.collections.value.orEmpty()
        // Favorites in collections ["a", "a", "b"] give {a=2, b=1}; a collection with no favorites
        // gets 0 from the elvis below.
        val counts = model.favorites.value.orEmpty().groupingBy { it.favoriteCollectionId }.eachCount()
        entries.value = items.map {
            FavoriteCollectionEntry(it.id, it.name, counts[it.id] ?: 0)
        }
    }

    private fun manage(collection: FavoriteCollection) {
        val activity = requireActivity()
        showSharedActionSheet(activity, collection.name, listOf(
            (if (collection.collapsed) "Expand" else "Collapse") to {
                model.collapseCollection(collection.id, !collection.collapsed)
            },
            "Rename" to { nameDialog(collection) },
            "Delete collection" to {
                showSharedConfirmation(requireActivity(), "Delete collection?", "Its favorites will return to Uncollected. No media will be deleted.", "Delete") {
                    // Runs in the view's lifecycle scope, so it is cancelled if the sheet's view
                    // is destroyed.
                    viewLifecycleOwner.lifecycleScope.launch { model.deleteCollection(collection.id) }
                }
            },
        ))
    }

    private fun nameDialog(collection: FavoriteCollection?) {
        // This is set in onSave and read in onSaved. A rename yields the existing id, so
        // after either create or rename the selection can be moved into that collection.
        var savedId: String? = null
        val activity = requireActivity()
        showSharedValidatedNameDialog(
            activity = activity,
            owner = viewLifecycleOwner,
            title = if (collection == null) "Create collection" else "Rename collection",
            initial = collection?.name.orEmpty(),
            label = "Collection name",
            confirmLabel = if (collection == null) "Create" else "Save",
            onSave = { value ->
                savedId = if (collection == null) model.createCollection(value)
                else model.renameCollection(collection.id, value).let { collection.id }
            },
            onSaved = { if (selected.isNotEmpty()) savedId?.let(::assign) },
            errorMessage = { error -> if (error is IllegalArgumentException) error.message ?: "Enter a collection name"
            else "A collection with this name already exists" },
        )
    }

    /**
     * The id is nullable and is passed through unchanged to moveToCollection.
     */
    private fun assign(id: String?) {
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                model.moveToCollection(selected, id)
                // The result goes under the caller's resultKey, or ASSIGNED by default, and
                // carries the moved ids under MOVED_IDS.
                parentFragmentManager.setFragmentResult(arguments?.getString("resultKey") ?: ASSIGNED, Bundle().apply { putLongArray(MOVED_IDS, selected.toLongArray()) })
                DuplicateScanCompletion.success("Favorites updated")
                dismiss()
            } catch (error: CancellationException) { throw error } catch (_: Exception) {
                Toast.makeText(requireContext(), "Could not update collection. Please try again.", Toast.LENGTH_LONG).show()
            }
        }
    }

    companion object {
        const val ASSIGNED = "favorites_collection_assigned"
        const val MOVED_IDS = "favorites_collection_moved_ids"
        /**
         * The ids and the result key go into arguments so the sheet can read them back through
         * selected and assign.
         */
        fun choose(ids: List<Long>, resultKey: String = ASSIGNED) = FavoriteCollectionsSheet().apply {
            arguments = Bundle().apply { putLongArray("selected", ids.toLongArray()); putString("resultKey", resultKey) }
        }
    }
}
