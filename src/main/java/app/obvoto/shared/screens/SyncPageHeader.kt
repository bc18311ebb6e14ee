/*
 * Builds the shared layout for the Sync screen: a title header with tabs, a frame that places
 * header, status, body and footer, an optional pull-to-refresh wrapper, and a scrolling column
 * that also responds to mouse wheels. Tab choices made by tapping a label or by swiping are both
 * turned back into a SyncPage and passed to the caller's onSelect, which owns the current page.
 * SyncPageFrame uses SyncPageHeader, and SyncScrollingPage relies on syncVerticalScroll, which
 * feeds one ScrollState to both syncWheel and verticalScroll.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import app.obvoto.shared.controls.ScreenHeader
import app.obvoto.shared.controls.SectionTabs
import app.obvoto.shared.gestures.adjacentTabSwipe

import kotlinx.coroutines.launch

import kotlin.math.abs

@Composable
internal fun Modifier.syncTabSwipe(
    page: SyncPage, onSelect: (SyncPage) -> Unit
): Modifier {
    // indexOf returns -1 for a page that is not among the tabs, and in that case the modifier
    // comes back unchanged, with no swipe handling.
    val index = SyncPage.tabs.indexOf(page).takeIf { it >= 0 } ?: return this

    // The callback is remembered against onSelect so that it keeps the same identity across
    // recompositions. It turns the index reported by the swipe back into the tab at that position.
    return adjacentTabSwipe(
        index = index, count = SyncPage.tabs.size, onSelect = remember(onSelect) {
            { newIndex -> onSelect(SyncPage.tabs[newIndex]) }
        })
}

@Composable
internal fun SyncPageHeader(
    title: String,
    currentPage: SyncPage,
    titleStyle: TextStyle,
    onSelect: (SyncPage) -> Unit,
    titlePadding: Dp = 12.dp,
    tabsStyle: TextStyle = MaterialTheme.typography.labelLarge,
    accent: Color = MaterialTheme.colorScheme.primary,
    back: @Composable () -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        ScreenHeader(
            title = title,
            titleStyle = titleStyle,
            titlePadding = titlePadding,
            leading = back
        )

        // Tabs are matched by label, so when two tabs share a label the first one wins. A label
        // that matches no tab is ignored.
        SectionTabs(
            labels = SyncPage.tabs.map(SyncPage::label),
            selected = currentPage.label,
            onSelect = remember(onSelect) {
                { label ->
                    SyncPage.tabs.firstOrNull { it.label == label }?.let(onSelect)
                    // The explicit Unit makes the lambda return Unit instead of the nullable
                    // result of the safe call.
                    Unit
                }
            },
            textStyle = tabsStyle,
            accent = accent
        )
    }
}

@Composable
internal fun SyncPageFrame(
    page: SyncPage,
    titleStyle: TextStyle,
    onSelect: (SyncPage) -> Unit,
    back: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    inlineHeader: Boolean = false,
    titlePadding: Dp = 12.dp,
    tabsStyle: TextStyle = MaterialTheme.typography.labelLarge,
    accent: Color = MaterialTheme.colorScheme.primary,
    status: @Composable () -> Unit = {},
    footer: @Composable () -> Unit = {},
    body: @Composable (Modifier, @Composable () -> Unit) -> Unit
) {
    // The header is held as a lambda so it can be drawn either above the body or handed to the
    // body to place itself.
    val header: @Composable () -> Unit = {
        SyncPageHeader(
            title = "Sync",
            currentPage = page,
            titleStyle = titleStyle,
            onSelect = onSelect,
            titlePadding = titlePadding,
            tabsStyle = tabsStyle,
            accent = accent,
            back = back
        )
    }
    val noHeader: @Composable () -> Unit = {}

    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // When inlineHeader is false, the header is drawn here and the body receives the empty
        // noHeader. When it is true, nothing is drawn here and the body must call the header it
        // receives.
        if (!inlineHeader) header()
        status()
        // weight(1f) lets the body take whatever height the header, status and footer leave free.
        body(
            Modifier
                .weight(1f)
                .fillMaxWidth(), if (inlineHeader) header else noHeader
        )
        footer()
    }
}

@Composable
@OptIn(ExperimentalMaterial3Api::class)
internal fun SyncPullToRefresh(
    page: SyncPage, modifier: Modifier, refresh: suspend () -> Unit, content: @Composable (Modifier) -> Unit
) {
    // Only DEVICES and FOLDERS get pull-to-refresh. Every other page is drawn with the caller's
    // modifier unchanged.
    if (page != SyncPage.DEVICES && page != SyncPage.FOLDERS) {
        content(modifier)
        return
    }

    val scope = rememberCoroutineScope()
    // The flag is keyed on page, so switching between DEVICES and FOLDERS starts with a fresh
    // false state.
    val refreshing = remember(page) { mutableStateOf(false) }
    val onRefresh = remember(refreshing, scope, refresh) {
        {
            // This guard stops a second pull from launching another refresh while one is still
            // running.
            if (!refreshing.value) {
                refreshing.value = true
                scope.launch {
                    try {
                        refresh()
                    } finally {
                        // Clearing the flag in finally hides the indicator even when refresh
                        // throws or the coroutine is cancelled.
                        refreshing.value = false
                    }
                }
            }
        }
    }

    PullToRefreshBox(
        isRefreshing = refreshing.value, onRefresh = onRefresh, modifier = modifier
    ) {
        // The caller's modifier is already applied to the box, so the content just fills the box.
        content(Modifier.fillMaxSize())
    }
}

@Composable
internal fun SyncScrollingPage(
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(),
    spacing: Dp = 0.dp,
    header: @Composable () -> Unit = {},
    content: @Composable () -> Unit
) {
    // Scrolling is applied before padding, so the padding scrolls along with the content.
    Column(
        modifier = modifier
            .syncVerticalScroll()
            .padding(contentPadding),
        verticalArrangement = Arrangement.spacedBy(spacing),
        horizontalAlignment = Alignment.Start
    ) {
        header()
        content()
    }
}

@Composable
internal fun Modifier.syncVerticalScroll(): Modifier {
    val scrollState = rememberScrollState()
    // The wheel handler and verticalScroll share one state, so wheel ticks move the same scroll
    // position that touch dragging moves.
    return syncWheel(scrollState).verticalScroll(scrollState)
}

// Scrolls the state by mouse-wheel ticks (48dp per unit of the dominant axis)
// and consumes the event only when the state actually moved.
internal fun Modifier.syncWheel(state: ScrollableState): Modifier = pointerInput(state) {
    awaitPointerEventScope {
        while (true) {
            // Reading on the Initial pass lets this handler see wheel events before the children
            // inside it do.
            val event = awaitPointerEvent(PointerEventPass.Initial)
            if (event.type != PointerEventType.Scroll) continue
            val changed = event.changes.firstOrNull { !it.isConsumed } ?: continue
            val horizontal = changed.scrollDelta.x
            val vertical = changed.scrollDelta.y
            // The larger axis wins. For example, x = 2 and y = -1 gives a delta of 2, and at
            // density 2 that dispatches 48 × 2 × 2 = 192 px.
            val delta = if (abs(vertical) >= abs(horizontal)) vertical else horizontal
            if (delta == 0f) continue

            // dispatchRawDelta returns 0 at a scroll edge, so the event is left unconsumed for an
            // outer scroller to use.
            val consumed = state.dispatchRawDelta(48.dp.toPx() * delta)
            if (consumed != 0f) {
                event.changes.forEach { it.consume() }
            }
        }
    }
}
