/*
 * Replaces the library layout's RecyclerView with a Compose grid, inside a host view that sits in
 * the swipe-refresh container. The grid takes its rows from the library adapter, or from a
 * sections wrapper when an album prefix adapter is given. Width changes and pinch steps come back
 * through local helpers. These compute column limits, save column counts and layout type, and then
 * ask the grid to refresh its geometry. Swipe-refresh, fast-scroll and the optional header column
 * controls all read the grid's scroll state, and the grid is returned after a first geometry
 * refresh.
 */
package app.iso.gk.ui.mainnavigation

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.rememberNestedScrollInteropConnection
import androidx.compose.ui.platform.ViewCompositionStrategy
import app.iso.gk.R
import app.iso.gk.adapter.AlbumAdapter
import app.iso.gk.adapter.LibraryAdapter
import app.iso.gk.databinding.LayoutLibraryBinding
import app.iso.gk.ui.custom.SharedHeaderMediaCounts
import app.iso.gk.ui.viewer.SplitPaneSettings
import app.iso.gk.utils.GridColumnTransition
import app.iso.gk.utils.LibraryViewType
import app.iso.gk.utils.SettingsSharedPrefs
import app.iso.gk.utils.SettingsSortTarget
import app.iso.gk.utils.WindowLayoutUtil
import app.obvoto.shared.gestures.BrowseColumnTransition
import kotlinx.coroutines.CoroutineScope

