/*
 * Renders a horizontally scrolling strip of square chips: one numbered chip per text section, then
 * an add chip and a remove chip. Taps are only reported through the callbacks, so the caller must
 * update the selection. The section chips form a tab-like selectable group. The selected chip is
 * drawn with accent and surface swapped, and it is scrolled into view whenever it becomes
 * selected. Every chip goes through the private chip helper, which fixes its size, shape,
 * background and font size.
 */
@file:OptIn(ExperimentalFoundationApi::class)

package app.obvoto.shared.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.ExperimentalFoundationApi

/**
 * With enabled false, section and add chips ignore taps and the remove chip is forced into its
 * dimmed state.
 */
@Composable
fun TextSectionsBar(
    selection: TextSectionSelection,
    enabled: Boolean,
    textStyle: TextStyle,
    surface: Color,
    accent: Color,
    onSelect: (Int) -> Unit,
    onAdd: () -> Unit,
    onRemove: () -> Unit,
) {
    // Shared scroll state of the outer row; the bringIntoView calls below scroll it so the
    // selected chip is visible.
    val scrollState = rememberScrollState()
    Row(
        Modifier
            .fillMaxWidth()
            .horizontalScroll(scrollState)
            .padding(2.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            Modifier.selectableGroup(),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Labels are one-based, so with count 3 the chips read 1, 2 and 3 while onSelect
            // receives 0, 1 and 2.
            for (i in 0 until selection.count) {
                val isSelected = i == selection.selectedIndex
                // Remembered per loop position, so each chip keeps its own requester across
                // recompositions.
                val requester = remember { BringIntoViewRequester() }
                // Keyed on isSelected, so the scroll runs only when a chip turns selected, not on
                // every recomposition.
                LaunchedEffect(isSelected) {
                    if (isSelected) requester.bringIntoView()
                }
                TextSectionChip(
                    label = "${i + 1}",
                    background = if (isSelected) accent else surface,
                    style = textStyle.copy(color = if (isSelected) surface else textStyle.color),
                    modifier = Modifier
                        .bringIntoViewRequester(requester)
                        .semantics(mergeDescendants = false) {
                            // Uses the same one-based number as the visible label.
                            contentDescription = "Text section ${i + 1}"
                        }.selectable(
                        selected = isSelected,
                        enabled = enabled,
                        role = Role.Tab,
                        onClick = { onSelect(i) },
                    ),
                )
            }
        }
        TextSectionChip(
            label = "+",
            background = surface,
            style = textStyle,
            modifier = Modifier
                .semantics(mergeDescendants = false) { contentDescription = "Add text section" }
                .clickable(enabled = enabled, role = Role.Button, onClick = onAdd),
        )
        // Always rendered; shown dimmed and disabled when only one section remains.
        val canRemove = enabled && selection.count > 1
        // With count 1, canRemove is false and both background and text drop to 0.35 alpha.
        val opacity = if (canRemove) 1f else 0.35f
        // The text alpha is replaced by opacity rather than multiplied with the style's existing
        // alpha.
        TextSectionChip(
            label = "×",
            background = surface.copy(alpha = if (canRemove) 1f else opacity),
            style = textStyle.copy(color = textStyle.color.copy(alpha = opacity)),
            modifier = if (canRemove) {
                Modifier
                    .semantics(mergeDescendants = false) { contentDescription = "Remove selected text section" }
                    .clickable(role = Role.Button, onClick = onRemove)
            } else {
                // Replaces the chip's own text semantics, so accessibility reports a disabled
                // remove button instead of the bare symbol; with no click handler, taps do
                // nothing.
                Modifier.clearAndSetSemantics {
                    contentDescription = "Remove selected text section"
                    role = Role.Button
                    disabled()
                }
            },
        )
    }
}

@Composable
private fun TextSectionChip(
    label: String,
    background: Color,
    style: TextStyle,
    modifier: Modifier,
) {
    // The caller's modifier is chained after the clip and background, so its click and selection
    // effects stay inside the rounded 48 dp shape.
    Box(
        Modifier
            .size(48.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(background)
            .then(modifier),
        contentAlignment = Alignment.Center,
    ) {
        // The font size is always forced to 12 sp, overriding any size in the passed style.
        BasicText(label, style = style.copy(fontSize = 12.sp))
    }
}
