/*
 * Renders the device-sync "about" panel as a column of collapsible rows. The caller owns all open
 * state: the composable reads expandedSection and expandedPrompt and reports toggles through
 * onSectionChange and onPromptChange, keeping no state of its own. Without a section callback it
 * shows only the guide text. With one, it lists sections under a heading. Inside assisted setup,
 * each prompt expands to selectable instructions and a copy button routed to onCopy.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

import app.obvoto.shared.controls.SettingsActionRow
import app.obvoto.shared.controls.SettingsSectionHeading

/**
 * detailStyle and commandStyle fall back to titleStyle, so a caller passing one style gets uniform
 * text throughout.
 */
@Composable
fun SyncAboutContent(
    guide: String,
    titleStyle: TextStyle,
    detailStyle: TextStyle = titleStyle,
    commandStyle: TextStyle = titleStyle,
    divider: Color = Color.Transparent,
    expandedSection: SyncAboutSection? = null,
    onSectionChange: ((SyncAboutSection?) -> Unit)? = null,
    prompts: List<SyncSetupPrompt> = emptyList(),
    expandedPrompt: String? = null,
    onPromptChange: (String?) -> Unit = {},
    onCopy: (SyncSetupPrompt) -> Unit = {},
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // A null callback means rows could not be toggled, so only the plain guide is drawn;
        // return@Column leaves the column lambda, skipping the heading and rows.
        if (onSectionChange == null) {
            BasicText(guide, style = titleStyle)
            return@Column
        }

        SettingsSectionHeading("ABOUT DEVICE SYNC", style = commandStyle)
        // With no prompts, only GUIDE is listed, since assisted setup would have nothing to show;
        // for example, an empty list yields one row, otherwise every entry appears in declaration
        // order.
        val sections = if (prompts.isEmpty()) listOf(SyncAboutSection.GUIDE) else SyncAboutSection.entries
        for (section in sections) {
            val open = expandedSection == section
            // Clicking an open row sends null to collapse it, otherwise it sends this section, so
            // if the caller stores the value as passed, at most one section is open.
            SettingsActionRow(
                title = section.title,
                detail = if (open) "Collapse" else "Expand",
                titleStyle = titleStyle,
                detailStyle = detailStyle,
                chevronColor = detailStyle.color,
                dividerColor = divider,
                onClick = { onSectionChange(if (open) null else section) },
            )
            if (open) {
                when (section) {
                    SyncAboutSection.GUIDE -> BasicText(
                        guide,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                        style = titleStyle,
                    )
                    SyncAboutSection.ASSISTED_SETUP -> {
                        BasicText(
                            "Give your agent these instructions. Device-control tools are optional: it can guide you manually. Never include passwords or live pairing secrets.",
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                            style = titleStyle,
                        )
                        for (prompt in prompts) {
                            // Prompts match by id, so two prompts sharing an id open and close
                            // together.
                            val promptOpen = expandedPrompt == prompt.id
                            SettingsActionRow(
                                title = prompt.title,
                                detail = if (promptOpen) "Collapse" else "Read or copy prompt",
                                titleStyle = titleStyle,
                                detailStyle = detailStyle,
                                chevronColor = detailStyle.color,
                                dividerColor = divider,
                                onClick = { onPromptChange(if (promptOpen) null else prompt.id) },
                            )
                            if (promptOpen) {
                                // SelectionContainer lets the user select the instructions by hand
                                // as well as through the copy button.
                                SelectionContainer(modifier = Modifier.padding(16.dp)) {
                                    BasicText(prompt.instructions, style = titleStyle)
                                }
                                // The button passes the whole prompt to onCopy; copying itself is
                                // left to the caller.
                                SyncPairCommandButton(
                                    command = SyncPairCommand("Copy prompt", onClick = { onCopy(prompt) }),
                                    textStyle = commandStyle,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
