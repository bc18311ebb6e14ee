/*
 * Draws two side-by-side action cards: one calls onAdd, and the other either opens an inline list
 * of background-check intervals or, when automatic checks are not allowed, calls onRestricted.
 * Choosing an interval passes its minute count to onSchedule, and the list closes only when that
 * call returns true. The expanded flag is the only local state. The label and the selected marker
 * are read from the caller's minutes, so they change only once the caller stores the new value and
 * recomposes.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

@Composable
fun OrganizerActions(
    minutes: Int,
    automaticAllowed: Boolean,
    onAdd: () -> Unit,
    onRestricted: () -> Unit,
    onSchedule: (Int) -> Boolean,
    addIcon: @Composable () -> Unit,
    scheduleIcon: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    textStyle: TextStyle = MaterialTheme.typography.labelLarge,
) {
    // rememberSaveable keeps the list open or closed across configuration changes; it starts
    // closed.
    var expanded by rememberSaveable { mutableStateOf(false) }
    val colors = MaterialTheme.colorScheme

    Column(modifier = modifier.fillMaxWidth()) {
        // IntrinsicSize.Min, combined with fillMaxHeight on each card, stretches the shorter card
        // to the taller one's height, for example when the schedule title wraps onto two lines.
        Row(
            modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            OrganizerActionCard(
                title = "Add rule",
                description = "Add rule",
                action = onAdd,
                modifier = Modifier.weight(1f).fillMaxHeight(),
                icon = addIcon,
                textStyle = textStyle,
            )

            // The restriction is checked first, so a user without permission sees the Pro label
            // even if minutes is 15. Zero shows Off, and any other value is printed as is, e.g. 30
            // gives "Every 30 minutes".
            val scheduleLabel = when {
                !automaticAllowed -> "Automatic checks · Pro"
                minutes == 0 -> "Background checks\nOff"
                else -> "Background checks\nEvery $minutes minutes"
            }
            // The description stays fixed while the visible title changes with the interval.
            OrganizerActionCard(
                title = scheduleLabel,
                description = "Background checks",
                action = {
                    if (automaticAllowed) expanded = !expanded else onRestricted()
                },
                modifier = Modifier.weight(1f).fillMaxHeight(),
                icon = scheduleIcon,
                textStyle = textStyle,
            )
        }

        // Checking automaticAllowed again hides the list if permission is withdrawn while expanded
        // is still true.
        if (expanded && automaticAllowed) {
            // Zero stands for Off. If minutes is not one of these four values, no option is marked
            // selected.
            listOf(0, 15, 30, 60).forEach { value ->
                OutlinedButton(
                    onClick = {
                        if (onSchedule(value)) {
                            // When onSchedule returns false, the list stays open so another
                            // interval can be chosen.
                            expanded = false
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 6.dp)
                        .semantics { selected = minutes == value },
                    shape = RoundedCornerShape(16.dp),
                ) {
                    Text(
                        text = if (value == 0) "Off" else "Every $value minutes",
                        style = textStyle.copy(color = colors.primary),
                    )
                }
            }
        }
    }
}

@Composable
fun OrganizerActionCard(
    title: String,
    description: String,
    action: () -> Unit,
    modifier: Modifier,
    icon: @Composable () -> Unit,
    textStyle: TextStyle,
) {
    val colors = MaterialTheme.colorScheme
    // The description is set as the button's content description, so it can differ from the
    // visible title.
    OutlinedButton(
        onClick = action,
        modifier = modifier
            .heightIn(min = 80.dp)
            .semantics { contentDescription = description },
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = colors.surfaceContainer,
            contentColor = colors.primary,
        ),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The fixed 26dp slot keeps titles at the same offset whatever icon each card is
            // given.
            Box(modifier = Modifier.size(26.dp), contentAlignment = Alignment.Center) {
                icon()
            }
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the title the remaining width, so long text wraps instead of
            // pushing the icon aside.
            Text(
                text = title,
                style = textStyle.copy(color = colors.primary),
                modifier = Modifier.weight(1f),
            )
        }
    }
}
