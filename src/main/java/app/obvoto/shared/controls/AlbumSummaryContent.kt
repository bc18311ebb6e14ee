/*
 * Lays out an album title above one row holding a total label and optional photo and video counts,
 * each count led by an icon the caller draws. The title wraps up to titleLines lines, then
 * ellipsizes, and each label carries a spoken description for accessibility.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun AlbumSummaryContent(
    title: String,
    total: String,
    photos: Int,
    videos: Int,
    titleStyle: TextStyle,
    countStyle: TextStyle,
    modifier: Modifier = Modifier,
    titleLines: Int = 2,
    icon: @Composable (isPhoto: Boolean, modifier: Modifier) -> Unit,
) = Column(modifier.fillMaxWidth()) {
    BasicText(title, style = titleStyle, maxLines = titleLines, overflow = TextOverflow.Ellipsis)
    Row(Modifier.fillMaxWidth().padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        // Weight 1f gives the total whatever width the counts leave, pushing the counts to the
        // row's end and making the total the text that ellipsizes when space runs short.
        BasicText(
            total,
            Modifier.weight(1f).padding(end = 4.dp).semantics { contentDescription = "Items: $total" },
            countStyle, maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        // A count of zero or below shows neither icon nor number. The icon lambda gets true for
        // photos and must apply the modifier it receives to get its 12dp size.
        if (photos > 0) {
            icon(true, Modifier.size(12.dp))
            BasicText(
                photos.toString(),
                Modifier.padding(start = 2.dp).semantics { contentDescription = "Photos: $photos" },
                countStyle, maxLines = 1,
            )
        }
        if (videos > 0) {
            // The start padding separates the video icon from the photo number, and it stays even
            // when no photo count is shown.
            icon(false, Modifier.padding(start = 4.dp).size(12.dp))
            BasicText(
                videos.toString(),
                Modifier.padding(start = 2.dp).semantics { contentDescription = "Videos: $videos" },
                countStyle, maxLines = 1,
            )
        }
    }
}
