/*
 * Lays out a padded, scrollable note editor whose text field is at least as tall as the padded
 * area. The field reports each text layout and focus change into local state. A keyed effect reads
 * that state and the current value, then asks a requester on the field to bring the caret
 * rectangle into view. A hint is drawn under the field while the text is empty.
 */
@file:OptIn(ExperimentalFoundationApi::class)

package app.obvoto.shared.controls

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.ExperimentalFoundationApi

/**
 * Note body editor. Nearly the whole available area is the input, and while
 * it is focused the caret is scrolled into view as the text or selection changes.
 */
@Composable
fun NoteBodyInput(
    value: TextFieldValue,
    onValue: (TextFieldValue) -> Unit,
    hint: String = "Start writing…",
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    textStyle: TextStyle = MaterialTheme.typography.bodyLarge,
) {
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .padding(start = 20.dp, top = 12.dp, end = 20.dp, bottom = 16.dp),
    ) {
        // The padded maximum height sets the field's minimum height and is an effect key, so a
        // change in available height scrolls the caret again.
        val viewportHeight = maxHeight
        val caretRequester = remember { BringIntoViewRequester() }
        var layout by remember { mutableStateOf<TextLayoutResult?>(null) }
        var focused by remember { mutableStateOf(false) }

        // The effect restarts whenever any key changes, which cancels a pending bringIntoView and
        // starts a new one with the latest state.
        LaunchedEffect(value.text, value.selection, layout, focused, viewportHeight) {
            val current = layout ?: return@LaunchedEffect
            // The layout from onTextLayout can still describe the previous text. For example,
            // after "ab" becomes "abc", the stored layout still holds "ab", so the effect skips.
            // When the new layout arrives, the layout key changes and the effect runs again.
            if (!focused || current.layoutInput.text.text != value.text) return@LaunchedEffect
            // The selection end is clamped to the text bounds. For text of length 5, the offset
            // stays within 0..5, which getCursorRect accepts.
            val offset = value.selection.end.coerceIn(0, value.text.length)
            // The cursor rectangle is in the field's own coordinates, and the enclosing vertical
            // scroll moves so that rectangle is visible.
            caretRequester.bringIntoView(current.getCursorRect(offset))
        }

        Box(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            // An unspecified text colour falls back to onSurface, and an explicit colour is kept.
            val resolvedColor = if (textStyle.color == Color.Unspecified) {
                MaterialTheme.colorScheme.onSurface
            } else {
                textStyle.color
            }
            BasicTextField(
                value = value,
                onValueChange = onValue,
                enabled = enabled,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = viewportHeight)
                    .bringIntoViewRequester(caretRequester)
                    .onFocusChanged { focused = it.isFocused }
                    .semantics { contentDescription = "Note body" },
                textStyle = textStyle.copy(color = resolvedColor),
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                onTextLayout = { layout = it },
                decorationBox = { innerTextField ->
                    Box {
                        // The hint reuses the field's text style but with a faded onSurfaceVariant
                        // colour.
                        if (value.text.isEmpty()) {
                            Text(
                                text = hint,
                                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
                                style = textStyle,
                            )
                        }
                        // The inner field is placed after the hint, so it draws on top of it.
                        innerTextField()
                    }
                },
            )
        }
    }
}
