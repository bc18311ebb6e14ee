/*
 * Builds header rows and action buttons for Compose screens. ScreenHeader lays out a leading slot,
 * a weighted title marked as a heading, and trailing actions in a row at least 48dp tall.
 * EditorHeader and FormHeader fill those slots with HeaderAction icon buttons, HeaderTextAction
 * text buttons or a filled save button. PageActionButton and FilledPageAction are separate
 * full-width buttons. Where a style leaves its colour unspecified, text falls back to a theme or
 * local content colour, and custom colours are dimmed to 38% alpha when disabled.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * The title takes weight 1f, so leading and trailing content keep their measured widths and the
 * title absorbs what is left. With the default titleMaxLines of Int.MAX_VALUE, overflow is Clip,
 * while an explicit limit such as 1 switches it to Ellipsis.
 */
@Composable
fun ScreenHeader(
    title: String,
    titleStyle: TextStyle,
    modifier: Modifier = Modifier,
    titlePadding: Dp = 12.dp,
    titleMaxLines: Int = Int.MAX_VALUE,
    leading: @Composable () -> Unit = {},
    trailing: @Composable RowScope.() -> Unit = {},
) {
    Row(
        modifier = modifier.fillMaxWidth().heightIn(min = 48.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        leading()
        // The title colour is titleStyle.color when one is set; otherwise it is the theme's
        // onSurface.
        Text(
            text = title,
            modifier = Modifier
                .weight(1f)
                .padding(vertical = titlePadding)
                .semantics { heading() },
            color = if (titleStyle.color != Color.Unspecified) titleStyle.color else MaterialTheme.colorScheme.onSurface,
            overflow = if (titleMaxLines == Int.MAX_VALUE) TextOverflow.Clip else TextOverflow.Ellipsis,
            maxLines = titleMaxLines,
            style = titleStyle,
        )
        trailing()
    }
}

/**
 * A fixed 48dp icon button. The label is never drawn and only becomes the contentDescription that
 * screen readers announce.
 */
@Composable
fun HeaderAction(
    label: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    active: Boolean? = null,
    modifier: Modifier = Modifier,
    icon: @Composable () -> Unit,
) {
    IconButton(
        onClick = onClick,
        modifier = modifier.size(48.dp).semantics {
            contentDescription = label
            // When active is null, no selection state is set. Passing true or false lets
            // accessibility services report the button as a toggle.
            if (active != null) selected = active
        },
        enabled = enabled,
    ) {
        icon()
    }
}

@Composable
fun HeaderTextAction(
    label: String,
    style: TextStyle,
    onClick: () -> Unit,
    enabled: Boolean = true,
) {
    TextButton(
        onClick = onClick,
        modifier = Modifier.heightIn(min = 48.dp),
        enabled = enabled,
        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
    ) {
        val enabledColor = if (style.color != Color.Unspecified) style.color else LocalContentColor.current
        // A custom colour is dimmed when disabled; the button's own content colour already is.
        val color = if (enabled || enabledColor == LocalContentColor.current) enabledColor else enabledColor.copy(alpha = 0.38f)
        Text(label, style = style, color = color)
    }
}

/**
 * The trailing order is Run sync, then the save action, then options. Run sync appears only when
 * onRun is non-null, and runEnabled affects only that button. The default saveAction calls onSave,
 * so a custom saveAction reaches onSave only if it calls it itself.
 */
@Composable
fun EditorHeader(
    title: String,
    titleStyle: TextStyle,
    actionStyle: TextStyle,
    closeLabel: String,
    optionsLabel: String,
    onClose: () -> Unit,
    onSave: () -> Unit,
    onOptions: () -> Unit,
    onRun: (() -> Unit)? = null,
    closeIcon: @Composable () -> Unit,
    optionsIcon: @Composable () -> Unit,
    saveAction: @Composable () -> Unit = { HeaderTextAction("Save", actionStyle, onSave) },
    runEnabled: Boolean = true,
) {
    ScreenHeader(
        title = title,
        titleStyle = titleStyle,
        titlePadding = 0.dp,
        leading = { HeaderAction(closeLabel, onClose, icon = closeIcon) },
        trailing = {
            if (onRun != null) HeaderTextAction("Run sync", actionStyle, onRun, runEnabled)
            saveAction()
            HeaderAction(optionsLabel, onOptions, icon = optionsIcon)
        },
    )
}

/**
 * The visible button text is always "Save", while saveLabel feeds only the button's
 * contentDescription.
 */
@Composable
fun FormHeader(
    title: String,
    titleStyle: TextStyle,
    actionStyle: TextStyle,
    primary: Color,
    onPrimary: Color,
    onBack: () -> Unit,
    onSave: () -> Unit,
    backIcon: @Composable () -> Unit,
    saveLabel: String = "Save rule",
    saveEnabled: Boolean = true,
) {
    ScreenHeader(
        title = title,
        titleStyle = titleStyle,
        modifier = Modifier.heightIn(min = 56.dp).padding(start = 4.dp, end = 16.dp),
        titlePadding = 0.dp,
        leading = {
            HeaderAction("Back", onBack, icon = backIcon)
            Spacer(Modifier.width(8.dp))
        },
        trailing = {
            Button(
                onClick = onSave,
                modifier = Modifier
                    .padding(vertical = 4.dp)
                    .heightIn(min = 40.dp)
                    .semantics { contentDescription = saveLabel },
                enabled = saveEnabled,
                colors = ButtonDefaults.buttonColors(containerColor = primary, contentColor = onPrimary),
                contentPadding = PaddingValues(horizontal = 24.dp, vertical = 8.dp),
            ) {
                // BasicText does not read the button's content colour, so the colour is set here
                // explicitly; when saveEnabled is false, onPrimary is dimmed to alpha 0.38.
                BasicText("Save", style = actionStyle.copy(color = if (saveEnabled) onPrimary else onPrimary.copy(alpha = 0.38f)))
            }
        },
    )
}

/**
 * accessibilityLabel defaults to label. Because padding comes after heightIn, the 6dp vertical
 * padding counts inside the 52dp minimum rather than adding to it.
 */
@Composable
fun PageActionButton(
    label: String,
    onClick: () -> Unit,
    style: TextStyle,
    modifier: Modifier = Modifier,
    accessibilityLabel: String = label,
) {
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().heightIn(min = 52.dp).padding(vertical = 6.dp)
            .semantics { contentDescription = accessibilityLabel },
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
    ) { Text(label, style = style) }
}

/**
 * textStyle defaults to the theme's labelLarge, read when the function is called.
 */
@Composable
fun FilledPageAction(
    label: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    textStyle: TextStyle = MaterialTheme.typography.labelLarge,
    icon: (@Composable () -> Unit)? = null,
) {
    Button(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().heightIn(min = 56.dp),
        enabled = enabled,
    ) {
        // When an icon is given, an 8dp gap separates it from the label.
        if (icon != null) {
            icon()
            Spacer(Modifier.width(8.dp))
        }
        // The style's colour is cleared to Unspecified so the Text takes the button's content
        // colour, including its disabled colour, whatever colour textStyle carried.
        Text(
            label,
            style = textStyle.copy(color = Color.Unspecified),
        )
    }
}
