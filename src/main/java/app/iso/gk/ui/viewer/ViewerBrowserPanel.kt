/*
 * Builds and runs the split viewer screen and sets it as the activity's content through a
 * ViewerSplitHost. The left pane stacks the main viewer, a hidden left browser and its tab bar; a
 * divider and a right browser pane sit beside it. Each browser is backed by a NavHostFragment. The
 * right one is created on the first show and the left one on the first showLeftAlbums. Their
 * fragment lifecycle is capped at RESUMED while shown and STARTED while hidden. The orientation
 * and the right pane's fraction come from saved state, intent extras or preferences. Media picked
 * in the left browser goes back to the left viewer through callbacks. Other media goes to the
 * right pane through ViewerPaneState, and save writes the keys that the constructor and
 * restoreSplit read back.
 */
package app.iso.gk.ui.viewer

import android.content.Context
import android.content.SharedPreferences
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.CompositionContext
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.rememberCompositionContext
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import androidx.fragment.app.Fragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.fragment.NavHostFragment
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import app.iso.gk.R
import app.iso.gk.billing.ProSheet
import app.iso.gk.main.App
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.SharedAndroidTheme
import app.iso.gk.ui.mainnavigation.GalleryBottomNavigationView
import app.iso.gk.ui.offcanvas.GroupedMenuUi
import app.obvoto.shared.screens.ViewerSplitControls
import app.obvoto.shared.screens.ViewerSplitDivider
import app.obvoto.shared.screens.ViewerSplitGeometry
import app.obvoto.shared.screens.ViewerSplitSettingAction
import app.obvoto.shared.screens.ViewerSplitSettingsActions
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.color.MaterialColors

/**
 * Media list of the viewer pane hosting this fragment: the left browser pane and the other pane
 * each have their own list; outside a viewer pane host the app-wide list is used.
 */
internal var Fragment.browserMediaItems: List<MediaItemObj>
    get() = (activity as? ViewerPaneHost)?.let { host ->
        when {
            // Fragments anywhere under the left browser's container read the left list, while the
            // rest read the other pane's list. Outside a ViewerPaneHost activity the app-wide
            // App.mediaItems is used.
            inLeftBrowser(this) -> host.leftBrowserMediaItems
            else -> host.browserMediaItems
        }
    } ?: App.mediaItems
    set(value) {
        val host = activity as? ViewerPaneHost
        // Writes follow the same routing as the getter, so a fragment reads back the list it
        // wrote.
        if (host == null) App.mediaItems = value else if (inLeftBrowser(this)) {
            host.leftBrowserMediaItems = value
        } else host.browserMediaItems = value
    }

/**
 * Fragment.id is the id of the container the fragment was added to. A fragment shown inside the
 * left NavHostFragment therefore reaches an ancestor whose id is viewerLeftBrowserHost within a
 * few parentFragment steps.
 */
private fun inLeftBrowser(fragment: Fragment): Boolean {
    var current: Fragment? = fragment
    while (current != null) {
        if (current.id == R.id.viewerLeftBrowserHost) return true
        current = current.parentFragment
    }
    return false
}

/**
 * Hosts the split viewer: the media viewer with an optional left browser, a draggable divider and a right browser
 * pane, each browser backed by its own navigation host.
 */
