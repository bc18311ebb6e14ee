/*
 * Stacks the header, profile, feedback, content and footer slots from top to bottom in a full-size
 * column, always in that order. Feedback and footer default to empty slots.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun VoiceRecorderLayout(
    header: @Composable () -> Unit,
    profile: @Composable () -> Unit,
    content: @Composable (Modifier) -> Unit,
    modifier: Modifier = Modifier,
    feedback: @Composable () -> Unit = {},
    footer: @Composable () -> Unit = {},
) {
    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The header strip is always 56dp tall, whatever header emits.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            header()
        }
        profile()
        feedback()
        // Weight only exists in ColumnScope, so the modifier is built here. Content must apply it
        // to take the leftover height, which keeps the footer at the bottom.
        content(Modifier
            .fillMaxWidth()
            .weight(1f))
        footer()
    }
}
