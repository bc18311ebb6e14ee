/*
 * Stacks the editor's slots top to bottom in one full-size column: a 56dp header row, a title
 * inset 16dp horizontally, then status, attachments, body and links. Body alone gets a weighted
 * modifier, so it takes the height the others leave.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Vertical arrangement of the note editor — the body takes the remaining height. */
@Composable
fun NoteEditorLayout(
    header: @Composable () -> Unit,
    title: @Composable () -> Unit,
    status: @Composable () -> Unit,
    attachments: @Composable () -> Unit,
    body: @Composable (Modifier) -> Unit,
    links: @Composable () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            header()
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            title()
        }
        status()
        attachments()
        // weight is only reachable inside the Column scope, so the modifier is built here; body
        // must apply it to stretch and push links to the bottom.
        body(
            Modifier
                .fillMaxWidth()
                .weight(1f),
        )
        // Defaults to an empty lambda, so without links the body reaches the column's bottom edge.
        links()
    }
}
