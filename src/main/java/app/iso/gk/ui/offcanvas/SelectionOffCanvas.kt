/*
 * Shows a non-modal tray at the bottom of the screen. Its content is one Compose tree that reads
 * four snapshot-state fields, so assigning actions, groups, rangeMode or count from outside
 * recomposes the tray in place. User input leaves the tray only through the nullable callbacks:
 * group chips, mode buttons and action buttons each invoke their own callback. A close by the user
 * runs onUserCancel and then onClosed. The window is set up in onCreateDialog and sized in
 * onStart, and a layout listener reports each new height.
 */
package app.iso.gk.ui.offcanvas

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.annotation.DrawableRes
import androidx.annotation.IdRes
import androidx.annotation.StringRes
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Icon
import androidx.compose.material3.InputChip
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.fragment.app.DialogFragment
import app.iso.gk.R
import app.iso.gk.ui.SharedAndroidTheme
import app.iso.gk.ui.galleryActionPainter
import app.iso.gk.utils.SelectionGroupSummary
import app.obvoto.shared.controls.SelectionDrawerAction
import app.obvoto.shared.controls.SelectionDrawerHeader
import app.obvoto.shared.controls.SelectionModeButtons

/**
 * The selection tray: a bottom panel over the grid with the selected count, the selection groups,
 * the range/single mode and the screen's actions. The grid behind it stays usable, so touches
 * outside the panel go through to it. [SelectionDrawerController] drives it.
 */
class SelectionOffCanvas : DialogFragment() {
    /**
     * One action button. The tray passes id to onActionClick, and it resolves icon and label when
     * it draws the button.
     */
    data class Action(@IdRes val id: Int, @DrawableRes val icon: Int, @StringRes val label: Int)

    /**
     * Backing Compose state. Reads inside setContent subscribe the tray, so a write from the
     * public properties or from the tray itself recomposes it.
     */
    private var actionState by mutableStateOf(emptyList<Action>())
    private var groupState by mutableStateOf(emptyList<SelectionGroupSummary>())
    /**
     * Starts in range mode. The mode buttons write this field before calling onRangeModeChanged,
     * so the tray shows the new mode even when no listener is set.
     */
    private var rangeState by mutableStateOf(true)
    private var countState by mutableStateOf<CharSequence>("")

    /**
     * A direct pass-through, so every assignment is a state write. updateActions differs: it skips
     * a list equal to the current one.
     */
    var actions: List<Action>
        get() = actionState
        set(value) { actionState = value }
    var groups: List<SelectionGroupSummary>
        get() = groupState
        set(value) { groupState = value }
    var rangeMode: Boolean
        get() = rangeState
        set(value) { rangeState = value }
    var count: CharSequence
        get() = countState
        set(value) { countState = value }

    var onGroupClicked: ((SelectionGroupSummary) -> Unit)? = null
    var onGroupRemoved: ((SelectionGroupSummary) -> Unit)? = null
    var onRangeModeChanged: ((Boolean) -> Unit)? = null
    var onActionClick: ((Int) -> Unit)? = null
    /** The user closed the tray (close button, back); not called for [dismiss] by the controller. */
    var onUserCancel: (() -> Unit)? = null
    /** The tray is gone, however it closed. */
    var onClosed: (() -> Unit)? = null
    /** The tray's height in pixels, each time it changes. */
    var onHeightChanged: ((Int) -> Unit)? = null

    /**
     * A measured height is never -1, so the first layout always reports its height.
     */
    private var lastHeight = -1

    fun updateActions(actions: List<Action>) {
        // Lists of data-class Actions compare by value. An equal list made of new objects
        // therefore writes nothing and causes no recomposition.
        if (actions != actionState) actionState = actions
    }

    /**
     * Keeps the base dialog and changes only its window. The window sits at the bottom with a
     * transparent background, so the Surface draws the tray, and the grid is not dimmed.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = super.onCreateDialog(savedInstanceState).apply {
        window?.apply {
            setGravity(Gravity.BOTTOM)
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            // Touches outside the tray reach the grid, which keeps selecting.
            addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)
        }
        // Touches outside are passed through to the grid, so a tap there must not close the tray.
        setCanceledOnTouchOutside(false)
    }

    override fun onStart() {
        super.onStart()
        // Runs on each start. The tray takes the full width and gets its height from the Compose
        // content.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // A tray restored by the system has lost its controller and callbacks.
        if (savedInstanceState != null) dismissAllowingStateLoss()
        val view = ComposeView(requireContext())
        view.setContent {
            SharedAndroidTheme(view) {
                Surface(tonalElevation = 3.dp, shadowElevation = 8.dp) {
                    Column(Modifier.fillMaxWidth().padding(bottom = 8.dp)) {
                        // Shows count as a plain string, so any spans on a styled CharSequence are
                        // dropped.
                        SelectionDrawerHeader(
                            count = countState.toString(),
                            closeDescription = "Close",
                            onClose = { close() },
                            closeIcon = SelectionOffCanvasSingletons.closeIcon,
                            modes = {
                                SelectionModeButtons(
                                    range = rangeState,
                                    rangeDescription = "Select a range",
                                    singleDescription = "Select single items",
                                    onChange = { range ->
                                        rangeState = range
                                        onRangeModeChanged?.invoke(range)
                                    },
                                )
                            },
                            groups = { modifier ->
                                Row(
                                    modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp),
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                ) {
                                    // Draws one chip per group, and no chip is ever shown as
                                    // selected. The chip body and its close icon are separate
                                    // targets: one calls onGroupClicked, the other onGroupRemoved,
                                    // both with the same group.
                                    groupState.forEach { group ->
                                        InputChip(
                                            selected = false,
                                            onClick = { onGroupClicked?.invoke(group) },
                                            label = { Text("${group.label} (${group.count})", maxLines = 1) },
                                            trailingIcon = {
                                                Icon(
                                                    painter = galleryActionPainter(R.drawable.ic_close),
                                                    contentDescription = "Remove",
                                                    modifier = Modifier.size(18.dp).clickable { onGroupRemoved?.invoke(group) },
                                                )
                                            },
                                        )
                                    }
                                }
                            },
                        )
                        // Shows the actions in list order in a horizontally scrolling row, so any
                        // number of them fits. An empty list leaves the row empty.
                        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())) {
                            actionState.forEach { action ->
                                SelectionDrawerAction(
                                    label = stringResource(action.label),
                                    icon = galleryActionPainter(action.icon),
                                    onClick = { onActionClick?.invoke(action.id) },
                                )
                            }
                        }
                    }
                }
            }
        }
        // Fires on every layout pass, and the comparison with lastHeight keeps onHeightChanged to
        // real changes. Example: a relayout at 240 px after 240 px reports nothing, and a later
        // 312 px reports 312.
        view.addOnLayoutChangeListener { _, _, top, _, bottom, _, _, _, _ ->
            val height = bottom - top
            if (height != lastHeight) {
                lastHeight = height
                onHeightChanged?.invoke(height)
            }
        }
        return view
    }

    /**
     * The path for the close button. onUserCancel is called here because dismissing does not go
     * through onCancel. onClosed then follows from onDismiss.
     */
    private fun close() {
        onUserCancel?.invoke()
        dismissAllowingStateLoss()
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        // A back press cancels the dialog. The dialog then also dismisses, so onDismiss and
        // onClosed still run after this.
        onUserCancel?.invoke()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Runs for every close, including the controller's dismiss and the dismissal of a restored
        // tray in onCreateView.
        onClosed?.invoke()
    }
}
