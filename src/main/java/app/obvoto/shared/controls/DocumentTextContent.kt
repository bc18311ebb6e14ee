/*
 * Converts document text into an AnnotatedString and shows it in a selectable, optionally
 * scrollable text view. With markdown on, each line is handled in turn: fence lines toggle a code
 * flag and are dropped, heading markers are stripped with the line enlarged and bolded, and lines
 * inside a fence are set monospace.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.em

internal fun documentPreviewText(text: String, markdown: Boolean = false): AnnotatedString =
    if (!markdown) AnnotatedString(text) else buildAnnotatedString {
        var inCode = false
        text.lineSequence().forEach { raw ->
            if (raw.startsWith("```")) { inCode = !inCode; return@forEach }
            // Heading level: 1 to 6 leading '#' followed by a space, outside code blocks
            val level = if (!inCode) raw.takeWhile { it == '#' }.count().takeIf { it in 1..6 && raw.getOrNull(it) == ' ' } ?: 0 else 0
            // Recording length before appending confines each style to this line and its newline;
            // for "## Hi" level is 2, "Hi\n" is appended and styled 1.2em bold, while seven hashes
            // or "#Hi" stay plain.
            val start = length
            append(if (level > 0) raw.drop(level + 1) else raw)
            append('\n')
            if (level > 0) addStyle(SpanStyle(fontSize = if (level == 1) 1.5f.em else 1.2f.em, fontWeight = FontWeight.Bold), start, length)
            if (inCode) addStyle(SpanStyle(fontFamily = FontFamily.Monospace), start, length)
        }
    }

@Composable
fun DocumentTextContent(
    text: String,
    style: TextStyle,
    modifier: Modifier = Modifier,
    markdown: Boolean = false,
    scrollable: Boolean = true,
) {
    // Rebuilt only when text or markdown changes; a new style reuses the cached string.
    val body = remember(text, markdown) { documentPreviewText(text, markdown) }
    SelectionContainer(modifier = modifier.then(if (scrollable) Modifier.verticalScroll(rememberScrollState()) else Modifier)) {
        BasicText(text = body, style = style, modifier = Modifier.fillMaxWidth())
    }
}
