/*
 * Offers two controls for picking a recycle source, plus a match predicate and the purge warning
 * text. A null selection stands for no source filter. RecycleSourceTabs hands SectionTabs plain
 * title strings, then maps the tapped title back to an id through a title-to-id map, and lets a
 * sideways swipe pick the neighbouring index. RecycleSourceSelector instead lays out one
 * horizontally scrolling FilterChip per choice.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.obvoto.shared.controls.SectionTabs
import app.obvoto.shared.gestures.adjacentTabSwipe

fun matchesRecycleSource(recorded: String?, selected: String?): Boolean {
    // A null selection accepts any recorded value, null included; otherwise equality is exact, so
    // a null recorded value never matches a non-null selection.
    return selected == null || recorded == selected
}

/**
 * Compact segmented source selector built on [SectionTabs].
 *
 * Tabs are labelled by source title; swiping sideways selects the adjacent source.
 */
@Composable
fun RecycleSourceTabs(
    choices: List<RecycleSourceChoice>,
    selected: String?,
    onSelect: (String?) -> Unit,
    maxTabWidth: Dp,
    singleTabWidth: Dp,
    modifier: Modifier = Modifier,
    textStyle: TextStyle = MaterialTheme.typography.labelLarge,
    accent: Color = MaterialTheme.colorScheme.primary,
) {
    // When there are no choices, nothing is drawn at all.
    if (choices.isEmpty()) return
    // The index is -1 when the selected id, null included, is not among the choices. getOrNull below
    // then yields no title.
    val selectedIndex = choices.indexOfFirst { it.id == selected }
    // With duplicate titles, associate keeps the last id for that title, so fewer tabs than
    // choices appear and tapping that title reports the later id.
    val byTitle = choices.associate { it.title to it.id }
    // For example, three choices ask for 600.dp, and minOf below then caps that at maxTabWidth.
    val desiredWidth = when (choices.size) {
        1 -> singleTabWidth
        2 -> 440.dp
        else -> 600.dp
    }
    SectionTabs(
        labels = byTitle.keys.toList(),
        selected = choices.getOrNull(selectedIndex)?.title.orEmpty(),
        onSelect = { title -> onSelect(byTitle.getValue(title)) },
        modifier = modifier
            .padding(horizontal = 16.dp)
            .width(minOf(desiredWidth, maxTabWidth))
            .adjacentTabSwipe(selectedIndex, choices.size, PointerEventPass.Initial) { index -> onSelect(choices[index].id) },
        textStyle = textStyle,
        accent = accent,
        accessibilityLabel = { title -> "Recycle source: $title" },
    )
}

@Composable
fun RecycleSourceSelector(
    choices: List<RecycleSourceChoice>,
    selected: String?,
    onSelect: (String?) -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Tapping a chip always reports that chip's id, so this control offers no way back to a
        // null selection.
        choices.forEach { choice ->
            FilterChip(
                selected = selected == choice.id,
                onClick = { onSelect(choice.id) },
                modifier = Modifier.semantics(mergeDescendants = false) {
                    contentDescription = "Recycle source: ${choice.title}"
                },
                label = { Text(choice.title) },
            )
        }
    }
}

/**
 * For example, "1 MB" with names a and b gives the size line, the warning line, a blank line, then
 * a and b on separate lines.
 */
fun recyclePurgeDescription(totalSize: String, names: List<String> = emptyList()): String =
    buildString {
        append("Total size: ")
        append(totalSize)
        append(
            "\nThese items will be permanently removed from Recycle Bin and cannot be restored.",
        )
        // With no names, the message ends right after the warning, without a trailing blank line.
        if (names.isNotEmpty()) {
            append("\n\n")
            append(names.joinToString("\n"))
        }
    }
