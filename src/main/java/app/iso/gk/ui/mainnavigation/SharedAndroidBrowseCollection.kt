/*
 * Drives a scrolling browse grid of adapter rows, optionally repeated over several passes when
 * looping is on, and hosts each row's RecyclerView holder inside an AndroidView. Callers work in
 * source positions, which are mapped to displayed grid indices in the pass nearest the first
 * visible item through ForwardCollectionPositions. Content watches the grid layout to report
 * whether the rows fit and to add a pass when a looping grid reaches its last item. Wheel ticks go
 * through a nested scroll dispatcher around the grid, so ancestors can take part before and after
 * the grid scrolls. close undoes the preference listener registration and drops any pending wheel
 * frame.
 */
package app.iso.gk.ui.mainnavigation

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.FrameLayout
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollDispatcher
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.recyclerview.widget.RecyclerView
import app.iso.gk.R
import app.iso.gk.utils.NavigationCustomization
import app.iso.gk.utils.WorkCoordinator
import app.obvoto.shared.controls.BrowseScrollRange
import app.obvoto.shared.gestures.columnPinch
import app.obvoto.shared.screens.BrowseScrollingGrid
import app.obvoto.shared.screens.ForwardCollectionPositions
import com.google.android.material.color.MaterialColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.WeakHashMap

/**
 * Shared grid model, gesture handling and loop logic for browse collections. Wheel input is
 * accumulated as it arrives and applied to the grid on the next animation frame.
 */
