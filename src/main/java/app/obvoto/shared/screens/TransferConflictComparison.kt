/*
 * Compose pieces for a file-transfer conflict dialog, holding no state of their own.
 * TransferFileConflictContent stacks a two-column source/target comparison, the apply-to-all and
 * remember toggles, a note, and one call of the caller's action lambda per
 * TransferFileConflictAction entry. TransferConflictDialogBody wraps such content under a title
 * and optional message in a height-capped scrolling column. TransferConflictActionButton is a
 * full-width button whose colors come from explicit arguments or else the Material color scheme.
 * Toggle changes leave only through each option's onChange.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ButtonElevation
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import app.obvoto.shared.controls.SettingsToggleRow

/**
 * Shows source and target side by side in two columns of equal width, each headed by a fixed label
 * and followed by path, size and date. Both columns take weight(1f), so the width left after
 * spacing is split evenly. Background is applied before padding, so the padded area is colored
 * too, and padding shrinks the content rather than the column.
 */
@Composable
public fun TransferConflictComparison(
    source: TransferConflictDetails,
    target: TransferConflictDetails,
    headingStyle: TextStyle,
    detailStyle: TextStyle,
    background: Color = Color.Transparent,
    padding: Dp = 0.dp,
    spacing: Dp = 0.dp,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(spacing),
        verticalAlignment = Alignment.Top,
    ) {
        // The pair list fixes the order, so the source column always comes first.
        listOf("Source" to source, "Target" to target).forEach { (label, details) ->
            Column(
                modifier = Modifier
                    .weight(1f)
                    .background(background)
                    .padding(padding),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                BasicText(label, style = headingStyle)
                // A null path drops that line entirely, so the columns can differ in height, and
                // top alignment keeps the two headings level.
                details.path?.let { BasicText(it, style = detailStyle) }
                BasicText(details.size, style = detailStyle)
                BasicText(details.date, style = detailStyle)
            }
        }
    }
}

/**
 * Button colors are resolved per slot: an explicit color wins, then the cancel palette, then the
 * primary palette.
 */
@Composable
public fun TransferConflictActionButton(
    label: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    cancel: Boolean = false,
    background: Color = Color.Unspecified,
    foreground: Color = Color.Unspecified,
    textStyle: TextStyle = MaterialTheme.typography.labelLarge,
    elevation: ButtonElevation? = null,
    insets: PaddingValues = PaddingValues(0.dp),
) {
    val colors = MaterialTheme.colorScheme
    // heightIn comes before padding, so the 48 dp minimum includes the insets.
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .padding(insets),
        enabled = enabled,
        shape = RoundedCornerShape(4.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = when {
                // Color.Unspecified means no explicit color was given. For example, cancel = true
                // with background = Color.Red gives a red container but still onSurfaceVariant
                // text unless foreground is also set.
                background != Color.Unspecified -> background
                cancel -> colors.surfaceVariant
                else -> colors.primary
            },
            contentColor = when {
                foreground != Color.Unspecified -> foreground
                cancel -> colors.onSurfaceVariant
                else -> colors.onPrimary
            },
        ),
        elevation = elevation,
    ) {
        // Button supplies LocalContentColor from contentColor, so the label follows the resolved
        // color and enabled state, and any color in textStyle is replaced.
        BasicText(label, style = textStyle.copy(color = LocalContentColor.current))
    }
}

/**
 * Lays out a titled, optionally messaged dialog body with the caller's content below.
 */
@Composable
public fun TransferConflictDialogBody(
    title: String,
    modifier: Modifier = Modifier,
    message: String? = null,
    titleStyle: TextStyle = MaterialTheme.typography.titleMedium,
    padding: PaddingValues = PaddingValues(20.dp),
    spacing: Dp = 12.dp,
    content: @Composable () -> Unit,
) {
    // The height cap sits before verticalScroll, so longer content scrolls inside 620 dp instead
    // of growing. Padding sits after it, so the padding scrolls with the content.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(max = 620.dp)
            .verticalScroll(rememberScrollState())
            .padding(padding),
        verticalArrangement = Arrangement.spacedBy(spacing),
        horizontalAlignment = Alignment.Start,
    ) {
        // Heading semantics let accessibility services jump straight to the title.
        Text(title, modifier = Modifier.semantics { heading() }, style = titleStyle)
        // A null message emits nothing, so no extra gap from spacedBy appears.
        message?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
        content()
    }
}

/**
 * Shows one option as an always-enabled toggle row at least 48 dp tall, colored from the theme.
 */
@Composable
public fun TransferConflictToggle(
    option: TransferConflictOption,
    style: TextStyle = MaterialTheme.typography.bodyLarge.copy(color = LocalContentColor.current),
) {
    val colors = MaterialTheme.colorScheme
    SettingsToggleRow(
        title = option.label,
        checked = option.checked,
        enabled = true,
        textStyle = style,
        active = colors.primary,
        onActive = colors.onPrimary,
        inactive = colors.surfaceVariant,
        onInactive = colors.onSurfaceVariant,
        outline = colors.outline,
        minHeight = 48.dp,
        onChange = option.onChange,
    )
}

/**
 * Assembles the full conflict body: comparison, toggles, note, then actions, with spacing between
 * each top-level item.
 */
@Composable
public fun TransferFileConflictContent(
    source: TransferConflictDetails,
    target: TransferConflictDetails,
    headingStyle: TextStyle,
    detailStyle: TextStyle,
    sideBySideOptions: Boolean,
    offerOverwriteIfNewer: Boolean,
    modifier: Modifier = Modifier,
    spacing: Dp = 0.dp,
    comparisonBackground: Color = Color.Transparent,
    comparisonPadding: Dp = 0.dp,
    comparisonSpacing: Dp = 0.dp,
    applyToAll: TransferConflictOption,
    remember: TransferConflictOption,
    optionStyle: TextStyle = MaterialTheme.typography.bodyLarge.copy(color = LocalContentColor.current),
    note: @Composable () -> Unit = {
        BasicText(
            text = AppStrings.openExistingNote,
            modifier = Modifier.padding(top = 2.dp),
            style = MaterialTheme.typography.bodyMedium.copy(
                fontWeight = FontWeight.Bold,
                color = Color.Red,
            ),
        )
    },
    action: @Composable (TransferFileConflictAction) -> Unit,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(spacing),
        horizontalAlignment = Alignment.Start,
    ) {
        TransferConflictComparison(
            source = source,
            target = target,
            headingStyle = headingStyle,
            detailStyle = detailStyle,
            background = comparisonBackground,
            padding = comparisonPadding,
            spacing = comparisonSpacing,
        )
        // Side by side, the two toggles share one row in equal halves and count as a single spaced
        // item. Otherwise each is its own item and spacing applies between them.
        if (sideBySideOptions) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    TransferConflictToggle(applyToAll, optionStyle)
                }
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    TransferConflictToggle(remember, optionStyle)
                }
            }
        } else {
            TransferConflictToggle(applyToAll, optionStyle)
            TransferConflictToggle(remember, optionStyle)
        }
        // By default the note is AppStrings.openExistingNote in bold red, with 2 dp of top padding
        // added to the spacing.
        note()
        // The overwrite-if-newer action is only shown when it is offered.
        TransferFileConflictAction.entries.forEach { conflictAction ->
            if (conflictAction != TransferFileConflictAction.NEWER || offerOverwriteIfNewer) {
                // Actions reach the lambda in the enum's declaration order. With NEWER not
                // offered, an enum of N entries yields N-1 calls.
                action(conflictAction)
            }
        }
    }
}
