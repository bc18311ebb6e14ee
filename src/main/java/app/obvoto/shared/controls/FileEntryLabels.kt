/*
 * Stacks a file entry's labels in one column: the title, an optional single-line path, an optional
 * gap, then FileEntrySummary, which receives the detail text as its fallback along with the parts
 * and icon. The title becomes clickable only when an open callback is given. The opt-in covers
 * combinedClickable.
 */
@file:OptIn(ExperimentalFoundationApi::class)

package app.obvoto.shared.controls

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.ExperimentalFoundationApi

/**
 * pathStyle defaults to detailStyle, so a path line matches the detail text unless styled
 * separately. The icon lambda is handed on to FileEntrySummary unchanged.
 */
@Composable
fun FileEntryLabels(
    title: String,
    detail: String,
    titleStyle: TextStyle,
    detailStyle: TextStyle,
    modifier: Modifier = Modifier,
    path: String? = null,
    pathStyle: TextStyle = detailStyle,
    titleLines: Int = 1,
    detailLines: Int = 1,
    detailGap: Dp = 0.dp,
    parts: List<FileSummaryPart> = emptyList(),
    onOpen: (() -> Unit)? = null,
    onLongClick: (() -> Unit)? = null,
    icon: @Composable (String) -> Unit = { name -> FileSummaryIcon(name) },
) {
    Column(modifier = modifier) {
        // onLongClick is used only in this branch, so a long-press handler has no effect unless
        // onOpen is also supplied.
        if (onOpen != null) {
            // The semantics label reads "Open " followed by the title, so a file titled
            // "notes.txt" is announced as "Open notes.txt".
            BasicText(
                text = title,
                modifier = Modifier
                    .fillMaxWidth()
                    .combinedClickable(
                        onClick = onOpen,
                        onLongClick = onLongClick,
                    )
                    .semantics { contentDescription = "Open $title" },
                style = titleStyle,
                maxLines = titleLines,
                overflow = TextOverflow.Ellipsis,
            )
        } else {
            BasicText(
                text = title,
                modifier = Modifier.fillMaxWidth(),
                style = titleStyle,
                maxLines = titleLines,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The path is capped at one line regardless of titleLines or detailLines and is ellipsized
        // when longer.
        if (path != null) {
            BasicText(
                text = path,
                modifier = Modifier.fillMaxWidth(),
                style = pathStyle,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Only a positive gap adds a Spacer, so the default 0.dp places the summary directly under
        // the title or path.
        if (detailGap > 0.dp) Spacer(Modifier.height(detailGap))
        FileEntrySummary(
            fallback = detail,
            style = detailStyle,
            modifier = Modifier.fillMaxWidth(),
            parts = parts,
            maxLines = detailLines,
            icon = icon,
        )
    }
}
