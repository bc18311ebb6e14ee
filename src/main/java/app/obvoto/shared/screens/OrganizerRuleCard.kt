/*
 * Draws one organizer rule as a rounded Compose card. The card holds an enable toggle with an
 * overflow button, the description, an optional progress section, From and To buttons, the scope,
 * and a bottom row with Edit and Run. Every button goes through action, so state.actionsEnabled
 * disables all of them at once, and every plain text goes through label. The card's only local
 * state is whether the overflow Edit and Remove row is open, and it is saved per rule id.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.obvoto.shared.controls.SettingsToggleRow

/**
 * Renders one organizer rule.
 *
 * Its only inputs are the rule state and callbacks. The caller supplies the text and
 * toggle styles and the optional progress preview.
 */
@Composable
fun OrganizerRuleCard(
    state: OrganizerRuleCardState,
    onEnabled: (Boolean) -> Unit,
    onEdit: () -> Unit,
    onRemove: () -> Unit,
    onRun: () -> Unit,
    modifier: Modifier = Modifier,
    textStyle: TextStyle = MaterialTheme.typography.bodyMedium,
    toggleStyle: TextStyle = MaterialTheme.typography.bodyLarge,
    preview: (@Composable () -> Unit)? = null,
) = with(MaterialTheme.colorScheme) {
    // Keyed on state.id, so a card reused for a different rule starts closed. rememberSaveable
    // also keeps the open flag across recreation, such as a screen rotation.
    var actions by rememberSaveable(state.id) { mutableStateOf(false) }
    Surface(modifier.fillMaxWidth(), RoundedCornerShape(18.dp), surfaceContainer) {
        Column(Modifier.padding(horizontal = 20.dp, vertical = 8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                SettingsToggleRow(
                    title = state.title, checked = state.enabled, enabled = state.actionsEnabled,
                    textStyle = toggleStyle, active = primary, onActive = onPrimary,
                    inactive = surfaceVariant, onInactive = onSurfaceVariant, outline = outline,
                    modifier = Modifier.weight(1f), minHeight = 48.dp,
                    onChange = onEnabled,
                )
                // Each tap flips the actions flag, which shows or hides the Edit and Remove row
                // below. The 48dp size gives the small dot icon a full touch target.
                IconButton(
                    { actions = !actions },
                    Modifier.size(48.dp).semantics {
                        contentDescription = "Rule actions for ${state.title}"
                    },
                ) {
                    Canvas(Modifier.size(24.dp)) {
                        // Draws three dots of 2dp radius, centred horizontally at 6, 12 and 18 dp
                        // inside the 24dp canvas, which makes a vertical ellipsis.
                        listOf(6f, 12f, 18f).forEach { y ->
                            val color = if (textStyle.color == Color.Unspecified) onSurface else textStyle.color
                            drawCircle(color, 2.dp.toPx(), Offset(size.width / 2, y.dp.toPx()))
                        }
                    }
                }
            }
            // The two buttons share the width equally through weight 1 each, with an 8dp gap after
            // Edit.
            if (actions) Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                action(state, textStyle, Modifier.weight(1f).padding(end = 8.dp),
                    "Edit", onEdit)
                action(state, textStyle, Modifier.weight(1f), "Remove", onRemove)
            }
            // The description is set at 14sp, and the other labels use label's default of 13sp.
            label(textStyle, state.description, 14)
            if (state.showProgress) Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                preview?.invoke()
                Column(Modifier.weight(1f)) {
                    label(textStyle, state.count)
                    val progressModifier = Modifier.fillMaxWidth().height(6.dp).semantics {
                        contentDescription = state.count
                    }
                    // The indeterminate bar takes no progress value. The determinate bar clamps
                    // progress to the range 0 to 1, so 1.3 draws a full bar and -0.2 an empty one.
                    // A zero gap and an empty stop indicator leave one plain continuous bar.
                    if (state.indeterminate) LinearProgressIndicator(
                        modifier = progressModifier, color = primary, trackColor = outline.copy(.25f), strokeCap = StrokeCap.Butt,
                    ) else LinearProgressIndicator(
                        progress = { state.progress.coerceIn(0f, 1f) },
                        modifier = progressModifier, color = primary, trackColor = outline.copy(.25f),
                        strokeCap = StrokeCap.Butt, gapSize = 0.dp,
                        drawStopIndicator = {},
                    )
                    label(textStyle, state.status)
                }
            }
            // The visible title has a line break and an arrow, so the separate description gives
            // screen readers plain text such as "From X". The From and To buttons both call onEdit
            // and use a 12dp corner radius.
            action(state, textStyle, Modifier.fillMaxWidth(), "From\n${state.source}  ›",
                onEdit, 12, "From ${state.source}")
            Text("↓", Modifier.align(Alignment.CenterHorizontally), style = textStyle.copy(fontSize = 20.sp))
            action(state, textStyle, Modifier.fillMaxWidth(), "To\n${state.destination}  ›",
                onEdit, 12, "To ${state.destination}")
            label(textStyle, state.scope)
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                action(state, textStyle, Modifier.weight(1f).padding(end = 8.dp),
                    "Edit", onEdit)
                // Run has weight 2 against Edit's weight 1, so it takes about two thirds of the
                // row.
                action(state, textStyle, Modifier.weight(2f), "Run matching now", onRun)
            }
        }
    }
}

/**
 * Every label gets the same vertical padding and overrides only the font size of the given style.
 */
@Composable
private fun label(style: TextStyle, value: String, size: Int = 13) =
    Text(value, Modifier.padding(vertical = 8.dp), style = style.copy(fontSize = size.sp))

/**
 * Builds every button on the card. Each one is enabled only when state.actionsEnabled is true, and
 * its text always uses the theme's primary colour at 14sp.
 */
@Composable
private fun action(
    state: OrganizerRuleCardState, style: TextStyle,
    modifier: Modifier, title: String, click: () -> Unit, radius: Int = 16,
    description: String? = null,
) {
    OutlinedButton(
        click, modifier.padding(vertical = 6.dp).then(
            if (description == null) Modifier else Modifier.semantics {
                contentDescription = description
            }
        ), enabled = state.actionsEnabled, shape = RoundedCornerShape(radius.dp),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 10.dp),
    ) {
        // When a description is given, the text fills the whole button width, so the two-line From
        // and To labels use the full button width instead of forming a narrow centred block.
        Text(
            title,
            modifier = if (description == null) Modifier else Modifier.fillMaxWidth(),
            style = style.copy(color = MaterialTheme.colorScheme.primary, fontSize = 14.sp),
        )
    }
}
