/*
 * Shows a padded, full-width block of text inside content. With `announce` set, the text's
 * semantics node is marked as a polite live region, and accessibility services can then announce
 * changes to it.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

@Composable
/** In-content message; with [announce] it becomes a polite live region. */
fun NotebookMessage(
    text: String,
    modifier: Modifier = Modifier,
    style: androidx.compose.ui.text.TextStyle = MaterialTheme.typography.bodyMedium,
    announce: Boolean = false
) {
    // The block is remembered against `announce` only. When `announce` is false the block sets no
    // property.
    val semanticsBlock: SemanticsPropertyReceiver.() -> Unit = remember(announce) {
        {
            // A polite live region asks services to read changes after current speech ends,
            // without interrupting it.
            if (announce) liveRegion = LiveRegionMode.Polite
        }
    }
    // `semantics` is applied after `padding`, so its node covers the padded content.
    Text(
        text = text,
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 8.dp)
            .semantics(properties = semanticsBlock),
        style = style
    )
}
