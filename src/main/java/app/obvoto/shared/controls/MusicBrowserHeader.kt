package app.obvoto.shared.controls

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun MusicBrowserHeader(
    title: String,
    selected: String,
    onSelect: (String) -> Unit,
    compactDevice: Boolean,
    collapsed: Boolean,
    modifier: Modifier = Modifier,
    icon: @Composable (String, Modifier, Color) -> Unit,
) {
    Row(
        modifier = modifier.height(48.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The title is only shown inline when collapsed on a non-compact device
        if (collapsed && !compactDevice) {
            // The title keeps 16sp in its 140dp and ellipsizes on one line.
            BasicText(
                text = title,
                modifier = Modifier.width(140.dp),
                style = MaterialTheme.typography.titleMedium.copy(
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 16.sp,
                ),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Categories go compact when either the device is compact or the header is collapsed.
        // Weight 1f gives them whatever width the 140dp title leaves.
        MusicCategories(
            selected = selected,
            onSelect = onSelect,
            compact = compactDevice || collapsed,
            modifier = Modifier.weight(1f),
            icon = icon,
        )
    }
}
