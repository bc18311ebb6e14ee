package app.obvoto.shared.controls

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A single file row in the Quick Share window.
 *
 * @param state The view model for this file.
 * @param onOpen Invoked when the row is clicked; the row is not clickable
 *   when this is null.
 * @param thumbnail Slot for the thumbnail. Renders inside a 36.dp box.
 */
@Composable
fun QuickShareFileRow(
    state: QuickShareFileState,
    onOpen: (() -> Unit)?,
    modifier: Modifier = Modifier,
    thumbnail: @Composable () -> Unit,
) {
    // clickable comes before padding, so the vertical padding is part of the touch area.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .then(if (onOpen != null) Modifier.clickable(onClickLabel = "Open file", onClick = onOpen) else Modifier)
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A fixed box keeps the columns aligned across rows whatever the thumbnail slot draws.
        Box(modifier = Modifier.size(36.dp), contentAlignment = Alignment.Center) {
            thumbnail()
        }
        // weight(1f) gives this column whatever is left after the 36.dp thumbnail and the 110.dp
        // status text, so long names shrink rather than push the status off the row.
        Column(modifier = Modifier.weight(1f).padding(horizontal = 8.dp)) {
            // A long name stays on one line and ends in an ellipsis.
            Text(
                text = state.name,
                fontSize = 14.sp,
                maxLines = 1,
                softWrap = false,
                overflow = TextOverflow.Ellipsis,
            )
            // Progress bar centered vertically in a 12.dp block.
            Box(modifier = Modifier.fillMaxWidth().height(12.dp), contentAlignment = Alignment.Center) {
                LinearProgressIndicator(
                    progress = { state.progress },
                    modifier = Modifier
                        .fillMaxWidth()
                        .semantics { contentDescription = "${state.name} transfer progress" },
                )
            }
        }
        // Status and sizes are stacked on two lines; the 8.dp start padding is inside the 110.dp
        // width, which leaves 102.dp for text.
        Text(
            text = "${state.status}\n${state.sizes}",
            fontSize = 11.sp,
            modifier = Modifier.width(110.dp).padding(start = 8.dp),
        )
    }
}

/**
 * File thumbnail: shows the preview if there is one, otherwise the file icon.
 * Icons (no preview) are tinted with [fileIconTint] when it is specified.
 */
@Composable
fun QuickShareFileThumbnail(
    preview: Painter?,
    fileIcon: Painter,
    fileIconTint: Color = Color.Unspecified,
) {
    // Fills the box and crops overflow.
    val img = preview ?: fileIcon
    // Only the fallback icon is tinted; a preview keeps its own colors, and Color.Unspecified
    // applies no filter at all.
    val tintable = preview == null && fileIconTint.isSpecified
    Image(
        painter = img,
        contentDescription = null,
        modifier = Modifier.fillMaxSize(),
        contentScale = ContentScale.Crop,
        colorFilter = if (tintable) ColorFilter.tint(fileIconTint) else null,
    )
}
