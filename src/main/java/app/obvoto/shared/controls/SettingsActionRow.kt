/*
 * Draws one settings list entry: a full-width row at least 56dp tall with a title, an optional
 * detail line and a trailing element, then a divider beneath it. Descendant semantics are merged,
 * so accessibility services treat the row as a single element.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun SettingsActionRow(
    title: String,
    detail: String?,
    titleStyle: TextStyle,
    detailStyle: TextStyle,
    chevronColor: Color,
    dividerColor: Color,
    enabled: Boolean = true,
    chevron: Boolean = true,
    rowPadding: PaddingValues = PaddingValues(8.dp),
    trailing: (@Composable () -> Unit)? = null,
    onClick: (() -> Unit)?,
) {
    Column {
        // Clickable comes before padding, so the padded area is part of the touch target; when
        // onClick is null no click handler is attached and enabled has no effect.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp)
                .then(if (onClick != null) Modifier.clickable(enabled = enabled, role = Role.Button, onClick = onClick) else Modifier)
                .semantics(mergeDescendants = true) {}
                .padding(rowPadding),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1f gives the text column all the leftover width, which pushes the trailing
            // content to the end.
            Column(Modifier.weight(1f)) {
                BasicText(title, style = titleStyle)
                // A null, empty or whitespace-only detail adds no second line.
                if (!detail.isNullOrBlank()) {
                    BasicText(detail, style = detailStyle)
                }
            }
            // A trailing slot overrides the chevron, so chevron only matters when trailing is
            // null.
            if (trailing != null) {
                trailing()
            } else if (chevron) {
                // The glyph's semantics are cleared, so screen readers skip it.
                BasicText(
                    text = "›",
                    style = detailStyle.copy(color = chevronColor, fontSize = 24.sp),
                    modifier = Modifier.clearAndSetSemantics { },
                )
            }
        }
        // The divider sits outside the clickable Row, so it is not part of the touch target.
        HorizontalDivider(color = dividerColor)
    }
}