class ViewerBrowserPanel(
    private val activity: AppCompatActivity,
    private val viewer: View,
    savedState: Bundle?,
    private val onShown: () -> Unit,
    private val currentLeftMedia: () -> MediaItemObj?,
    private val onLeftMedia: (List<MediaItemObj>, Int) -> Unit,
    private val onLeftBrowse: () -> Unit,
    private val onVisibilityChanged: () -> Unit,
    private val leftMediaQueue: () -> List<MediaItemObj> = { emptyList() },
) {
    // A saved value takes precedence over the preference, so a recreated activity keeps the
    // orientation it had.
    private var stacked = savedState?.getBoolean("viewer.stacked") ?: SplitPaneSettings.stacked(activity)
    private val panelPrefs = activity.getSharedPreferences("viewer_panel_sizes", Context.MODE_PRIVATE)
    // Held as Compose state so the divider content reading it recomposes on change. The stored
    // value is passed through boundedFraction, as starred entries are in openStarredSplit.
    private var rightFraction by mutableFloatStateOf(
        ViewerSplitGeometry.boundedFraction(panelPrefs.getFloat("split", 0.5f)),
    )
    private var navHost: NavHostFragment? = null
    // Starts disabled; setVisible enables it only while the split is shown. The left browser is
    // handled first: its back stack is popped, or the browser is hidden at its root. Otherwise the
    // right pane pops, and closes the split at its root.
    private val back = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() {
            if (leftBrowser.isVisible) {
                val leftNav = leftNavHost?.navController
                if (leftNav?.previousBackStackEntry != null) leftNav.popBackStack() else hideLeftBrowser()
                return
            }
            val nav = navHost?.navController
            if (nav?.previousBackStackEntry != null) nav.popBackStack() else setVisible(false)
        }
    }

    // Assigns the lateinit leftBrowser and leftTabs declared below. They have no initializers, so
    // nothing resets them after this block runs.
    private val left = FrameLayout(activity).apply {
        val splitCloseButton = Button(activity).apply {
            text = "✕  Close viewer"
            contentDescription = "Close split view"
            setOnClickListener { activity.finish() }
        }
        leftBrowser = ViewerBrowserHost(activity, header = splitCloseButton)
        leftBrowser.isVisible = false
        // The viewer and the left browser overlap in the same frame; showLeftAlbums and
        // hideLeftBrowser keep only one of them visible.
        addView(viewer, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(leftBrowser, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        leftTabs = paneTabs()
        // The tab bar is 64dp and pinned to the bottom. setVisible gives the viewer and the left
        // browser a 64dp bottom margin to match.
        addView(leftTabs, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(64), Gravity.BOTTOM))
        leftTabs.isVisible = false
        // Both selection and reselection open the left browser at the tab's destination;
        // showLeftAlbums does nothing while the split is hidden.
        leftTabs.setOnItemSelectedListener { showLeftAlbums(it.itemId); true }
        leftTabs.setOnItemReselectedListener { showLeftAlbums(it.itemId) }
    }
    private lateinit var leftBrowser: ViewerBrowserHost
    private lateinit var leftTabs: GalleryBottomNavigationView
    private var leftNavHost: NavHostFragment? = null
    private val tabs = paneTabs()
    // The tabs are the host's footer, so the right browser content gets the height left above
    // them.
    private val right = ViewerBrowserHost(activity, footer = tabs).apply { isVisible = false }
    private val divider = FrameLayout(activity).apply {
        isVisible = false
    }
    private var controls: PopupWindow? = null
    // The row receives lambdas that install each browser's inflated container into its host and
    // return the pane to place.
    private val row = ViewerSplitHost(
        activity,
        { installBrowserContainer(R.layout.viewer_left_browser_container, leftBrowser); left },
        divider,
        ::showSplitSettings,
        {
            installBrowserContainer(R.layout.viewer_right_browser_container, right)
            right
        },
    ).apply { fitsSystemWindows = true }

    init {
        applySplitLayout()
        activity.setContentView(row)
        // Reacts only to keys under "viewer.split.": it re-reads the orientation, re-applies the
        // layout and rebuilds both tab menus. SharedPreferences holds listeners weakly, but the
        // onDestroy observer references this one and keeps it reachable until it is unregistered.
        val preferenceListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key?.startsWith("viewer.split.") == true) {
                stacked = SplitPaneSettings.stacked(activity); applySplitLayout()
                // Rebuild the tab menus so changed settings apply without recreating the viewer.
                SplitPaneSettings.applyTabs(activity, "left", leftTabs.menu)
                SplitPaneSettings.applyTabs(activity, "right", tabs.menu)
            }
        }
        SplitPaneSettings.applyTabs(activity, "left", leftTabs.menu)
        SplitPaneSettings.applyTabs(activity, "right", tabs.menu)
        SplitPaneSettings.prefs(activity).registerOnSharedPreferenceChangeListener(preferenceListener)
        activity.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                controls?.dismiss(); SplitPaneSettings.prefs(activity).unregisterOnSharedPreferenceChangeListener(preferenceListener)
            }
        })
        // Tied to the activity as owner, so the callback goes away with it.
        activity.onBackPressedDispatcher.addCallback(activity, back)
        // Saved state overrides the intent extra. An activity recreated with the split closed
        // stays closed even if it was launched asking to open the browser.
        val shouldOpenBrowser = savedState?.getBoolean(STATE_VISIBLE)
            ?: activity.intent.getBooleanExtra(EXTRA_OPEN_BROWSER, false)
        if (shouldOpenBrowser) {
            // restoreSplit is posted after a completed layout of the row rather than run during
            // construction. If a layout is still pending, a one-shot listener waits for it and
            // removes itself before posting.
            if (row.isLaidOut && !row.isLayoutRequested) row.post { restoreSplit(savedState) }
            else row.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, ol: Int, ot: Int, or: Int, ob: Int) {
                    v.removeOnLayoutChangeListener(this)
                    row.post { restoreSplit(savedState) }
                }
            })
        }
    }

    // Shows the split first so that openStarredSplit and showLeftAlbums, which both need it
    // visible, can act.
    private fun restoreSplit(saved: Bundle?) {
        setVisible(true)
        // Starred split extras are honoured only on a fresh launch; after recreation the panes
        // restore their own state.
        if (saved == null) {
            val right = IntentCompat.getParcelableExtra(
                activity.intent, "starredSplit.right", MediaItemObj::class.java,
            )
            val left = IntentCompat.getParcelableExtra(
                activity.intent, "MediaKey", MediaItemObj::class.java,
            )
            // Needs both the left and the right item; a missing fraction or stacked extra defaults
            // to 0.5 and side by side.
            if (left != null && right != null) openStarredSplit(
                SplitViewBookmarks.Entry(
                    left,
                    right,
                    activity.intent.getFloatExtra("starredSplit.fraction", .5f),
                    activity.intent.getBooleanExtra("starredSplit.stacked", false),
                ),
            )
        }
        // Restore the left pane's browser after recreation.
        if (saved?.getBoolean("viewer.leftBrowserVisible") == true) {
            showLeftAlbums(saved.getInt("viewer.leftDestination", R.id.albumsFragment))
        }
    }

    val isVisible get() = right.isVisible

    private fun paneTabs(): GalleryBottomNavigationView {
        val navigation = GalleryBottomNavigationView(
            activity, null, R.menu.viewer_browser_tabs, 64, 20, 0.09411765f, false,
        )
        // Sets the minimum height to the same 64dp that is reserved for the bars elsewhere.
        navigation.minimumHeight = dp(64)
        return navigation
    }

    private fun showSplitSettings() {
        val sheet = BottomSheetDialog(activity)
        val ui = GroupedMenuUi(activity)
        // The pro sheet is shown only if no fragment with that tag already exists, so repeated
        // taps don't stack sheets.
        ui.proCard { sheet.dismiss(); if (activity.supportFragmentManager.findFragmentByTag("obvoto-pro") == null) ProSheet().show(activity.supportFragmentManager, "obvoto-pro") }
        ui.header("Split view settings") { sheet.dismiss() }
        ui.column.addView(ComposeView(activity).apply {
            id = View.generateViewId()
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
            setContent {
                SharedAndroidTheme(this) {
                    // Each action first dismisses the sheet, then acts. The layout toggle both
                    // persists the new orientation and applies it at once.
                    ViewerSplitSettingsActions(stacked) { action ->
                        sheet.dismiss()
                        when (action) {
                            ViewerSplitSettingAction.PanePreferences ->
                                SplitPaneSettings.show(activity)

                            ViewerSplitSettingAction.ToggleLayout -> {
                                stacked = !stacked
                                SplitPaneSettings.stacked(activity, stacked)
                                applySplitLayout()
                            }

                            ViewerSplitSettingAction.SwapMedia -> swapMedia()

                            ViewerSplitSettingAction.StarredSplits -> showSavedSplits()
                            ViewerSplitSettingAction.CloseSplit -> setVisible(false)
                        }
                    }
                }
            }
        }, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        ui.showExpanded(sheet)
    }

    private fun installBrowserContainer(layoutId: Int, host: ViewerBrowserHost) {
        // The host is passed only for layout params; installContent does the attaching and throws
        // if the host already has content.
        val container = activity.layoutInflater.inflate(layoutId, host, false)
        host.installContent(container)
    }

    // Truncates toward zero: 24dp at a density of 2.625 gives 63px.
    private fun dp(value: Int) = (value * activity.resources.displayMetrics.density).toInt()

    private fun applySplitLayout() {
        // The popup is anchored to the old divider content, which is replaced below, so it is
        // closed first.
        controls?.dismiss()
        // In side-by-side mode each tab bar gets 24dp of padding on the side facing the divider.
        leftTabs.setPadding(0, 0, if (stacked) 0 else dp(24), 0)
        tabs.setPadding(if (stacked) 0 else dp(24), 0, 0, 0)
        row.configure(stacked, rightFraction)
        divider.removeAllViews()
        // A snapshot of the orientation for this divider. A later toggle calls applySplitLayout
        // again and builds a new divider, so this copy never goes stale.
        val vertical = stacked
        // When stacked, the divider content is 64dp wide and fills the height; otherwise it fills
        // the width and is 64dp tall.
        divider.addView(ComposeView(activity).apply {
            setTag(R.id.keyboardLocalControls, true)
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
            setContent {
                val parentComposition = rememberCompositionContext()
                ViewerSplitDivider(
                    stacked = vertical,
                    firstFraction = 1f - rightFraction,
                    extent = { row.resizableExtent },
                    onResize = {
                        rightFraction = 1f - it
                        row.configure(vertical, rightFraction)
                        panelPrefs.edit().putFloat("split", rightFraction).apply()
                    },
                    onControls = {
                        // The popup controls share the divider's parent composition.
                        showSplitControls(this, parentComposition)
                    },
                    background = Color(
                        MaterialColors.getColor(this, app.iso.gk.R.attr.colorSurfaceContainerHighest),
                    ),
                    foreground = Color(MaterialColors.getColor(this, app.iso.gk.R.attr.colorOnSurface)),
                    glyphSize = 28.sp,
                )
            }
        }, FrameLayout.LayoutParams(if (vertical) dp(64) else LayoutParams.MATCH_PARENT, if (vertical) LayoutParams.MATCH_PARENT else dp(64), Gravity.CENTER))
    }

    // Only one popup exists at a time. The popup's window lies outside the activity's view tree,
    // so its ComposeView is given the lifecycle and saved-state owners explicitly, and the
    // divider's parent composition.
    private fun showSplitControls(anchor: View, parentComposition: CompositionContext) {
        controls?.dismiss()
        val content = ComposeView(activity).apply {
            setParentCompositionContext(parentComposition)
            id = View.generateViewId()
            setViewTreeLifecycleOwner(activity)
            setViewTreeSavedStateRegistryOwner(activity)
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
            setContent {
                ViewerSplitControls(
                    stacked = stacked,
                    onSavedSplits = { controls?.dismiss(); showSavedSplits() },
                    onToggleLayout = {
                        stacked = !stacked
                        SplitPaneSettings.stacked(activity, stacked)
                        applySplitLayout()
                    },
                    onSwap = { controls?.dismiss(); swapMedia() },
                    compactBackground = Color(
                        ContextCompat.getColor(activity, R.color.media_control_surface),
                    ),
                ) {}
            }
        }
        // A focusable 48 by 144dp window that closes on outside touches.
        val window = PopupWindow(content, dp(48), dp(144), true).apply {
            setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
            elevation = dp(8).toFloat()
            isOutsideTouchable = true
            // Clears the field only if it still refers to this window, so dismissing an older
            // popup can never drop a newer one.
            setOnDismissListener { if (controls === this) controls = null }
        }
        val location = IntArray(2); anchor.getLocationOnScreen(location)
        // Placed 52dp to the left of the anchor's screen x and clamped at 0. At density 1, an
        // anchor at x=30 gives 30-52=-22, which becomes 0.
        window.showAtLocation(row, Gravity.TOP or Gravity.LEFT, maxOf(location[0] - dp(52), 0), location[1])
        controls = window
    }

    fun showSavedSplits(star: ImageView? = null) {
        StarredSplitsSheet.show(activity, star) { saveCurrentSplit() }
    }

    // Depth-first search that returns the view itself if it is an ImageView, else the first
    // ImageView found in its subtree, else null.
    private fun View.starImage(): ImageView? {
        if (this is ImageView) return this
        val group = this as? ViewGroup ?: return null
        for (index in 0 until group.childCount) group.getChildAt(index).starImage()?.let { return it }
        return null
    }

    private fun saveCurrentSplit() {
        val pane = ViewModelProvider(activity)[ViewerPaneState::class.java]
        val left = currentLeftMedia()
        val right = pane.rightItems.getOrNull(pane.rightPosition)
        // Saving requires media in both panes, the left browser hidden and the right pane showing
        // its media viewer; otherwise only a toast is shown.
        if (left == null || right == null || leftBrowser.isVisible || navHost?.navController?.currentDestination?.id != R.id.paneMediaViewerFragment) {
            Toast.makeText(activity, "Open media in both panels before saving", Toast.LENGTH_SHORT).show()
            return
        }
        SplitViewBookmarks.save(
            activity,
            SplitViewBookmarks.Entry(left, right, rightFraction, stacked),
        )
        Toast.makeText(activity, "Split starred", Toast.LENGTH_SHORT).show()
    }

    // Shows the split and applies and persists the entry's geometry. It then hides the left
    // browser, hands the left item to the left viewer and opens the right item. The result is
    // openMedia's, which is false only if the split did not become visible.
    fun openStarredSplit(entry: SplitViewBookmarks.Entry): Boolean {
        setVisible(true)
        rightFraction = ViewerSplitGeometry.boundedFraction(entry.fraction)
        stacked = entry.stacked
        applySplitLayout()
        panelPrefs.edit().putFloat("split", rightFraction).apply()
        hideLeftBrowser()
        onLeftMedia(listOf(entry.left), 0)
        return openMedia(listOf(entry.right), 0, null)
    }

    private fun swapMedia() {
        val pane = ViewModelProvider(activity)[ViewerPaneState::class.java]
        val leftItem = currentLeftMedia()
        val rightItem = pane.rightItems.getOrNull(pane.rightPosition)
        // Uses the same preconditions as saveCurrentSplit.
        if (leftItem == null || rightItem == null || leftBrowser.isVisible ||
            navHost?.navController?.currentDestination?.id != R.id.paneMediaViewerFragment
        ) {
            Toast.makeText(activity, "Open media in both panels before swapping", Toast.LENGTH_SHORT).show()
            return
        }
        // Read before onLeftMedia hands the right list to the left side. The left item is matched
        // by both uri and id.
        val leftQueue = leftMediaQueue()
        val leftIndex = leftQueue.indexOfFirst {
            it.uri == leftItem.uri && it.id == leftItem.id
        }
        onLeftMedia(pane.rightItems, pane.rightPosition)
        // If the left item is not in the queue, for example with the default empty queue, the
        // right pane gets just that one item.
        if (leftIndex >= 0) openMedia(leftQueue, leftIndex, null) else openMedia(listOf(leftItem), 0, null)
    }

    // Hit test in screen coordinates with half-open bounds. With the pane at x=500 and 400px wide,
    // rawX from 500 up to but excluding 900 counts as inside.
    private fun inRightPanel(event: MotionEvent): Boolean {
        val location = IntArray(2)
        right.getLocationOnScreen(location)
        return event.rawX >= location[0] && event.rawX < location[0] + right.width &&
            event.rawY >= location[1] && event.rawY < location[1] + right.height
    }

    fun toggle() = setVisible(!isVisible)

    // Does nothing while the split is hidden. The left NavHostFragment is found by tag or added
    // with commitNow, so its controller can be used at once. The graph is set only when there is
    // no destination yet, which keeps a restored back stack.
    fun showLeftAlbums(destination: Int = R.id.albumsFragment) {
        if (!isVisible) return
        if (leftNavHost == null) {
            val manager = activity.supportFragmentManager
            leftNavHost = manager.findFragmentByTag("viewer.leftBrowser") as? NavHostFragment
                ?: NavHostFragment().also {
                    manager.beginTransaction().add(R.id.viewerLeftBrowserHost, it, "viewer.leftBrowser").commitNow()
                }
            val controller = leftNavHost!!.navController
            if (controller.currentDestination == null) {
                controller.graph = controller.navInflater.inflate(R.navigation.main_navigation)
                    .apply { setStartDestination(R.id.albumsFragment) }
            }
        }
        val navigation = leftNavHost!!.navController
        // Pops back to the destination if it is already on the stack, and navigates only if it
        // isn't there. Repeated tab taps therefore don't pile up copies.
        if (navigation.currentDestination?.id != destination && !navigation.popBackStack(destination, false)) {
            navigation.navigate(destination)
        }
        // The browser replaces the viewer in the left pane, and its fragments may resume again.
        viewer.isVisible = false
        leftBrowser.isVisible = true
        activity.supportFragmentManager.beginTransaction()
            .setMaxLifecycle(leftNavHost!!, Lifecycle.State.RESUMED)
            .commit()
        onLeftBrowse()
        onShown()
    }

    // The nav host is kept and capped at STARTED, so its back stack survives and the next
    // showLeftAlbums resumes where it was.
    private fun hideLeftBrowser() {
        leftBrowser.isVisible = false
        viewer.isVisible = true
        leftNavHost?.let {
            activity.supportFragmentManager.beginTransaction()
                .setMaxLifecycle(it, Lifecycle.State.STARTED)
                .commit()
        }
    }

    // True if the source or any view ancestor has the left browser's container id; a null source
    // gives false.
    private fun isLeftSource(source: View?) = generateSequence(source) { it.parent as? View }
        .any { it.id == R.id.viewerLeftBrowserHost }

    private fun setVisible(show: Boolean) {
        // Does nothing when the state is unchanged, which also keeps the setup below from running
        // twice.
        if (show == isVisible) return
        // The first show finds or creates the right nav host and its graph. It also sets a
        // listener that checks the tab owning the new destination, the first entry of its
        // hierarchy found in the tab menu, and the tab listeners.
        if (show && navHost == null) {
            val manager = activity.supportFragmentManager
            navHost = manager.findFragmentByTag(TAG) as? NavHostFragment
                ?: NavHostFragment().also {
                    manager.beginTransaction().add(R.id.viewerBrowserHost, it, TAG).commitNow()
                }
            val nav = navHost!!.navController
            if (nav.currentDestination == null) {
                nav.graph = nav.navInflater.inflate(R.navigation.main_navigation).apply { setStartDestination(R.id.albumsFragment) }
            }
            nav.addOnDestinationChangedListener { _, destination, _ ->
                destination.hierarchy.firstOrNull { tabs.menu.findItem(it.id) != null }?.let { tabs.checkTab(it.id) }
            }

            fun openRightTab(item: MenuItem): Boolean {
                val id = item.itemId
                if (nav.currentDestination?.id != id && !nav.popBackStack(id, false)) nav.navigate(id)
                return true
            }
            tabs.setOnItemSelectedListener(::openRightTab)
            tabs.setOnItemReselectedListener { item -> openRightTab(item) }
        }
        // Hidden browser fragments are capped at STARTED and resumed again on show.
        navHost?.let {
            activity.supportFragmentManager.beginTransaction()
                .setMaxLifecycle(it, if (show) Lifecycle.State.RESUMED else Lifecycle.State.STARTED)
                .commit()
        }
        // Closing the split also closes the popup and the left browser, which restores the viewer.
        if (!show) { controls?.dismiss(); hideLeftBrowser() }
        leftTabs.isVisible = show
        // The bottom margin makes room for the left tab bar, which is visible exactly while the
        // split is.
        for (pane in listOf(viewer, leftBrowser)) {
            pane.updateLayoutParams<FrameLayout.LayoutParams> { bottomMargin = if (show) dp(64) else 0 }
        }
        divider.isVisible = show
        right.isVisible = show
        row.setSplitVisible(show)
        back.isEnabled = show
        onVisibilityChanged()
        if (show) onShown()
    }

    fun openMedia(items: List<MediaItemObj>, index: Int, source: View?): Boolean {
        // Returns false while the split is hidden or when index is outside the list, which always
        // happens for an empty list.
        if (!isVisible || index !in items.indices) return false
        // Media picked in the left browser opens in the left viewer.
        if (isLeftSource(source)) {
            hideLeftBrowser()
            // Records in the intent whether the source view was tagged as a favorites source.
            activity.intent.putExtra(
                "viewer.fromFavorites",
                source?.getTag(R.id.viewerFavoritesSource) == true,
            )
            onLeftMedia(items, index)
            return true
        }
        val pane = ViewModelProvider(activity)[ViewerPaneState::class.java]
        // Sets the list and position and resets playback to 0 ms with playing on, all before
        // navigating, so the right viewer starts on the new item.
        pane.rightItems = items
        pane.rightPosition = index
        pane.rightPlaybackMs = 0L
        pane.rightWasPlaying = true
        navHost?.navController?.navigate(R.id.paneMediaViewerFragment)
        return true
    }

    /** Forwards control interactions to the right pane's media viewer. */
    fun onControlsInteraction(event: MotionEvent) {
        // NavHostFragment sets its current destination fragment as the primary navigation fragment
        // of its child manager.
        val primaryFragment = navHost?.childFragmentManager?.primaryNavigationFragment
        (primaryFragment as? PaneMediaViewerFragment)?.onControlsInteraction(event)
    }

    /** Only the right-pane media surface may handle mouse zoom while the split is visible. */
    fun handleFocusedMouseZoom(event: MotionEvent): Boolean {
        if (!isVisible || !inRightPanel(event)) return false
        val primaryFragment = navHost?.childFragmentManager?.primaryNavigationFragment
        return (primaryFragment as? PaneMediaViewerFragment)?.handleMouseZoom(event) == true
    }

    /** Forwards mouse-wheel events over the right pane to its media viewer. */
    fun handleMediaScroll(event: MotionEvent): Boolean {
        if (!isVisible || !inRightPanel(event)) return false
        val primaryFragment = navHost?.childFragmentManager?.primaryNavigationFragment
        return (primaryFragment as? PaneMediaViewerFragment)?.handleMouseWheel(event) == true
    }

    /** True when the event targets the right pane or the visible left browser. */
    fun isBrowserEvent(event: MotionEvent): Boolean {
        if (!isVisible) return false
        if (inRightPanel(event)) return true
        return leftBrowser.isVisible
    }

    // Writes the keys that the constructor and restoreSplit read back. The left destination is
    // saved only once the left nav host exists and has one.
    fun save(out: Bundle) {
        out.putBoolean("viewer.stacked", stacked)
        out.putBoolean(STATE_VISIBLE, isVisible)
        leftNavHost?.navController?.currentDestination?.let { destination ->
            out.putInt("viewer.leftDestination", destination.id)
        }
        out.putBoolean("viewer.leftBrowserVisible", leftBrowser.isVisible)
    }

    companion object {
        /**
         * Intent extra that opens the split on launch when no saved state exists.
         */
        const val EXTRA_OPEN_BROWSER = "viewer.openBrowser"
        private const val STATE_VISIBLE = "viewer.browserVisible"
        private const val TAG = "viewer.browser"
    }
}
