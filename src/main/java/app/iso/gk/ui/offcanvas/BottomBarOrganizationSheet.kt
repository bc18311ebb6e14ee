/*
 * Lets the user choose which navigation destinations appear in the bottom bar, and in what order,
 * by editing three lists of destination ids held in this fragment. onCreate fills the lists from
 * saved instance state or from NavigationCustomization's stored arrangement, and
 * groupSelectedFirst rebuilds the displayed order from them. The Compose editor reads snapshots of
 * the lists held in two state holders, and each toggle or reorder callback changes the lists and
 * then reassigns those snapshots. Save and reset persist through NavigationCustomization, then
 * refresh notifies the host before the sheet is dismissed.
 */
package app.iso.gk.ui.offcanvas

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.DragHandle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.rememberNestedScrollInteropConnection
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.iso.gk.R
import app.iso.gk.ui.MainActivity
import app.iso.gk.ui.SharedAndroidTheme
import app.iso.gk.utils.GalleryProfiles
import app.iso.gk.utils.NavigationCustomization
import app.obvoto.shared.controls.HeaderAction
import app.obvoto.shared.controls.ScreenHeader
import app.obvoto.shared.screens.BottomBarArrangementEditor
import app.obvoto.shared.screens.addBottomBarDestination
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class BottomBarOrganizationSheet : BottomSheetDialogFragment() {
    companion object {
        /**
         * Fragment result key. The bundle sent under it is empty, so listeners learn only that the
         * arrangement changed, not what it now is.
         */
        const val RESULT = "bottom_bar_arrangement_changed"
    }

    /**
     * Ids in displayed order: selected ones first, then unselected ones, as rebuilt by
     * groupSelectedFirst.
     */
    private val order = mutableListOf<Int>()
    private val shown = mutableSetOf<Int>()
    /**
     * Bar order can still hold deselected ids, because deselecting only removes the id from shown.
     * groupSelectedFirst filters those ids out.
     */
    private val barOrder = mutableListOf<Int>()

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        val ctx = requireContext()
        val initial = NavigationCustomization.initial(ctx)
        // Saved arrays take precedence, so in-progress edits survive recreation. Only on a fresh
        // start does the stored arrangement seed the lists.
        barOrder += state?.getIntArray("barOrder")?.toList() ?: initial.order
        shown += state?.getIntArray("shown")?.toSet() ?: initial.shown
        order += state?.getIntArray("order")?.toList()
            ?: NavigationCustomization.alphabeticalOptions.map { it.id }
        // Rebuilds order from barOrder and shown, replacing whatever the previous line put into
        // it.
        groupSelectedFirst()
    }

    // Selected destinations in bar order first, then the unselected ones alphabetically.
    private fun groupSelectedFirst() {
        order.clear()
        // Example: barOrder [5, 2, 9] with shown {9, 5} gives order [5, 9]; id 2 is dropped
        // because it is not selected.
        order += barOrder.filter { it in shown }
        // The remaining ids keep the alphabetical sequence of alphabeticalOptions.
        order += NavigationCustomization.alphabeticalOptions.map { it.id }.filterNot { it in shown }
    }

    override fun onSaveInstanceState(out: Bundle) {
        // All three lists are stored because onCreate restores each one separately.
        out.putIntArray("order", order.toIntArray())
        out.putIntArray("barOrder", barOrder.toIntArray())
        out.putIntArray("shown", shown.toIntArray())
        super.onSaveInstanceState(out)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?): View {
        val c = requireContext()
        // The active gallery profile's name heads the description text.
        val baseDescription = GalleryProfiles.active(c).name + "\nSelected destinations stay in your chosen bottom-bar order. Unselected destinations are alphabetical below. Drag selected items to reorder. Settings stays available. Recycle Bin also stays in settings."
        val optionById = NavigationCustomization.options.associateBy { it.id }
        // Titles of these ids, and their drag-handle descriptions, get a " · Bottom bar" suffix.
        val reserved = setOf(R.id.recycleBinNavItem, R.id.bottomProfiles, R.id.filesFragment)
        // Compose does not observe the mutable lists, so every callback must reassign these two
        // holders to trigger recomposition.
        val displayedOrder = mutableStateOf(order.toList())
        val selectedIds = mutableStateOf(shown.toSet())
        return ComposeView(c).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            // The composition is disposed when the view tree's lifecycle is destroyed.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                SharedAndroidTheme(this) {
                // Keys are id strings, and onReorder parses them back with toInt. A reorder copies
                // the whole displayed order into barOrder, unselected ids included. Settings
                // cannot be toggled.
                BottomBarArrangementEditor(
                    description = baseDescription,
                    entries = displayedOrder.value,
                    key = { it.toString() },
                    title = { id ->
                        val option = optionById.getValue(id)
                        option.title + if (id in reserved) " \u00B7 Bottom bar" else ""
                    },
                    isShown = { it in selectedIds.value },
                    canToggle = { it != R.id.bottomSettings },
                    onToggle = { id, selected ->
                        if (selected) {
                            // The new bar order comes from addBottomBarDestination, which is
                            // passed the settings id, and replaces barOrder before the id is added
                            // to shown.
                            val updated = addBottomBarDestination(barOrder, shown, id, R.id.bottomSettings)
                            barOrder.clear()
                            barOrder += updated
                            shown += id
                        } else {
                            // The id stays in barOrder, so selecting it again passes a bar order
                            // that still contains it.
                            shown -= id
                        }
                        groupSelectedFirst()
                        selectedIds.value = shown.toSet()
                        displayedOrder.value = order.toList()
                    },
                    onReorder = { keys ->
                        order.clear()
                        order += keys.map(String::toInt)
                        barOrder.clear()
                        barOrder += order
                        displayedOrder.value = order.toList()
                    },
                    handleIcon = { Icon(Icons.Outlined.DragHandle, contentDescription = null) },
                    onSave = {
                        NavigationCustomization.save(c, NavigationCustomization.Arrangement(barOrder.toList(), shown.toSet()))
                        refresh()
                        dismiss()
                    },
                    onReset = {
                        NavigationCustomization.reset(c)
                        refresh()
                        dismiss()
                    },
                    header = {
                        ScreenHeader(
                            title = "Bottom bar organization",
                            titleStyle = MaterialTheme.typography.headlineSmall.copy(
                                color = MaterialTheme.colorScheme.onSurface,
                                fontSize = 22.sp,
                            ),
                        ) {
                            // Closing dismisses without saving, so unsaved edits are discarded.
                            HeaderAction("Close", { dismiss() }) {
                                Icon(Icons.Filled.Close, contentDescription = null)
                            }
                        }
                    },
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 20.dp),
                    listModifier = Modifier.nestedScroll(rememberNestedScrollInteropConnection()),
                    descriptionStyle = MaterialTheme.typography.bodyMedium.copy(fontSize = 14.sp),
                    descriptionPadding = PaddingValues(0.dp),
                    moveUpLabel = c.getString(R.string.reorder_move_up),
                    moveDownLabel = c.getString(R.string.reorder_move_down),
                    handleDescription = {
                        c.getString(
                            R.string.reorder_item,
                            optionById.getValue(it).title + if (it in reserved) " \u00B7 Bottom bar" else ""
                        )
                    },
                )
                }
            }
        }
    }

    private fun refresh() {
        (activity as? MainActivity)?.refreshBottomCustomization()
        // The fragment result goes to the parent fragment manager. MainActivity is refreshed only
        // when it is the host activity.
        parentFragmentManager.setFragmentResult(RESULT, Bundle())
    }

    override fun onStart() {
        super.onStart()
        (dialog as? BottomSheetDialog)?.let { sheet ->
            sheet.findViewById<View>(R.id.design_bottom_sheet)?.let {
                // Making the sheet container match the parent's height lets the full-size editor
                // fill the screen.
                val p = it.layoutParams
                p.height = ViewGroup.LayoutParams.MATCH_PARENT
                it.layoutParams = p
            }
            // Expanding here keeps the sheet from opening at its collapsed peek height. This runs
            // in onStart, after the dialog and its views exist.
            sheet.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
    }
}
