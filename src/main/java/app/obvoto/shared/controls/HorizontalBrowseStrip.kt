/*
 * Two composables for horizontal browsing: a lazy row of entries whose state resets whenever its
 * parent identity changes, and a folder shortcut whose tap target is larger than its drawn
 * surface. In the shortcut, one remembered interaction source links the outer click handler to the
 * press indication drawn on the inner surface.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.clickable
import androidx.compose.foundation.indication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Strip of browse entries in a [LazyRow], keyed by the strip's parent identity so a
 * change of parent rebuilds the row with fresh state.
 */
@Composable
fun <T> HorizontalBrowseStrip(
    entries: List<T>,
    parentIdentity: Any?,
    itemKey: (T) -> Any,
    gap: Dp,
    modifier: Modifier = Modifier,
    content: @Composable (T) -> Unit,
) {
    // When parentIdentity differs from the previous composition, the whole LazyRow is discarded
    // and recreated, so its internally remembered scroll state starts again at the first entry
    // instead of carrying over the old offset.
    key(parentIdentity) {
        LazyRow(
            modifier = modifier,
            horizontalArrangement = Arrangement.spacedBy(gap),
        ) {
            // itemKey must give each entry a distinct key, because LazyRow rejects duplicate keys;
            // stable keys also let items keep their state when the list is reordered.
            items(entries, key = itemKey) { entry ->
                content(entry)
            }
        }
    }
}

/**
 * Bordered, rounded shortcut into a subfolder. The click target covers the padded
 * area, while the press indication is drawn on the inner surface, clipped to its shape.
 */
@Composable
fun BrowseFolderShortcut(
    label: String,
    onClick: () -> Unit,
    textStyle: TextStyle,
    borderColor: Color,
    backgroundColor: Color,
    modifier: Modifier = Modifier,
    cornerRadius: Dp = 18.dp,
    borderWidth: Dp = 1.dp,
    minimumWidth: Dp = 64.dp,
    horizontalPadding: Dp = 16.dp,
    insetTop: Dp = 6.dp,
    insetBottom: Dp = 6.dp,
) {
    // Remembered so the same source survives recomposition; clickable sends presses into it, and
    // the Surface's indication reads them.
    val interactionSource = remember { MutableInteractionSource() }
    val shape = RoundedCornerShape(cornerRadius)
    Box(
        modifier = modifier
            .widthIn(min = minimumWidth)
            .clickable(interactionSource, indication = null, role = Role.Button, onClick = onClick)
            .semantics(mergeDescendants = true) {
                // With descendants merged, the label and this description form one accessibility
                // node; a label "Docs" is announced as "Go to subfolder Docs".
                contentDescription = "Go to subfolder $label"
            }
            .padding(top = insetTop, bottom = insetBottom),
        contentAlignment = Alignment.Center,
    ) {
        // Clipping before indication keeps the press ripple inside the rounded corners rather than
        // filling the padded outer Box.
        Surface(
            modifier = Modifier
                .widthIn(min = minimumWidth)
                .clip(shape)
                .indication(interactionSource, LocalIndication.current),
            shape = shape,
            color = backgroundColor,
            border = BorderStroke(borderWidth, borderColor),
        ) {
            // With the default 16dp padding on each side, the text area is the surface width minus
            // 32dp.
            Box(
                modifier = Modifier
                    .fillMaxHeight()
                    .padding(horizontal = horizontalPadding),
                contentAlignment = Alignment.Center,
            ) {
                // A single line keeps every shortcut the same height within the strip.
                BasicText(text = label, style = textStyle, maxLines = 1)
            }
        }
    }
}
