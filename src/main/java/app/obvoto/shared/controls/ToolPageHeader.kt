/*
 * Builds a page header on ScreenHeader: a labelled back action leads, the caller's actions trail,
 * and header sizing is applied on top of the caller's modifier.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

/** Header with a back action, a title and optional trailing actions. */
@Composable
fun ToolPageHeader(
    title: String,
    onBack: () -> Unit,
    backIcon: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    titleStyle: TextStyle = MaterialTheme.typography.titleLarge,
    backLabel: String = "Back",
    actions: @Composable RowScope.() -> Unit = {}
) {
    // The 56.dp minimum height and 4.dp horizontal padding are chained after the caller's
    // modifier, so the caller's modifiers wrap them. The back action carries backLabel, and the
    // 8.dp spacer separates it from the title. The actions lambda goes to trailing unchanged.
    ScreenHeader(
        title = title,
        titleStyle = titleStyle,
        modifier = modifier.heightIn(min = 56.dp).padding(horizontal = 4.dp),
        0.dp,
        leading = {
            HeaderAction(backLabel, onBack, icon = backIcon)
            Spacer(Modifier.width(8.dp))
        },
        trailing = actions
    )
}
