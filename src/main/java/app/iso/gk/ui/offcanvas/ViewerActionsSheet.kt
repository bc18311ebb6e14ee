/*
 * Shows a bottom-sheet menu of actions and settings for the photo or video open in the viewer,
 * built as one Compose layout inside a native scroll column, which is wrapped in a swipe-tab
 * container. Values fixed at creation (video, recycled, favorite, settings-only) come from
 * arguments; selectedVideo and revision are Compose state, so changing either recomposes the
 * content. Tile, organize and wallpaper taps go through dispatch, which closes the sheet and hands
 * a view id to a Host or to the lambda given to show. Control actions either open
 * ViewerControlsSheet on a page or call live controls from a ViewerControlsSheet.Host, and
 * onResume bumps revision so keyed sections rebuild.
 */
package app.iso.gk.ui.offcanvas

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.fragment.app.FragmentManager
import app.iso.gk.R
import app.iso.gk.billing.ProSheet
import app.iso.gk.ui.custom.SwipeTabsLayout
import app.obvoto.shared.controls.HeaderAction
import app.obvoto.shared.controls.SettingsSectionHeading
import app.obvoto.shared.screens.ViewerActionTiles
import app.obvoto.shared.screens.ViewerActionsLayout
import app.obvoto.shared.screens.ViewerAdjustmentPage
import app.obvoto.shared.screens.ViewerControlAction
import app.obvoto.shared.screens.ViewerControlMenuState
import app.obvoto.shared.screens.ViewerOrganizeAction
import app.obvoto.shared.screens.ViewerQuickAction
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.color.MaterialColors

/**
 * Viewer overflow menu as a scrollable off-canvas sheet, grouped like Settings
 * (one header per group), shown for the focused media and filtered to its type.
 */
class ViewerActionsSheet : BottomSheetDialogFragment() {

    /**
     * Implemented by the parent fragment or the activity; dispatch prefers it over the stored
     * lambda.
     */
    interface Host { fun onViewerAction(id: Int) }

    /**
     * Set only by show and not kept in arguments, so a recreated sheet has null here and can
     * deliver actions only through a Host.
     */
    private var onAction: ((Int) -> Unit)? = null
    /**
     * Restored from saved state before falling back to ARG_VIDEO, so after recreation the sheet
     * keeps the tab the user last picked.
     */
    private var selectedVideo by mutableStateOf(false)
    /**
     * Used as a key for the controls, playback and organize sections; each refresh increments it,
     * which discards and rebuilds those subtrees.
     */
    private var revision by mutableIntStateOf(0)
    /**
     * Index 0 is photo and 1 is video; the tab index checks and the "Video" label comparison in
     * configureSwipes depend on this order.
     */
    private val viewerTabs = listOf("Photo", "Video")
    private val settingsOnly get() = requireArguments().getBoolean(ARG_SETTINGS_ONLY)