class SharedAndroidBrowseCollection(
    private val host: View,
    internal val adapter: AndroidBrowseRows,
    private val scope: CoroutineScope,
    initialPasses: Int,
    firstIndex: Int,
    firstOffset: Int,
    internal val onFirstVisible: () -> Unit,
    private val onRowsChanged: () -> Unit,
    private val onWidthChanged: (Int) -> Unit,
    private val folderAt: (Int?) -> String,
    private val onPinch: (String, Int) -> Unit,
    private val loopKey: String? = "FilesForwardLoop", private val columns: () -> Int = { 840 }, private val virtualSpans: Boolean = true,
    private val closeRows: () -> Unit,
    private val interactionEnabled: () -> Boolean = { true },
    internal val onContentFits: (Boolean) -> Unit = {},
    private val highlightThumbnail: Boolean = false,
) {
    // The initial index and offset are grid indices, including any pass offset, and are used as
    // given.
    val state = LazyGridState(firstIndex, firstOffset)

    // Set in onSizeChanged as the grid width minus 12dp, which matches the 6dp start and end
    // content padding, and never below 1.
    var width = 0
        private set
    // Never below 1; a value above 1 turns on repeating positions, and displayedPosition never
    // picks a pass at or beyond this count.
    var passes by mutableIntStateOf(initialPasses.coerceAtLeast(1))
        internal set
    // Both insets are added together as the grid's bottom content padding.
    var destinationInset by mutableIntStateOf(0)
    var selectionInset by mutableIntStateOf(0)
    // Read inside every item update, so bumping it rebinds the selection state of all composed
    // rows.
    var selectionRevision by mutableIntStateOf(0)

    // The connection consumes nothing; the dispatcher only offers wheel scroll to ancestors before
    // and after the grid takes its share.
    private val wheelDispatcher = NestedScrollDispatcher()
    private val wheelConnection = object : NestedScrollConnection {}

    /** Collapses high-rate scroll ticks into a single grid update per display frame. */
    private var pendingWheelDistance = 0f
    // Keeps at most one frame callback posted, however many ticks arrive before the next frame.
    private var wheelFrameScheduled = false
    // The flag and the sum are cleared before applying, so ticks arriving afterwards schedule a
    // fresh frame; when interaction is disabled the collected distance is discarded.
    private val applyWheelOnFrame = Runnable {
        wheelFrameScheduled = false
        val distance = pendingWheelDistance
        pendingWheelDistance = 0f
        if (interactionEnabled()) applyWheelDistance(distance)
    }

    // Bumped whenever the loop preference changes so the remembered loop setting is read again.
    private var loopRevision by mutableIntStateOf(0)
    // A displayed grid index, or -1 when no focus request is pending.
    private var focusIndex by mutableIntStateOf(-1)
    // The focus highlight shown on each view, with the foreground it replaced.
    private val focusHighlights = WeakHashMap<View, Pair<Drawable, Drawable?>>()
    // The listener is held in a field so it stays strongly reachable while registered with the
    // preferences.
    private val settings = host.context.getSharedPreferences("Settings", Context.MODE_PRIVATE)
    private val loopListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == loopKey) loopRevision++
    }

    // Balanced by the unregister call in close.
    init {
        settings.registerOnSharedPreferenceChangeListener(loopListener)
    }

    // Returns how far the item's top is scrolled above the viewport, e.g. an item whose top sits
    // at y = -30 gives 30, or null if the item is not laid out.
    fun visibleScrollOffset(position: Int) =
        state.layoutInfo.visibleItemsInfo.firstOrNull { it.index == displayedPosition(position) }
            ?.let { -it.offset.y }

    // The focus index is set before scrolling so that the item's update sees it once the item is
    // composed.
    fun focus(position: Int, offset: Int = 0) {
        focusIndex = displayedPosition(position)
        scrollTo(position, offset)
    }

    internal fun displayCount(count: Int) =
        ForwardCollectionPositions.count(count, repeating = passes > 1, passes = passes)

    // Yields null for a negative index, an empty collection, or a position that maps past the
    // source count, which the grid draws as a gap divider between passes.
    private fun sourceAt(index: Int, count: Int, repeating: Boolean = passes > 1) =
        index.takeIf { it >= 0 && count != 0 }?.let {
            ForwardCollectionPositions.source(it, count, repeating).takeIf { position -> position < count }
        }

    /** Reports the last measured width again. */
    fun refreshGeometry() = onWidthChanged(width)

    // Returns true when the tick was taken; the running sum is clamped to the host height, e.g.
    // with height 800, a sum of 700 plus 300 becomes 800, and a height of 0 is treated as 1.
    fun scrollByWheel(delta: Int) = if (!interactionEnabled() || !host.isAttachedToWindow || delta == 0) {
        false
    } else {
        val limit = host.height.coerceAtLeast(1).toFloat()
        pendingWheelDistance = (pendingWheelDistance + delta).coerceIn(-limit, limit)
        if (!wheelFrameScheduled) {
            wheelFrameScheduled = true
            host.postOnAnimation(applyWheelOnFrame)
        }
        true
    }

    // Traced with distance 100 and no ancestor consumption: requested is (0, -100), the grid gets
    // raw delta 100; if it uses 60, remaining is (0, -40) and is offered to ancestors after the
    // grid.
    private fun applyWheelDistance(distance: Float) {
        if (distance == 0f) return
        val requested = Offset(0f, -distance)
        val before = wheelDispatcher.dispatchPreScroll(requested, NestedScrollSource.UserInput)
        val afterGrid = state.dispatchRawDelta(-(requested - before).y)
        val remaining = requested - before - Offset(0f, -afterGrid)
        val after = wheelDispatcher.dispatchPostScroll(Offset(0f, -afterGrid), remaining, NestedScrollSource.UserInput)
        // Interaction is reported only when the ancestors or the grid actually moved.
        if (before.y + -afterGrid + after.y != 0f) WorkCoordinator.interaction()
    }

    // Passes offset 0, so the fraction advances by whole items and estimates the range from the
    // total and visible item counts.
    fun scrollFraction(): Float {
        val layout = state.layoutInfo
        val range = BrowseScrollRange.estimatedItems(
            layout.totalItemsCount,
            layout.visibleItemsInfo.size,
        )
        return range.fraction(
            state.firstVisibleItemIndex,
            0,
            state.canScrollBackward,
            state.canScrollForward,
        )
    }

    // Does nothing when the estimated range yields no target.
    fun scrollToFraction(fraction: Float) {
        val layout = state.layoutInfo
        val target = BrowseScrollRange.estimatedItems(
            layout.totalItemsCount,
            layout.visibleItemsInfo.size,
        ).target(fraction) ?: return
        state.requestScrollToItem(target.index, target.offset)
    }

    // Null when nothing is laid out or when the first visible item is a gap.
    fun firstSource() = if (state.layoutInfo.visibleItemsInfo.isEmpty()) null else
        sourceAt(state.firstVisibleItemIndex, adapter.collectionCount)

    // Out-of-range source positions are ignored; the scroll runs in the supplied scope since
    // scrollToItem suspends.
    fun scrollTo(position: Int, offset: Int = 0) {
        val count = adapter.collectionCount
        if (position !in 0 until count) return
        scope.launch { state.scrollToItem(displayedPosition(position), offset) }
    }

    // Picks the pass that holds the first visible item, capped at passes - 1, so the result stays
    // inside the copy the user is currently looking at.
    private fun displayedPosition(position: Int): Int {
        val count = adapter.collectionCount
        val pass = ForwardCollectionPositions.pass(
            state.firstVisibleItemIndex,
            count,
            repeating = passes > 1,
        ).coerceAtMost(passes - 1)
        return ForwardCollectionPositions.displayPosition(position, count, pass)
    }

    // Collapses the grid to one pass and drops any pending focus before jumping to index 0.
    fun resetToTop() {
        focusIndex = -1
        passes = 1
        state.requestScrollToItem(0)
    }

    // Stops pending wheel work first, then detaches the preference listener and closes the rows.
    fun close() {
        host.removeCallbacks(applyWheelOnFrame)
        wheelFrameScheduled = false
        pendingWheelDistance = 0f
        settings.unregisterOnSharedPreferenceChangeListener(loopListener)
        closeRows()
    }

    @Composable
    fun Content() {
        // The revision keys the cached identities and the effects below, so a new load rebinds and
        // re-reports.
        val loadRevision = adapter.collectionRevision
        val sourceRows = adapter.displayRows()
        // Reread only when the listener bumps loopRevision.
        val showLoop = remember(loopRevision) {
            loopKey != null && NavigationCustomization.loop(host.context, loopKey)
        }
        // Grows when passes increments, which extends the item count of the grid.
        val total = displayCount(sourceRows.size)
        val loop = passes > 1
        val keys = remember(loadRevision) {
            List(sourceRows.size) { adapter.displayIdentity(it) }
        }
        val density = LocalDensity.current
        // Runs once per load revision.
        LaunchedEffect(loadRevision) {
            onRowsChanged()
            onFirstVisible()
        }
        LaunchedEffect(loadRevision, showLoop, sourceRows.size) {
            // Reports whether the rows fit without scrolling and adds a pass once a looping grid reaches its end.
            snapshotFlow {
                val layout = state.layoutInfo
                val lastVisible = layout.visibleItemsInfo.lastOrNull()?.index
                // True only on a single pass that can scroll in neither direction.
                val originalFits = passes == 1 && !state.canScrollBackward && !state.canScrollForward
                ScrollRange(
                    layout.totalItemsCount,
                    lastVisible,
                    originalFits,
                    showLoop && sourceRows.isNotEmpty() && !originalFits &&
                        lastVisible != null && lastVisible >= layout.totalItemsCount - 1,
                )
            }.collect { range ->
                onContentFits(range.originalFits)
                // Adding a pass extends the item count, so the last visible item is no longer the
                // last item and canAdvance drops until the new end is reached.
                if (range.canAdvance) passes++
            }
        }
        // Any change of first index or offset reports the first visible row again.
        LaunchedEffect(Unit) {
            snapshotFlow { state.firstVisibleItemIndex to state.firstVisibleItemScrollOffset }
                .collect { onFirstVisible() }
        }
        val jobScope = rememberCoroutineScope()
        // Read on each recomposition.
        val spanCount = columns()
        BrowseScrollingGrid(
            columns = spanCount,
            state = state,
            modifier = Modifier.fillMaxSize().nestedScroll(wheelConnection, wheelDispatcher).onKeyEvent { event ->
                if (!interactionEnabled() || event.type != KeyEventType.KeyDown || total == 0) return@onKeyEvent false
                // Falls back to the first visible index when nothing is laid out.
                val visibleEnd = state.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: state.firstVisibleItemIndex
                // E.g. first visible 10 and last visible 25 gives a page of 15, so PageDown
                // targets 25; at least 1.
                val page = (visibleEnd - state.firstVisibleItemIndex).coerceAtLeast(1)
                val target = when (event.key) {
                    Key.MoveHome -> 0
                    Key.MoveEnd -> total - 1
                    Key.PageUp -> (state.firstVisibleItemIndex - page).coerceAtLeast(0)
                    Key.PageDown -> (state.firstVisibleItemIndex + page).coerceAtMost(total - 1)
                    else -> null
                }
                // The event counts as handled only when the key mapped to a target.
                target?.let { jobScope.launch { state.scrollToItem(it) } } != null
            }.focusable().onSizeChanged { size ->
                width = (size.width - with(density) { 12.dp.roundToPx() }).coerceAtLeast(1)
                onWidthChanged(width)
            }.columnPinch(
                { point ->
                    val row = state.layoutInfo.visibleItemsInfo
                        .firstOrNull { item ->
                            point.x >= item.offset.x && point.y >= item.offset.y &&
                                point.x < item.offset.x + item.size.width &&
                                point.y < item.offset.y + item.size.height
                        }
                    // Hit-tests visible items against the pinch point; a miss or a gap passes null
                    // to folderAt, and while interaction is disabled the lookup yields null.
                    if (interactionEnabled()) folderAt(row?.let { sourceAt(it.index, sourceRows.size, loop) }) else null
                },
                PointerEventPass.Initial,
                onPinch,
            ),
            contentPadding = PaddingValues(start = 6.dp, top = 6.dp, end = 6.dp, bottom = with(density) { (selectionInset + destinationInset).toDp() }),
            virtualSpans = virtualSpans,
        ) {
            // Keys prefix the pass so each repeated copy of a row stays distinct, e.g. "1:" plus
            // the row identity; gap items, and spans clamp row spans to 1..maxLineSpan with gaps
            // taking the full line.
            items(
                count = total,
                key = { index ->
                    val pass = ForwardCollectionPositions.pass(index, sourceRows.size, loop)
                    sourceAt(index, sourceRows.size, loop)?.let { "$pass:${keys[it]}" } ?: "gap:$pass"
                },
                span = { index ->
                    val source = sourceAt(index, sourceRows.size, loop)
                    val sourceSpan = source?.let { sourceRows[it].span.coerceIn(1, maxLineSpan) } ?: maxLineSpan
                    GridItemSpan(sourceSpan)
                },
                contentType = { index ->
                    sourceAt(index, sourceRows.size, loop)?.let(adapter::getItemViewType)
                },
            ) { index ->
                val source = sourceAt(index, sourceRows.size, loop)
                // A null source is a gap between passes and renders as a divider.
                if (source == null) {
                    Box(Modifier.fillMaxWidth().height(24.dp).padding(horizontal = 16.dp), Alignment.Center) {
                        HorizontalDivider(thickness = 4.dp)
                    }
                } else if (sourceRows[source].spacerBefore >= 0) {
                    // Rows with a spacerBefore value of 0 or more render as a zero-height spacer
                    // instead of a holder.
                    Spacer(Modifier.height(0.dp))
                } else {
                val type = adapter.getItemViewType(source)
                // Rows with a slot of 0 or more get a fixed height from collectionHeight,
                // converted from pixels to dp, and their item view fills it.
                val adHeight = sourceRows[source].takeIf { it.slot >= 0 }
                    ?.let { with(density) { adapter.collectionHeight(source).toDp() } }
                // Keying on the view type recreates the container and holder when the type
                // changes, rather than reusing a holder of another type.
                key(type) {
                AndroidView(
                    factory = { context ->
                        FrameLayout(context).also { container ->
                            val holder = adapter.createViewHolder(container, type)
                            // The holder lives in the container tag so that reset, release and
                            // update can find it.
                            container.tag = holder
                            container.addView(
                                holder.itemView,
                                FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.MATCH_PARENT,
                                    if (adHeight != null) FrameLayout.LayoutParams.MATCH_PARENT else FrameLayout.LayoutParams.WRAP_CONTENT,
                                ),
                            )
                        }
                    },
                    modifier = Modifier.fillMaxWidth().let { if (adHeight != null) it.height(adHeight) else it },
                    onReset = { container ->
                        adapter.onViewRecycled(container.tag as RecyclerView.ViewHolder)
                        container.setTag(R.id.albumLoopIdentity, null)
                    },
                    onRelease = { container -> adapter.onViewRecycled(container.tag as RecyclerView.ViewHolder) },
                    update = { container ->
                        val holder = container.tag as RecyclerView.ViewHolder
                        holder.itemView.setTag(R.id.albumLoopIdentity, index)
                        val boundIdentity = loadRevision to source
                        if (container.getTag(R.id.albumLoopIdentity) != boundIdentity) {
                            // Binds only when the load revision or source position changed; the
                            // container tag keeps that pair, while the item view tag under the
                            // same id keeps the displayed index.
                            adapter.onBindViewHolder(holder, source)
                            container.setTag(R.id.albumLoopIdentity, boundIdentity)
                        }
                        // Read so that selection changes run this update again.
                        @Suppress("UNUSED_EXPRESSION") selectionRevision
                        adapter.updateCollectionSelection(holder, source)
                        if (focusIndex == index) {
                            // Posted so focus is requested after layout.
                            val view = holder.itemView
                            view.post {
                                // Skips the focus if another request replaced it or the view was
                                // rebound to a different index meanwhile.
                                if (focusIndex == index && view.getTag(R.id.albumLoopIdentity) == index) {
                                    focusIndex = -1
                                    view.requestFocus()
                                    val highlightTarget = if (highlightThumbnail) view.findViewById<View>(R.id.thumbnail) else null
                                    val target = highlightTarget ?: view
                                    val active = focusHighlights[target]
                                    // If the target still shows an earlier highlight, the
                                    // foreground saved with it is kept, so repeated focus never
                                    // stores a highlight as the one to restore.
                                    val previous = if (active != null && target.foreground === active.first) active.second else target.foreground
                                    val highlight = GradientDrawable().apply {
                                        setColor(Color.TRANSPARENT)
                                        setStroke(
                                            with(density) { 3.dp.roundToPx() },
                                            MaterialColors.getColor(
                                                view,
                                                if (highlightThumbnail) R.attr.colorSecondaryContainer
                                                else R.attr.colorPrimary,
                                            ),
                                        )
                                    }
                                    target.foreground = highlight
                                    focusHighlights[target] = highlight to previous
                                    // After 2200 ms the saved foreground is restored, only if this
                                    // highlight is still the one shown.
                                    target.postDelayed({
                                        if (target.foreground === highlight) {
                                            target.foreground = previous
                                            focusHighlights.remove(target)
                                        }
                                    }, 2200)
                                }
                            }
                        }
                    },
                )
                }
                }
            }
        }
    }

    // Emitted from snapshotFlow; its data class equality means the collector runs only when one of
    // these values changes.
    internal data class ScrollRange(
        val count: Int,
        val lastVisible: Int?,
        val originalFits: Boolean,
        val canAdvance: Boolean,
    )
}
