package app.obvoto.shared.controls

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * One row of a browse list: the thumbnail, then the labels taking the rest of the width. The
 * trailing actions sit over the end of the row, centred, or in the bottom corner when
 * [bottomContent] is set (the caller leaves room for them through [contentPadding]). A selected
 * row is tinted with [selectionColor].
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun BrowseListLayout(
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    thumbnail: @Composable () -> Unit,
    labels: @Composable (Modifier) -> Unit,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(0.dp),
    selected: Boolean = false,
    selectionColor: Color = Color.Transparent,
    bottomContent: Boolean = false,
    trailing: (@Composable () -> Unit)? = null,
) {
    Box(modifier.combinedClickable(onClick = onClick, onLongClick = onLongClick)) {
        if (selected) Box(Modifier.matchParentSize().background(selectionColor))
        Row(
            Modifier.fillMaxSize().padding(contentPadding),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            thumbnail()
            labels(Modifier.weight(1f).padding(start = 12.dp))
        }
        if (trailing != null) {
            Box(Modifier.align(if (bottomContent) Alignment.BottomEnd else Alignment.CenterEnd)) { trailing() }
        }
    }
}
