/*
 * Renders the Auto Duplicate Scan settings as a stateless column: the caller owns the move and
 * copy flags and receives every toggle change through onChange. Two toggle rows are generated from
 * one label list, followed by two explanatory paragraphs whose text styles all derive from
 * textStyle.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.obvoto.shared.controls.SettingsToggleRow

/**
 * Shared content for "Auto Duplicate Scan", the settings that configure
 * automatic duplicate scans after a transfer.
 *
 * Contains only the two toggle rows (Move/Copy) and explanation text.
 */
@Composable
fun AutoDuplicateScanContent(
    move: Boolean,
    copy: Boolean,
    onChange: (Boolean, Boolean) -> Unit,
    modifier: Modifier = Modifier,
    textStyle: TextStyle = MaterialTheme.typography.bodyMedium,
    toggleStyle: TextStyle = MaterialTheme.typography.bodyLarge,
    showTitle: Boolean = true,
) {
    // Read once from the theme; primary and onPrimary color the checked state, while
    // surfaceVariant and onSurfaceVariant color the unchecked one.
    val colors = MaterialTheme.colorScheme

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // When false, the column begins directly with the toggle rows.
        if (showTitle) {
            val titleStyle = textStyle.copy(fontSize = 22.sp)
            BasicText(
                "Auto Duplicate Scan",
                style = titleStyle,
                modifier = Modifier.padding(bottom = 20.dp),
            )
        }

        // The list order puts Move above Copy. onChange's first argument is this isCopy flag, not
        // the move value: flipping Copy on calls onChange(true, true), and flipping Move off calls
        // onChange(false, false), so the caller must branch on the first argument to know which
        // flag changed.
        listOf(false to "Move", true to "Copy").forEach { (isCopy, label) ->
            SettingsToggleRow(
                title = "Scan for duplicates after $label",
                checked = if (isCopy) copy else move,
                enabled = true,
                textStyle = toggleStyle,
                active = colors.primary,
                onActive = colors.onPrimary,
                inactive = colors.surfaceVariant,
                onInactive = colors.onSurfaceVariant,
                outline = colors.outline,
                modifier = Modifier.padding(vertical = 10.dp),
                48.dp,
                onChange = { onChange(isCopy, it) },
            )
        }

        // Keeps textStyle's other attributes and only resizes it to 15sp; the note below shrinks
        // this further to 13sp.
        val bodyStyle = textStyle.copy(fontSize = 15.sp)
        BasicText(
            "After a move, copy, or Auto Organize move, scan the destination for duplicates. " +
                "Each transfer queues its folders and waits until transfers finish. Review the results " +
                "in Duplicates; files are never automatically deleted.",
            style = bodyStyle,
            modifier = Modifier.padding(vertical = 20.dp),
        )
        BasicText(
            "The Duplicates master switch overrides this automation. Turning an option off clears " +
                "its pending automation requests; scans already queued remain available in Duplicates.",
            style = bodyStyle.copy(fontSize = 13.sp),
        )
    }
}
