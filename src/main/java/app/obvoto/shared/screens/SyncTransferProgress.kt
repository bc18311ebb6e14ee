/*
 * Turns a sync folder progress sample into a display state, then draws that state as an optional
 * title, a progress bar with a percent label, a counts and phase row, and a status line.
 * syncFolderProgressState is a pure function that decides every text and flag.
 * SyncTransferProgress only reads the resulting state: each part appears or hides depending on
 * showBar, showStatus and whether its string is empty.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.obvoto.shared.controls.OperationProgressBar
import app.obvoto.shared.controls.operationProgressFraction

internal fun syncFolderProgressState(
    active: Boolean,
    status: String,
    sample: SyncFolderProgressSample?,
    complete: Boolean = false,
    showStatus: Boolean = true,
    showIdleBar: Boolean = false,
): SyncTransferProgressState {
    // With no sample, only bar visibility, status and showStatus are set; every other field keeps
    // the state's defaults.
    if (sample == null) {
        return SyncTransferProgressState(
            showBar = active,
            status = status,
            showStatus = showStatus,
        )
    }

    // No known file total while running: show an indeterminate bar.
    val indeterminate = active && sample.total == 0
    val fraction = operationProgressFraction(
        sample.completed,
        sample.total,
        sample.bytes,
        sample.totalBytes,
        complete,
    )
    // A null fraction gives 0. Truncation rather than rounding means 0.996 becomes 99. The bar
    // fraction below is rebuilt from this percent (0.99), so the bar and its label always agree.
    val percent = fraction?.let { (100 * it).toInt() } ?: 0
    val preparing = active && sample.preparing
    // For example, 3 of 10 while preparing gives "3 / 10 files prepared". With no total but 5
    // completed, it gives "5 files verified".
    val counts = when {
        sample.total > 0 ->
            "${sample.completed} / ${sample.total} files" +
                if (preparing) " prepared" else ""
        sample.completed > 0 -> "${sample.completed} files verified"
        else -> "Checking folders…"
    }
    // Preparing takes priority over incoming. When inactive, the phase is empty, so the composable
    // leaves it out.
    val phase = when {
        preparing -> "Preparing"
        active && sample.incoming -> "Incoming sync"
        active -> "Syncing"
        else -> ""
    }
    // showIdleBar keeps the bar visible after the sync stops, so a finished fraction can still be
    // shown.
    return SyncTransferProgressState(
        showBar = active || showIdleBar,
        fraction = if (indeterminate) null else percent / 100f,
        percent = when {
            indeterminate -> "…"
            // The percent label appears only when a file total is known or the sync is marked
            // complete. Otherwise it stays empty and the label is skipped.
            sample.total > 0 || complete -> "$percent%"
            else -> ""
        },
        counts = counts,
        phase = phase,
        status = status,
        showStatus = showStatus,
    )
}

@Composable
internal fun SyncTransferProgress(
    state: SyncTransferProgressState,
    textStyle: TextStyle,
    activeColor: Color,
    trackColor: Color,
    modifier: Modifier = Modifier,
    name: String? = null,
    titleStyle: TextStyle = textStyle,
    barHeight: Dp = 6.dp,
    leading: (@Composable () -> Unit)? = null,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        name?.let {
            BasicText(
                text = it,
                modifier = Modifier.padding(bottom = 8.dp),
                style = titleStyle,
            )
        }
        if (state.showBar) {
            // Blank parts are dropped before joining. The status is included even when showStatus
            // hides the status text.
            val summary = listOf(
                state.status,
                state.percent,
                state.counts,
                state.phase,
            ).filter { it.isNotBlank() }.joinToString(", ")
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                leading?.invoke()
                // weight(1f) gives the bar whatever width remains after the leading content and
                // the percent label.
                OperationProgressBar(
                    state.fraction,
                    Modifier
                        .weight(1f)
                        .height(barHeight)
                        .semantics {
                            // The description is set only if some text exists, since showBar can
                            // be true while every part is blank.
                            if (summary.isNotEmpty()) contentDescription = summary
                        },
                    activeColor,
                    trackColor,
                )
                if (state.percent.isNotEmpty()) {
                    BasicText(
                        text = state.percent,
                        modifier = Modifier.padding(start = 12.dp),
                        style = textStyle,
                    )
                }
            }
        }
        if (state.counts.isNotEmpty() || state.phase.isNotEmpty()) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 4.dp, bottom = 8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Counts takes the remaining width, which pushes the phase to the row's end.
                BasicText(
                    text = state.counts,
                    modifier = Modifier.weight(1f).padding(end = 8.dp),
                    style = textStyle,
                )
                BasicText(
                    text = state.phase,
                    style = textStyle,
                )
            }
        }
        // The status text is capped at two lines and cut with an ellipsis.
        if (state.showStatus && state.status.isNotEmpty()) {
            BasicText(
                text = state.status,
                style = textStyle,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
        }
    }
}
