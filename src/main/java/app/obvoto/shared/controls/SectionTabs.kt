/*
 * Draws a full-width row of tabs, one per label, and reports taps through onSelect. It keeps no
 * selection state of its own, so the caller must pass the tapped label back as selected for the
 * highlight to move. Each tab is a column holding a tappable 48dp box and a thin underline strip
 * beneath it.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Section tabs row. All tabs share the weight-based layout so they fill
 * the whole width. Selected tab: full opacity + a 2dp accent underline.
 * Inactive: 0.65 opacity.
 */
@Composable
fun SectionTabs(
    labels: List<String>,
    selected: String,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
    textStyle: TextStyle = MaterialTheme.typography.labelLarge,
    accent: Color = MaterialTheme.colorScheme.primary,
    accessibilityLabel: ((String) -> String)? = null,
) {
    // Row + manual selectable() gives equal-weight tabs that fill the width.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .selectableGroup(),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Tabs are matched to selected by string equality, so duplicate labels all show as active
        // together, and a selected value not in labels leaves every tab inactive.
        labels.forEach { label ->
            val active = label == selected
            // When the callback is absent, no semantics modifier is added below, so the tab is
            // described only by its visible text.
            val ariaLabel = accessibilityLabel?.invoke(label)
            // weight(1f) splits the row width equally among the labels; for example, three labels
            // on a 360dp row get 120dp each, and the 4dp end padding sits inside each share as a
            // gap.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(end = 4.dp),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Top,
            ) {
                // selectable comes before padding, so the whole 48dp box, padding included, takes
                // taps, and onClick still fires when the tab is already active.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp)
                        .selectable(
                            selected = active,
                            role = Role.Tab,
                            onClick = { onSelect(label) },
                        )
                        .then(
                            if (ariaLabel != null) Modifier.semantics { contentDescription = ariaLabel }
                            else Modifier,
                        )
                        .padding(horizontal = 8.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // Color is always the accent and 13sp overrides any size in textStyle, so only
                    // the alpha tells active from inactive.
                    Text(
                        text = label,
                        style = textStyle.copy(color = accent, fontSize = 13.sp),
                        modifier = Modifier.alpha(if (active) 1f else 0.65f),
                        textAlign = TextAlign.Center,
                    )
                }
                // The strip is laid out for every tab and only its color changes, so switching
                // tabs never changes the row height.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(2.dp)
                        .background(if (active) accent else Color.Transparent),
                )
            }
        }
    }
}
