package app.obvoto.shared.controls

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Top band of the selection drawer: close button, selected-count title, and the mode
 * controls.
 *
 * The title sits beside the close button on the left. In the wide layout the groups
 * get their own full-width row below the header row.
 */
@Composable
fun SelectionDrawerHeader(
    count: String,
    closeDescription: String,
    onClose: () -> Unit,
    closeIcon: @Composable () -> Unit,
    modes: (@Composable () -> Unit)?,
    groups: @Composable (Modifier) -> Unit,
    compact: Boolean = false,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Only compact mode widens the end padding to 16dp. Both modes use 8dp at the start.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(start = 8.dp, top = 4.dp, end = if (compact) 16.dp else 8.dp, bottom = 4.dp),
            horizontalArrangement = Arrangement.Start, // Title sits next to the close button
            verticalAlignment = Alignment.CenterVertically,
        ) {
            HeaderAction(
                label = closeDescription,
                onClick = onClose,
                icon = closeIcon,
            )
            val titleModifier =
                if (compact) {
                    // Compact mode: count immediately adjacent to close button (no weight).
                    Modifier
                        .padding(start = 4.dp)
                        .widthIn(max = 100.dp)
                } else {
                    // Wide mode: title takes the remaining room so the mode controls stay at the end.
                    Modifier.weight(1f)
                }
            // Compact mode limits the title to one line within 100dp, so a long count ends in an
            // ellipsis. Wide mode lets it wrap onto as many lines as it needs.
            Text(
                text = count,
                modifier = titleModifier,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = if (compact) 1 else Int.MAX_VALUE,
            )
            // The Box is the only weighted child in compact mode, so it takes all the leftover
            // room. It also sits between the title and the mode controls even when it renders
            // nothing.
            if (compact) {
                // Compact mode: groups in the remaining space between title and
                // mode controls. The weighted Box takes whatever room remains
                // after close + title take their preferred width.
                Box(
                    modifier =
                        Modifier
                            .weight(1f)
                            .padding(horizontal = 4.dp)
                            .height(48.dp)
                            .fillMaxWidth(),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // In compact mode, groups render only when mode controls are supplied. Without
                    // modes, the 48dp box stays in the row but is empty.
                    if (modes != null) {
                        groups(Modifier.fillMaxSize())
                    }
                }
            }
            modes?.invoke() // Mode controls at the end of the row
        }
        // Wide mode renders groups whether or not modes is null, unlike the compact branch.
        if (!compact) {
            // wide mode: groups row occupies the full row width
            groups(Modifier.fillMaxWidth())
        }
    }
}
