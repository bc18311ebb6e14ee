/*
 * Draws a full-width text row that acts as a toggle button. The caller holds the `expanded` state
 * and changes it through `onToggle`. The row shows that state to sighted users with a glyph and to
 * accessibility services with a state description.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

@Composable
/** Clickable disclosure row with accessible expanded state and a 48dp minimum height. */
fun NotebookDisclosure(
    label: String,
    expanded: Boolean,
    onToggle: () -> Unit,
    modifier: Modifier = Modifier,
    textStyle: androidx.compose.ui.text.TextStyle = MaterialTheme.typography.bodySmall
) {
    val chevron = if (expanded) "\u2303" else "\u2304"
    val title = "$label  $chevron"
    // The lambda is remembered against both `label` and `expanded`. A new semantics block is built
    // only when one of them changes, and each new block reflects the current values.
    val semanticsBlock: SemanticsPropertyReceiver.() -> Unit = remember(label, expanded) {
        {
            contentDescription = label
            stateDescription = if (expanded) "Expanded" else "Collapsed"
        }
    }
    // Modifier order matters here. `heightIn` comes before `clickable`, so the whole 48dp-minimum
    // area takes taps. `wrapContentHeight` then centres the text vertically inside that height.
    // The horizontal padding sits inside the clickable area.
    Text(
        text = title,
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clickable(role = Role.Button, onClick = onToggle)
            .semantics(properties = semanticsBlock)
            .wrapContentHeight(Alignment.CenterVertically)
            .padding(horizontal = 20.dp),
        style = textStyle
    )
}
