/*
 * Renders an album as three single-line rows: title, path, and a detail line followed by optional
 * photo and video counts. The caller's icon lambda draws each count's glyph, receiving true for
 * the photo glyph and false for the video one, plus the size and padding to apply.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.layout.Arrangement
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

/** Compact album summary: title, path, and a detail row with photo and video counts. */
@Composable
fun AlbumListSummary(
    title: String,
    path: String,
    detail: String,
    photos: Int,
    videos: Int,
    titleStyle: TextStyle,
    detailStyle: TextStyle,
    modifier: Modifier = Modifier,
    icon: @Composable (photo: Boolean, modifier: Modifier) -> Unit
) {
    Column(modifier, Arrangement.Center, Alignment.Start) {
        BasicText(title, Modifier.fillMaxWidth(), titleStyle, overflow = TextOverflow.Ellipsis, maxLines = 1)
        BasicText(path, Modifier.fillMaxWidth(), detailStyle, overflow = TextOverflow.Ellipsis, maxLines = 1)
        Row(Modifier.fillMaxWidth(), Arrangement.Start, Alignment.CenterVertically) {
            // Weight 1f gives the detail text all width left after the counts, so it is truncated
            // first while the counts stay right-aligned.
            BasicText(detail, Modifier.weight(1f), detailStyle, overflow = TextOverflow.Ellipsis, maxLines = 1)
            // Counts of zero or below hide both the icon and the number.
            if (photos > 0) {
                icon(true, Modifier.size(15.dp))
                // Screen readers hear "Photos: 12" rather than a bare "12".
                BasicText(photos.toString(), Modifier.padding(start = 3.dp).semantics(mergeDescendants = false) {
                    contentDescription = "Photos: $photos"
                }, detailStyle, maxLines = 1)
            }
            if (videos > 0) {
                // The 8dp gap separates the video pair from the photo count, but it also applies
                // when photos are hidden.
                icon(false, Modifier.padding(start = 8.dp).size(15.dp))
                BasicText(videos.toString(), Modifier.padding(start = 3.dp).semantics(mergeDescendants = false) {
                    contentDescription = "Videos: $videos"
                }, detailStyle, maxLines = 1)
            }
        }
    }
}
