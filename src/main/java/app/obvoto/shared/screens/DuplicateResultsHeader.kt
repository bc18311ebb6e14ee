package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** The duplicate results toolbar: the scan's title and totals, and a refresh button. */
@Composable
fun DuplicateResultsHeader(
    title: String,
    totals: DuplicateScanTotals,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The size line is empty until the scan has a total.
            if (totals.size.isNotEmpty()) Text(totals.size, style = MaterialTheme.typography.bodySmall, maxLines = 1)
            totals.filesAndBytes?.let { Text(it, style = MaterialTheme.typography.bodySmall, maxLines = 1) }
        }
        IconButton(onClick = onRefresh, modifier = Modifier.size(48.dp)) {
            Icon(Icons.Outlined.Refresh, contentDescription = "Refresh results")
        }
    }
}

/** Label of the all-results button at the head of the batch strip. */
@Composable
internal fun AllResultsLabel() = Text("All results", maxLines = 1)

/** Label of the all-results button pinned beside the strip, which stays in view while it scrolls. */
@Composable
internal fun PinnedAllResultsLabel() = Text("All results", maxLines = 1, overflow = TextOverflow.Ellipsis)

/** Label of the button that leaves a batch for the combined results. */
@Composable
internal fun BackToAllLabel() = Text("Back to all results")
