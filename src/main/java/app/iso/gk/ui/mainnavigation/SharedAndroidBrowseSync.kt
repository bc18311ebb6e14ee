/*
 * Keeps the collection's repeat-pass count and content-fit flag in step with the measured lazy
 * layout. syncContentFit first collapses extra passes when repeating is not allowed. It then
 * watches scrollRangeOf snapshots, reporting fit and updating passes only once the layout's item
 * total matches displayCount.
 */
package app.iso.gk.ui.mainnavigation

import androidx.compose.runtime.snapshotFlow
import app.obvoto.shared.screens.ForwardCollectionPositions

suspend fun SharedAndroidBrowseCollection.syncContentFit(
    showLoop: Boolean,
    count: Int
) {
    val canRepeat = ForwardCollectionPositions.canRepeat(showLoop, adapter.collectionContentCount)
    // With repeating off but more than one pass laid out, jump back to the first source item, or
    // index 0, keeping the current pixel offset.
    if (!canRepeat && passes > 1 && count > 0) {
        val target = firstSource() ?: 0
        passes = 1
        state.requestScrollToItem(target, state.firstVisibleItemScrollOffset)
    }
    snapshotFlow { scrollRangeOf(count) }.collect { range ->
        if (range.count == displayCount(count)) {
            onContentFits(range.originalFits || count == 0)
        }
        if (canRepeat && range.count == displayCount(count)) {
            passes = ForwardCollectionPositions.measuredPasses(
                count,
                passes,
                range.lastVisible,
                range.originalFits,
                range.canAdvance
            )
        }
    }
}

private fun SharedAndroidBrowseCollection.scrollRangeOf(count: Int): SharedAndroidBrowseCollection.ScrollRange {
    val layout = state.layoutInfo
    val visible = layout.visibleItemsInfo
    // The last item of the original (non-repeated) content, if it is on screen.
    val lastOriginal = visible.firstOrNull {
        it.index == count - 1
    }
    // Fits only when scrolled to the very top and the last original item's bottom edge lies within
    // the viewport minus end padding.
    val originalFits = state.firstVisibleItemIndex == 0 &&
        !state.canScrollBackward &&
        lastOriginal != null &&
        lastOriginal.offset.y + lastOriginal.size.height <=
        layout.viewportEndOffset - layout.afterContentPadding
    return SharedAndroidBrowseCollection.ScrollRange(
        count = layout.totalItemsCount,
        lastVisible = visible.lastOrNull()?.index,
        canAdvance = state.canScrollForward,
        originalFits = originalFits
    )
}

suspend fun SharedAndroidBrowseCollection.scrollToTarget(target: Int) {
    state.scrollToItem(target)
}