    /**
     * Dismisses before routing, so the sheet is closed whichever receiver handles the id; a parent
     * fragment Host wins over an activity Host.
     */
    private fun dispatch(id: Int) {
        dismiss()
        // Route through the host if present, else the lambda.
        val host = parentFragment as? Host ?: activity as? Host
        if (host != null) host.onViewerAction(id) else onAction?.invoke(id)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        selectedVideo = savedInstanceState?.getBoolean(STATE_VIDEO)
            ?: requireArguments().getBoolean(ARG_VIDEO)
        // Missing keys read as false, so sheets opened through showSettings are never treated as
        // recycled.
        val recycled = requireArguments().getBoolean(ARG_RECYCLED)
        val ui = GroupedMenuUi(requireContext())
        // The navigation block is a detached native column, later embedded in Compose through
        // AndroidView.
        val navigation = nativeSection {
            proCard { ProSheet.showOnce(parentFragmentManager) }
            SheetNavigationActions.addTo(this, this@ViewerActionsSheet)
        }

        // These TextViews are never added to the layout; they only supply the themed color, size
        // and typeface that titleStyle turns into Compose text styles.
        val title = TextView(ui.context).apply { textSize = 22f }
        val descriptor = TextView(ui.context).apply { textSize = 12f }
        val currentHint = TextView(ui.context)
        // Resolved against the menu column's theme and used to tint headings and tile icons.
        val accent = Color(MaterialColors.getColor(ui.column, R.attr.colorPrimary))
        // Hosts the sheet content; tabs are only shown in settings-only mode.
        val swipe = SwipeTabsLayout(ui.context).also { host ->
            host.configureSwipes { video -> choose(host, ui, video) }
        }
        // The ComposeView goes into the column, the column sits inside ui.scroll, and ui.scroll is
        // placed in the swipe container at the end.
        val slot = ui.column
        slot.addView(ComposeView(ui.context).apply {
            // Keeps the composition alive until the fragment's view tree is destroyed, not just
            // until the view detaches.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                // Reading both state values at the top makes the whole layout recompose when the
                // tab or revision changes.
                val video = selectedVideo
                val contentRevision = revision
                val density = LocalDensity.current
                val titleStyle = title.titleStyle(density)
                // Tiles are disabled in settings-only mode; the switch button starts with empty
                // text and its label is set in the update block on every recomposition to name the
                // other type.
                ViewerActionsLayout(
                    video = video, titleStyle = titleStyle, navigation = {
                        AndroidView({ navigation }, Modifier.fillMaxWidth())
                    }, section = { SettingsSectionHeading(it, descriptor.titleStyle(density).copy(color = accent)) },
                    tiles = {
                        ViewerActionTiles(
                            recycled = recycled, enabled = !settingsOnly, favorite = requireArguments().getBoolean(ARG_FAVORITE),
                            style = descriptor.titleStyle(density),
                            onAction = { dispatch(tileId(it)) },
                        ) { action, modifier -> Icon(painterResource(action.icon(video)), null, modifier, accent) }
                    }, controls = { key(contentRevision) { viewerControls(ui, video, recycled) } },
                    playback = {
                        key(contentRevision, video) { SharedViewerChromePreferences.Content(ui, !video, ::refresh) }
                    },
                    organize = {
                        key(contentRevision) {
                            // Organize actions are enabled only outside settings-only mode; only
                            // rename, details and delete map to ids, and other actions are
                            // ignored.
                            SharedViewerOrganize.Content(ui, recycled, !settingsOnly) {
                                when (it) {
                                    ViewerOrganizeAction.RENAME -> dispatch(R.id.actionRename)
                                    ViewerOrganizeAction.DETAILS -> dispatch(R.id.btnDetails)
                                    ViewerOrganizeAction.DELETE -> dispatch(R.id.btnDelete)
                                    else -> Unit
                                }
                            }
                        }
                    },
                    close = {
                        HeaderAction("Close", { dismiss() }) {
                            // Tinted with the title's themed text color, so the close icon matches
                            // the heading.
                            Icon(
                                painterResource(R.drawable.ic_close), null, Modifier.size(24.dp),
                                Color(title.currentTextColor),
                            )
                        }
                    }, settingsOnly = settingsOnly,
                    tabs = {
                        SharedConnectedChoiceTabs.Content(ui, viewerTabs, if (video) 1 else 0) { index ->
                            choose(swipe, ui, index == 1)
                        }
                    }, switchMode = {
                        AndroidView(
                            { ui.shortcutButton("") { choose(swipe, ui, !selectedVideo) } },
                            Modifier.fillMaxWidth().padding(top = 16.dp)
                        ) { button ->
                            button.text = if (video) "Switch to Photo settings" else "Switch to Video settings"
                        }
                    },
                    previewHint = {
                        BasicText(
                            "Open a ${if (video) "video" else "photo"} to use media actions and live controls.",
                            Modifier.padding(vertical = 8.dp), currentHint.titleStyle(density),
                        )
                    },
                )
            }
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // The swipe container is the root view returned to the fragment.
        swipe.addView(ui.scroll)
        return swipe
    }

    /**
     * Supplies tab labels only in settings-only mode; otherwise it passes an empty list. The
     * selected label comes from selectedVideo.
     */
    private fun SwipeTabsLayout.configureSwipes(choose: (Boolean) -> Unit) {
        pages(
            values = if (settingsOnly) viewerTabs else emptyList(),
            current = viewerTabs[if (selectedVideo) 1 else 0],
            onSelect = { choose(it == "Video") },
        )
    }

    /**
     * Returns early when nothing changes, so there is no reconfigure and no scroll reset.
     * Otherwise it flips the state, which recomposes the content, re-syncs the swipe tabs and
     * scrolls back to the top. Swipes, tab taps and the switch button all end here.
     */
    private fun choose(container: SwipeTabsLayout, ui: GroupedMenuUi, video: Boolean) {
        if (selectedVideo == video) return
        selectedVideo = video
        container.configureSwipes { choose(container, ui, it) }
        ui.scroll.scrollTo(0, 0)
    }

    /**
     * textSize is in pixels, so it is converted back through density. For example, textSize = 22f
     * stores 22sp as pixels, and toSp yields 22.sp again at any density.
     */
    private fun TextView.titleStyle(density: Density) = TextStyle(
        color = Color(currentTextColor), fontSize = density.run { textSize.toSp() },
        fontFamily = FontFamily(typeface),
    )

    // Builds a separate menu and returns its column detached from the scroll container.
    private fun nativeSection(build: GroupedMenuUi.() -> Unit): LinearLayout {
        // Removing the column from its own scroll view frees it for a new parent, because a view
        // can have only one parent.
        val ui = GroupedMenuUi(requireContext())
        build(ui)
        ui.scroll.removeView(ui.column)
        return ui.column.apply { setPadding(0, 0, 0, 0) }
    }

    @Composable
    private fun viewerControls(ui: GroupedMenuUi, isVideo: Boolean, recycled: Boolean) {
        // Looked up again on each composition, so a refresh picks up the host's current controls.
        val host = (parentFragment as? ViewerControlsSheet.Host) ?: activity as? ViewerControlsSheet.Host
        // Settings-only mode never asks the host for live controls, so canZoom is false
        // there.
        val controls = if (settingsOnly) null else host?.viewerControls()
        // Wallpaper is always offered. Muted is true only when the callback returns true, and zoom
        // is 1 for video or when there are no controls.
        val state = ViewerControlMenuState(
            video = isVideo, settingsOnly = settingsOnly, recycled = recycled,
            canZoom = controls != null, canPlayback = controls?.playback != null,
            canAb = controls?.ab != null, canWallpaper = true,
            muted = controls?.muted?.invoke() == true,
            zoom = if (isVideo || controls == null) 1f else controls.zoom(),
        )
        SharedViewerControlMenu.Content(ui, state) { action ->
            val page = ViewerAdjustmentPage.forAction(action)
            // Actions that have an adjustment page close this sheet and open ViewerControlsSheet
            // at that page's route.
            if (page != null) {
                dismiss()
                ViewerControlsSheet.show(parentFragmentManager, page.route)
            } else when (action) {
                // Null-safe calls mean that without live controls the tap only closes the sheet.
                ViewerControlAction.PLAYBACK, ViewerControlAction.SLIDESHOW -> {
                    dismiss(); controls?.playback?.invoke()
                }
                ViewerControlAction.AB_LOOP -> {
                    dismiss(); controls?.ab?.invoke()
                }
                // Zoom goes back to 1 before the sheet closes.
                ViewerControlAction.RESET -> {
                    controls?.setZoom?.invoke(1f); dismiss()
                }
                // Wallpaper is routed like a tile action, through the host or the lambda.
                ViewerControlAction.WALLPAPER -> dispatch(R.id.btnSetAsWallpaper)
                else -> Unit
            }
        }
    }

    /**
     * An exhaustive mapping from each quick action to the view id that receivers of dispatch get.
     */
    private fun tileId(action: ViewerQuickAction): Int = when (action) {
        ViewerQuickAction.FAVORITE -> R.id.btnFavorite
        ViewerQuickAction.SHARE -> R.id.btnShare
        ViewerQuickAction.EDIT -> R.id.btnEdit
        ViewerQuickAction.MOVE -> R.id.btnMove
        ViewerQuickAction.COPY -> R.id.btnCopy
        ViewerQuickAction.RESTORE -> R.id.btnRestore
    }

    /**
     * Only EDIT changes its icon between photo and video.
     */
    private fun ViewerQuickAction.icon(video: Boolean): Int = when (this) {
        ViewerQuickAction.FAVORITE -> R.drawable.ic_favorites
        ViewerQuickAction.SHARE -> R.drawable.ic_share
        ViewerQuickAction.EDIT -> if (video) R.drawable.ic_edit_video else R.drawable.ic_edit_photo
        ViewerQuickAction.MOVE -> R.drawable.ic_viewer_move
        ViewerQuickAction.COPY -> R.drawable.ic_duplicates
        ViewerQuickAction.RESTORE -> R.drawable.ic_undo
    }


    /**
     * Only the tab choice is saved; every other input is read from arguments again.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(STATE_VIDEO, selectedVideo)
    }

    /**
     * Also passed as the callback for the playback section, so changing a preference there
     * rebuilds the keyed sections.
     */
    fun refresh() { revision++ }

    /**
     * Rebuilds the keyed sections on resume, so they re-read host state after the user returns to
     * the sheet.
     */
    override fun onResume() {
        super.onResume()
        refresh()
    }

    /**
     * Opens fully expanded and skips the collapsed state, so dragging down goes straight to
     * hidden.
     */
    override fun onStart() {
        super.onStart()
        (dialog as? BottomSheetDialog)?.behavior?.let {
            it.state = BottomSheetBehavior.STATE_EXPANDED
            it.skipCollapsed = true
        }
    }

    /**
     * Argument keys for creation inputs; STATE_VIDEO is the saved-state key for the tab choice.
     */
    companion object {
        private const val ARG_VIDEO = "video"
        private const val ARG_RECYCLED = "recycled"
        private const val ARG_FAVORITE = "favorite"
        private const val ARG_SETTINGS_ONLY = "settingsOnly"
        private const val STATE_VIDEO = "selectedVideo"

        fun showSettings(manager: FragmentManager, isVideo: Boolean) {
            // Does nothing after state is saved or while a sheet tagged "viewerActions" exists;
            // both entry points share this tag, so only one sheet is shown at a time.
            if (manager.isStateSaved || manager.findFragmentByTag("viewerActions") != null) return
            ViewerActionsSheet().apply { arguments = Bundle().apply {
                putBoolean(ARG_VIDEO, isVideo)
                putBoolean(ARG_SETTINGS_ONLY, true)
            } }.show(manager, "viewerActions")
        }

        /**
         * The media-action entry point: fromFavorites is stored as the favorite flag, and the
         * lambda is kept only in memory.
         */
        fun show(
            manager: FragmentManager, isVideo: Boolean, fromFavorites: Boolean = false,
            recycled: Boolean = false, onAction: (Int) -> Unit,
        ) {
            if (manager.isStateSaved || manager.findFragmentByTag("viewerActions") != null) return
            ViewerActionsSheet().apply {
                arguments = Bundle().apply {
                    putBoolean(ARG_VIDEO, isVideo); putBoolean(ARG_RECYCLED, recycled)
                    putBoolean(ARG_FAVORITE, fromFavorites)
                }
                this.onAction = onAction
            }.show(manager, "viewerActions")
        }
    }
}
