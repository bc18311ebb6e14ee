/*
 * Wraps the Compose lazy vertical grid and lazy column so browse screens share one setup for
 * scroll state, padding and spacing. The grid puts the spacing between rows and between columns,
 * while the list puts it only between rows. Both keep reverseLayout set to false and leave the
 * items to the caller's scope lambda.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * The caller owns the grid state, so it can read or move the scroll position from outside this
 * function. The columns value goes to whichever GridCells variant is chosen.
 */
@Composable
internal fun BrowseScrollingGrid(
    columns: Int,
    state: LazyGridState,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(0.dp),
    spacing: Dp = 0.dp,
    virtualSpans: Boolean = false,
    content: LazyGridScope.() -> Unit,
) {
    // [virtualSpans] switches to proportional GridCells; otherwise a fixed column count is used.
    val cells = if (virtualSpans) ProportionalGridCells(columns) else GridCells.Fixed(columns)
    // Both arrangements get the same spacing, so a spacing of 4.dp leaves 4.dp gaps between rows
    // and between columns.
    LazyVerticalGrid(
        columns = cells,
        modifier = modifier,
        state = state,
        contentPadding = contentPadding,
        reverseLayout = false,
        verticalArrangement = Arrangement.spacedBy(spacing),
        horizontalArrangement = Arrangement.spacedBy(spacing),
        content = content,
    )
}

/**
 * Shared scrolling list with uniform vertical spacing.
 */
@Composable
internal fun BrowseScrollingList(
    state: LazyListState,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(0.dp),
    spacing: Dp = 0.dp,
    content: LazyListScope.() -> Unit,
) {
    // Only vertical spacing applies, because a column places its items in one vertical line.
    LazyColumn(
        modifier = modifier,
        state = state,
        contentPadding = contentPadding,
        reverseLayout = false,
        verticalArrangement = Arrangement.spacedBy(spacing),
        content = content,
    )
}
