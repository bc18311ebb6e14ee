/*
 * Renders one tappable notebook list entry as a vertical stack that spans the full width and calls
 * onOpen when tapped. The title always shows, while the preview and date lines are added only when
 * their strings are non-empty, so blank values take no space. All three texts start from the
 * caller's textStyle and override only the size, plus the weight for the title.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Clickable notebook row: 18sp bold single-line title, optional
 * 2-line preview and optional date line.
 */
@Composable
fun NotebookRow(
    title: String,
    preview: String,
    date: String,
    onOpen: () -> Unit,
    modifier: Modifier = Modifier,
    textStyle: TextStyle = MaterialTheme.typography.bodyMedium,
) {
    // Because clickable comes before padding, the 20dp and 14dp insets are inside the tap target.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clickable(onClick = onOpen)
            .padding(horizontal = 20.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = title,
            style = textStyle.copy(fontSize = 18.sp, fontWeight = FontWeight.Bold),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        if (preview.isNotEmpty()) {
            // The 4dp vertical padding separates the preview from the title above and from any
            // date below.
            Text(
                text = preview,
                modifier = Modifier.padding(vertical = 4.dp),
                style = textStyle.copy(fontSize = 14.sp),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        if (date.isNotEmpty()) {
            // Unlike the title and preview, the date has no line limit, so a long value wraps.
            Text(
                text = date,
                style = textStyle.copy(fontSize = 12.sp),
            )
        }
    }
}
