/*
 * Lays out one full-width clickable header row in which the title column takes whatever width is
 * left, so the name and optional path are cut to one line while the slots, count and toggle keep
 * their own size. The file-level opt-in is there because combinedClickable is marked experimental.
 */
@file:OptIn(ExperimentalFoundationApi::class)

package app.obvoto.shared.controls

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.ExperimentalFoundationApi

/**
 * Section header row:
 * `[leading] [title, path] [status] count [toggle]`, with click and long-click handling.
 */
@Composable
fun PathGroupHeader(
    name: String,
    path: String?,
    count: String,
    titleStyle: TextStyle,
    pathStyle: TextStyle,
    countStyle: TextStyle,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(0.dp),
    gap: Dp = 0.dp,
    countGap: Dp = 8.dp,
    overflow: TextOverflow = TextOverflow.Ellipsis,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null,
    leading: @Composable RowScope.() -> Unit = {},
    status: @Composable RowScope.() -> Unit = {},
    toggle: @Composable RowScope.() -> Unit = {},
) {
    // Padding is applied after combinedClickable, so the padded margin is still part of the touch
    // target. When onLongClick is null, only plain clicks are handled.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .padding(contentPadding),
        horizontalArrangement = Arrangement.spacedBy(gap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        leading()
        // Weight 1f is measured after the other children, so this column shrinks first and its
        // texts overflow rather than pushing the count off the row.
        Column(modifier = Modifier.weight(1f)) {
            BasicText(
                text = name,
                modifier = Modifier.fillMaxWidth(),
                style = titleStyle,
                maxLines = 1,
                overflow = overflow,
            )
            // A null path leaves out the second line entirely, so the row is only as tall as the
            // title.
            if (path != null) {
                BasicText(
                    text = path,
                    modifier = Modifier.fillMaxWidth(),
                    style = pathStyle,
                    maxLines = 1,
                    overflow = overflow,
                )
            }
        }
        status()
        // Gap and countGap add together here. With gap 0 dp and the default countGap, the count
        // sits 8 dp after the status slot.
        BasicText(
            text = count,
            modifier = Modifier.padding(start = countGap),
            style = countStyle,
            maxLines = 1,
        )
        // The toggle slot comes last, so it stays at the trailing edge.
        toggle()
    }
}
