/*
 * Wraps a lazy vertical grid with a fixed column count and equal gaps between cells, emitting
 * itemCount cells by index through itemContent. The caller owns the scroll state and may supply an
 * index-to-key function; each cell receives only its index, so the caller looks up its own data.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
internal fun ViewerThumbnailGrid(
    itemCount: Int,
    columns: Int,
    state: LazyGridState,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(0.dp),
    horizontalSpacing: Dp = 3.dp,
    verticalSpacing: Dp = 3.dp,
    key: ((Int) -> Any)? = null,
    itemContent: @Composable (Int) -> Unit,
) {
    LazyVerticalGrid(
        columns = GridCells.Fixed(columns),
        modifier = modifier,
        state = state,
        contentPadding = contentPadding,
        horizontalArrangement = Arrangement.spacedBy(horizontalSpacing),
        verticalArrangement = Arrangement.spacedBy(verticalSpacing),
    ) {
        // A null key falls back to position-based keys; a supplied key must be unique per index so
        // cells keep their state across reorders.
        items(
            count = itemCount,
            key = key,
        ) { index ->
            itemContent(index)
        }
    }
}
