/*
 * Draws a rounded panel with a one-line header row and, only while expanded, a track area below
 * it. The caller owns the expanded flag, so the panel never toggles itself, and it supplies the
 * header actions and the track list as composable slots. The header's title area is clickable only
 * when onOpen is given.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun MusicPlayerQueuePanel(
    title: String,
    description: String,
    expanded: Boolean,
    actions: @Composable () -> Unit,
    tracks: @Composable () -> Unit,
    onOpen: (() -> Unit)?,
    modifier: Modifier = Modifier,
    backgroundColor: Color = MaterialTheme.colorScheme.surfaceContainer,
) {
    Column(
        modifier =
            modifier
                .background(backgroundColor, RoundedCornerShape(22.dp))
                .padding(start = 12.dp, top = 12.dp, end = 12.dp, bottom = 4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1 gives the title box all width the actions leave over, so a long title is
            // cut with an ellipsis instead of pushing the actions out. The 48 dp minimum height
            // sets the header's minimum touch height, and description becomes the box's content
            // description.
            Box(
                modifier =
                    Modifier
                        .weight(1f)
                        .heightIn(min = 48.dp)
                        .semantics { contentDescription = description }
                        .then(
                            if (onOpen != null) {
                                // When onOpen is null no click handler is attached, so the header
                                // is inert.
                                Modifier.clickable(onClick = onOpen)
                            } else {
                                Modifier
                            },
                        ),
                contentAlignment = Alignment.CenterStart,
            ) {
                Text(
                    text = title,
                    style = MaterialTheme.typography.bodyLarge.copy(fontSize = 18.sp),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
            // Actions sit after the weighted box, so they keep their natural width at the row's
            // end.
            actions()
        }
        // When collapsed, tracks are not composed at all, so any state inside them leaves the
        // composition.
        if (expanded) {
            // Weight 1 lets the track area take the column height left below the header.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                contentAlignment = Alignment.TopStart,
            ) {
                tracks()
            }
        }
    }
}
