/*
 * Draws a one-row screen header with three parts in order: a back action, a column with the list
 * title above the profile text, and trailing content that the caller supplies. The title sits on a
 * single line, scrolls as a marquee and calls onRename when tapped. The back action passes onBack
 * and backIcon to HeaderAction with the label "Back". Both text styles can be overridden and
 * default to the theme's type sizes.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun TodoEditorHeader(
    title: String,
    profile: String,
    onBack: () -> Unit,
    onRename: () -> Unit,
    modifier: Modifier = Modifier,
    titleStyle: TextStyle = MaterialTheme.typography.titleLarge.copy(fontSize = 21.sp, fontWeight = FontWeight.Bold),
    profileStyle: TextStyle = MaterialTheme.typography.bodySmall.copy(fontSize = 12.sp),
    backIcon: @Composable () -> Unit,
    trailing: @Composable RowScope.() -> Unit = {},
) {
    // The row is at least 72 dp tall, so it can grow when larger text styles need more room, and
    // its children are centred vertically.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 72.dp)
            .padding(start = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        HeaderAction(label = "Back", onClick = onBack, icon = backIcon)

        // weight(1f) gives this column all the width left after the back action and the trailing
        // content are measured, so a long title shrinks here instead of pushing trailing items out
        // of the row.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(start = 8.dp, top = 4.dp, end = 12.dp, bottom = 4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                title,
                modifier = Modifier
                    .fillMaxWidth()
                    .basicMarquee(iterations = Int.MAX_VALUE)
                    .clickable(onClick = onRename)
                    .semantics(mergeDescendants = false) {
                        // Sets the description "List name" on the clickable title node, and
                        // mergeDescendants = false keeps this node from merging with its children.
                        contentDescription = "List name"
                    },
                maxLines = 1,
                style = titleStyle,
            )

            Text(profile, maxLines = 1, style = profileStyle)
        }

        // Trailing content runs in RowScope, so callers can use weight or align on their own
        // items, and by default it draws nothing.
        trailing()
    }
}