internal fun installSharedMediaCollection(
    binding: LayoutLibraryBinding,
    adapter: LibraryAdapter,
    scope: CoroutineScope,
    target: SettingsSortTarget,
    loopKey: String?,
    viewTag: String,
    passes: Int,
    firstIndex: Int,
    firstOffset: Int,
    onScroll: () -> Unit,
    onRowsChanged: () -> Unit,
    interactionEnabled: () -> Boolean,
    layout: () -> LibraryViewType = { SettingsSharedPrefs.getLibraryViewType(target, binding.root.context) },
    saveLayout: (LibraryViewType) -> Unit = { SettingsSharedPrefs.setLibraryViewType(target, it, binding.root.context) },
    prefix: AlbumAdapter? = null,
    showHeaderColumnControls: Boolean = false
): SharedAndroidBrowseCollection {
    val context = binding.root.context
    // The RecyclerView is detached so the host view can take its place as the swipe-refresh child
    // further down.
    binding.swipeRefresh.removeView(binding.recyclerView)
    SharedHeaderMediaCounts.install(binding.root)
    // This is lateinit because the host and the local helpers need grid before it is built; the
    // host gets a lambda, so it reads grid only when called.
    lateinit var grid: SharedAndroidBrowseCollection
    val host = SharedAndroidBrowseHost(context, { grid }, interactionEnabled)
    // With a prefix album adapter, its rows and the library adapter's rows are combined as
    // sections; otherwise the library adapter supplies all rows.
    val rows: AndroidBrowseRows = prefix?.let {
        AndroidBrowseSections(it, adapter)
    } ?: adapter
    // Converts pixels to dp, for example 1080 px at density 2.625 gives 411 dp. It falls back to
    // screenWidthDp while the width is still 0. When a split-pane browse side is present, the raw
    // maximum is fixed at 8 before displayMaximum adjusts it.
    fun maximumColumns(width: Int): Int {
        val dp = if (width > 0) (width / context.resources.displayMetrics.density).toInt() else context.resources.configuration.screenWidthDp
        val raw = if (SplitPaneSettings.browseSide(binding.root, target) != null) {
            8
        } else {
            GridColumnTransition.maximum(target, dp)
        }
        return GridColumnTransition.displayMaximum(target, context, raw)
    }
    // Walks up the parent views, and the first viewer browser host found decides from its own
    // width and height. With no such host, the multi-window state or the window-level fallback
    // decides.
    fun landscapeColumns(): Boolean {
        val fallback = WindowLayoutUtil.shouldUseLandscapeColumns(context)
        var parent = binding.root.parent
        while (parent is View) {
            if (parent.id == R.id.viewerBrowserHost || parent.id == R.id.viewerLeftBrowserHost) {
                return WindowLayoutUtil.useLandscapeColumns(parent.width, parent.height, fallback)
            }
            parent = parent.parent
        }
        return if (WindowLayoutUtil.isMultiWindow(context)) WindowLayoutUtil.multiWindowLandscape(context) else fallback
    }
    // Used as the grid's width callback. The prefix and the adapter get the same visible column
    // count, so both sections lay out in matching columns.
    fun updateGeometry(width: Int) {
        val media = layout()
        val columns = SplitPaneSettings.browseColumns(binding.root, target, landscapeColumns())
        val visible = BrowseColumnTransition.visibleColumns(media, columns, maximumColumns(width))
        prefix?.updateCollectionGeometry(width, visible)
        adapter.updateCollectionGeometry(width, visible)
    }
    // The current span is clamped to the maximum before stepping, and a null transition ignores
    // the pinch. Columns are saved per orientation, and the layout type is saved only when it
    // changed.
    fun stepColumns(step: Int) {
        if (!interactionEnabled()) return
        val media = layout()
        val maximum = maximumColumns(host.width)
        val span = adapter.span.coerceAtMost(maximum)
        val transition = GridColumnTransition.next(media, span, step, maximum) ?: return
        SplitPaneSettings.saveBrowseColumns(binding.root, target, landscapeColumns(), transition.columns)
        if (media != transition.layout) saveLayout(transition.layout)
        grid.refreshGeometry()
    }
    grid = SharedAndroidBrowseCollection(
        host = host,
        adapter = rows,
        scope = scope,
        initialPasses = passes,
        firstIndex = firstIndex,
        firstOffset = firstOffset,
        onFirstVisible = onScroll,
        onRowsChanged = onRowsChanged,
        onWidthChanged = ::updateGeometry,
        folderAt = { target.name },
        onPinch = { _, step -> stepColumns(step) },
        loopKey = loopKey,
        columns = { adapter.displayColumns },
        virtualSpans = false,
        closeRows = {
            prefix?.detachCollection()
            adapter.detachCollection()
        },
        interactionEnabled = interactionEnabled,
    )
    // Attached only after grid exists, because the prefix callback scrolls the grid.
    adapter.attachCollection(host)
    prefix?.attachCollection { grid.scrollTo(it) }
    val composeView = ComposeView(context).apply {
        tag = viewTag
        setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
        setContent {
            val nestedScrollConnection = rememberNestedScrollInteropConnection()
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .nestedScroll(nestedScrollConnection)
            ) {
                grid.Content()
            }
        }
    }
    host.addView(composeView, FrameLayout.LayoutParams(-1, -1))
    binding.swipeRefresh.addView(host, ViewGroup.LayoutParams(-1, -1))
    // Pull-to-refresh may start only when the grid cannot scroll backward, which means it is at
    // the top.
    binding.swipeRefresh.setOnChildScrollUpCallback { _, _ -> grid.state.canScrollBackward }
    binding.mediaFastScroll.bindToShared(
        bar = binding.appBar,
        scrollable = { interactionEnabled() && (grid.state.canScrollBackward || grid.state.canScrollForward) },
        fraction = grid::scrollFraction,
        scroll = grid::scrollToFraction
    )
    // The controls are shown only when the maximum is exactly 10. List layout reports -1 as its
    // column count.
    if (showHeaderColumnControls) {
        installExpandedMediaColumnControls(
            binding.appBar,
            binding.collapsingToolbar,
            show = { maximumColumns(host.width) == 10 },
            columns = { if (layout() == LibraryViewType.LIST) -1 else adapter.span },
            enabled = interactionEnabled,
        ) { stepColumns(it) }
    }
    // Computes the first geometry once adapters, views and callbacks are all in place.
    grid.refreshGeometry()
    return grid
}
