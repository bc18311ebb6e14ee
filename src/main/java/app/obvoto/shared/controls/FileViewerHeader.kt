/*
 * Builds a file viewer's top bar as one full-width row: a back slot, a title column and an actions
 * slot. The title column shows the file name and, under it, one line of metadata. The header never
 * passes trailing metadata to the title column, so in the header that line appears only when the
 * metadata string is non-empty.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Only the title column is weighted, so the back and actions slots keep their measured widths and
 * the title gets all the space left in the row.
 */
@Composable
fun FileViewerHeader(
    name: String,
    metadata: String,
    titleStyle: TextStyle,
    metadataStyle: TextStyle,
    modifier: Modifier = Modifier,
    titleLines: Int = 1,
    titleOverflow: TextOverflow = TextOverflow.Ellipsis,
    textPadding: PaddingValues = PaddingValues(horizontal = 12.dp),
    back: @Composable () -> Unit,
    actions: @Composable RowScope.() -> Unit = {},
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        back()
        // Padding is applied after the weight, so textPadding narrows the text inside the title's
        // share of the row instead of adding to the row's width.
        ViewerTitleContent(
            name = name,
            metadata = metadata,
            titleStyle = titleStyle,
            metadataStyle = metadataStyle,
            modifier = Modifier
                .weight(1f)
                .padding(textPadding),
            titleLines = titleLines,
            overflow = titleOverflow,
        )
        actions()
    }
}

@Composable
fun ViewerTitleContent(
    name: String,
    metadata: String,
    titleStyle: TextStyle,
    metadataStyle: TextStyle,
    modifier: Modifier = Modifier,
    titleLines: Int = 1,
    overflow: TextOverflow = TextOverflow.Ellipsis,
    trailingMetadata: String? = null,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        // A long name is cut with the given overflow, an ellipsis by default.
        BasicText(
            text = name,
            style = titleStyle,
            overflow = overflow,
            maxLines = titleLines,
        )
        // This branch draws a row even when metadata is empty, so the trailing text still shows;
        // for example, empty metadata with trailing text "2 MB" shows only "2 MB".
        if (trailingMetadata != null) {
            // Metadata takes the remaining width; the trailing text keeps its own size.
            Row(verticalAlignment = Alignment.Top) {
                // With fill = false, short metadata takes only its own width, so the trailing text
                // sits right after it. Because a Row measures unweighted children first, long
                // metadata is the part that gets cut.
                BasicText(
                    text = metadata,
                    modifier = Modifier.weight(1f, fill = false),
                    style = metadataStyle,
                    overflow = overflow,
                    maxLines = 1,
                )
                BasicText(
                    text = trailingMetadata,
                    style = metadataStyle,
                    maxLines = 1,
                )
            }
        } else if (metadata.isNotEmpty()) {
            // With no trailing text and empty metadata, nothing is drawn here, so the column holds
            // only the title.
            BasicText(
                text = metadata,
                style = metadataStyle,
                overflow = overflow,
                maxLines = 1,
            )
        }
    }
}
