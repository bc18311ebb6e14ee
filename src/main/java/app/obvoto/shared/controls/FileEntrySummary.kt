/*
 * Renders file metadata as one text run in which each part shows an inline icon before its label,
 * falling back to a plain string when there are no parts. The annotated text and the
 * inline-content map share index keys, so both must be built from the same list.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.em

@Composable
fun FileEntrySummary(
    fallback: String,
    style: TextStyle,
    modifier: Modifier = Modifier,
    parts: List<FileSummaryPart> = emptyList(),
    maxLines: Int = Int.MAX_VALUE,
    icon: @Composable (String) -> Unit = { MetadataMaterialIcon(it) },
) {
    // Each part gets an inline icon slot keyed by its index, followed by its label.
    val text = buildAnnotatedString {
        // The fallback is dropped whenever at least one part exists.
        if (parts.isEmpty()) append(fallback)
        parts.forEachIndexed { index, part ->
            if (index > 0) append("  ")
            // The space is alternate text that the placeholder replaces.
            appendInlineContent(index.toString(), " ")
            append(" ${part.label}")
        }
    }
    // The placeholder is 1em square, so icons scale with the style's font size.
    val inlineContent = parts.mapIndexed { index, part ->
        index.toString() to InlineTextContent(
            Placeholder(1.em, 1.em, PlaceholderVerticalAlign.AboveBaseline),
        ) { icon(part.icon) }
    }.toMap()
    BasicText(
        text = text,
        modifier = modifier,
        style = style,
        maxLines = maxLines,
        overflow = TextOverflow.Ellipsis,
        inlineContent = inlineContent,
    )
}
