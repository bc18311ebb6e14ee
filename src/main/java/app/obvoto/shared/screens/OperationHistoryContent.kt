/*
 * Renders a list of records grouped by day, with caller-supplied controls above and a footer
 * below. OperationHistoryContent prints a day header above each record whose day differs from the
 * one before, then passes the record's event to the caller's lambda to draw it.
 * OperationHistoryEntry is one such body: a title, a summary and optional content, and it can be
 * tapped. Records must arrive sorted so that equal days sit together, or the same day header
 * repeats.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun <T> OperationHistoryContent(
    records: List<OperationHistoryRecord<T>>,
    modifier: Modifier = Modifier,
    dayStyle: TextStyle = MaterialTheme.typography.labelLarge,
    dayPadding: PaddingValues = PaddingValues(vertical = 8.dp),
    itemSpacing: Dp = 0.dp,
    controls: @Composable () -> Unit = {},
    empty: @Composable () -> Unit = {},
    footer: @Composable () -> Unit = {},
    record: @Composable (T) -> Unit,
) {
    Column(modifier = modifier) {
        controls()
        // The weight gives the list the height left after controls and footer, so the footer stays
        // at the bottom instead of following the last record.
        LazyColumn(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(itemSpacing),
            content = {
                if (records.isEmpty()) {
                    // When there are no records, the empty slot is the only item in the list.
                    item {
                        empty()
                    }
                }

                itemsIndexed(records, key = { _, item -> item.key }) { index, item ->
                    // Show the day header only when the day changes from the previous record
                    if (index == 0 || records[index - 1].day != item.day) {
                        // The header belongs to the same item as its record, so the two scroll
                        // together. For days A, A, B, headers appear at indices 0 and 2.
                        Text(
                            text = item.day,
                            modifier = Modifier.padding(dayPadding),
                            style = dayStyle,
                        )
                    }

                    // Each record's key must be unique, since LazyColumn rejects duplicate item
                    // keys.
                    record(item.event)
                }
            },
        )

        footer()
    }
}

@Composable
fun OperationHistoryEntry(
    title: String,
    summary: String,
    modifier: Modifier = Modifier,
    titleStyle: TextStyle = MaterialTheme.typography.titleMedium,
    summaryStyle: TextStyle = MaterialTheme.typography.bodyMedium,
    labelPadding: PaddingValues = PaddingValues(),
    onOpen: (() -> Unit)? = null,
    content: @Composable () -> Unit = {},
) {
    // The caller's modifier comes after clickable, so its padding falls inside the tappable area.
    // A null onOpen adds no click handling.
    Column(
        modifier = Modifier.fillMaxWidth()
            .then(if (onOpen != null) Modifier.clickable(onClick = onOpen) else Modifier)
            .then(modifier),
    ) {
        Text(
            modifier = Modifier.padding(labelPadding),
            text = title,
            style = titleStyle,
        )

        Text(
            modifier = Modifier.padding(labelPadding),
            text = summary,
            style = summaryStyle,
        )

        content()
    }
}
