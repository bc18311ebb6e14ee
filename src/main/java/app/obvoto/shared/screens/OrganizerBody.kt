/*
 * Lays out the auto-organize page as one lazy column: the caller's actions, a rules heading, a
 * note only when there are no rules, one card per rule and the access panel last. Each card's
 * callbacks are wrapped so the caller's handlers get that rule's id. captionStyle is shared by the
 * heading, the empty note and the cards.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

/**
 * The auto-organize page body: the caller's actions, then one card per rule (each wrapped by
 * [cardShell]), then the access panel. Rule callbacks receive the rule's id.
 */
@Composable
fun OrganizerBody(
    rules: List<OrganizerRuleCardState>,
    onEnabled: (String, Boolean) -> Unit,
    onEdit: (String) -> Unit,
    onRemove: (String) -> Unit,
    onRun: (String) -> Unit,
    actionContent: @Composable () -> Unit,
    accessContent: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    captionStyle: TextStyle = MaterialTheme.typography.bodyMedium,
    toggleStyle: TextStyle = MaterialTheme.typography.bodyLarge,
    cardShell: @Composable (content: @Composable () -> Unit) -> Unit = { it() },
) {
    LazyColumn(
        modifier = modifier,
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Fixed items use string keys in the same key space as the rule ids. Rule ids must be
        // unique and must differ from "actions", "heading", "empty" and "access".
        item(key = "actions") { actionContent() }
        item(key = "heading") { OrganizerRulesHeading(textStyle = captionStyle) }
        // This note takes the place of the cards only while the list is empty, still under the
        // heading.
        if (rules.isEmpty()) item(key = "empty") { OrganizerEmptyRules(textStyle = captionStyle) }
        items(rules, key = { it.id }) { rule ->
            cardShell {
                // Each lambda captures this rule's id, so one toggle, edit, remove or run reaches
                // only the card it came from.
                OrganizerRuleCard(
                    state = rule,
                    onEnabled = { onEnabled(rule.id, it) },
                    onEdit = { onEdit(rule.id) },
                    onRemove = { onRemove(rule.id) },
                    onRun = { onRun(rule.id) },
                    textStyle = captionStyle,
                    toggleStyle = toggleStyle,
                )
            }
        }
        // The access panel is added after the rules or the empty note, so it always ends the
        // column.
        item(key = "access") { accessContent() }
    }
}
