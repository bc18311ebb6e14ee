/*
 * Caps a hoisted text field at ScriptLimit UTF-16 chars and shows a running count beneath it. Each
 * keystroke or paste passes through limitTextScriptEdit, which compares the new value against the
 * value being shown to find the inserted span and cuts only its end. The composable reports the
 * trimmed value through onValueChange. It only displays that value once the caller stores it and
 * passes it back as value. A one-shot focus request is raised through focusRequested and
 * acknowledged through onFocusHandled.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.text.commonPrefixWith
import kotlin.text.commonSuffixWith

/**
 * Counted in UTF-16 chars via String.length, the same unit the counter below displays.
 */
private const val ScriptLimit = 1000

/** Trims an edit that would exceed [ScriptLimit] by dropping the end of the inserted text. */
internal fun limitTextScriptEdit(
    previous: TextFieldValue,
    next: TextFieldValue,
): TextFieldValue {
    if (next.text.length <= ScriptLimit) return next

    // The prefix and the suffix of the two texts that match bound the edit; whatever lies between
    // them in next is the inserted text.
    val prefix = previous.text.commonPrefixWith(next.text).length
    val oldEdit = previous.text.substring(prefix)
    val newEdit = next.text.substring(prefix)
    val suffix = oldEdit.commonSuffixWith(newEdit).length
    // Example: 998 chars, 5 typed at offset 10 gives prefix 10, suffix 988, insertedEnd 15, cut
    // 12, so 2 of the 5 survive.
    val insertedEnd = next.text.length - suffix
    // Resolve the cut index so no surrogate pair is torn; then take the kept
    // head plus the unchanged tail.
    var cut = ScriptLimit - suffix
    // Because next.text is longer than ScriptLimit, cut is below insertedEnd, so next.text[cut] is
    // in range; stepping back leaves the result at 999 chars.
    if (cut > 0 &&
        Character.isHighSurrogate(next.text[cut - 1]) &&
        Character.isLowSurrogate(next.text[cut])
    ) {
        cut -= 1
    }
    // Number of inserted chars dropped, used to shift offsets that lie after the dropped span.
    val removedBeforeCut = insertedEnd - cut

    // Moves a selection offset from next into the trimmed text; offsets inside the dropped span
    // snap to the cut.
    fun map(offset: Int): Int =
        when {
            // Example: a cursor at 1003 after a 5-char paste onto 998 chars maps to 1003 − 3 =
            // 1000.
            offset >= insertedEnd -> offset - removedBeforeCut
            offset > cut -> cut
            else -> offset
        }

    // Only text and selection are carried over, so any composition range in next is not kept.
    return TextFieldValue(
        text = next.text.substring(0, cut) + next.text.substring(insertedEnd),
        selection = TextRange(
            start = map(next.selection.start),
            end = map(next.selection.end),
        ),
    )
}

/** Text entry limited to [ScriptLimit] characters, with a character counter below it. */
@Composable
internal fun TextScriptInput(
    value: TextFieldValue,
    enabled: Boolean,
    focusRequested: Boolean,
    style: TextStyle,
    surface: Color,
    accent: Color,
    onValueChange: (TextFieldValue) -> Unit,
    onFocusHandled: () -> Unit,
) {
    val focusRequester = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current
    // Keyed on both flags, so a request made while disabled runs once the field is enabled;
    // onFocusHandled lets the caller clear focusRequested.
    LaunchedEffect(focusRequested, enabled) {
        if (enabled && focusRequested) {
            focusRequester.requestFocus()
            keyboardController?.show()
            onFocusHandled()
        }
    }
    Column(Modifier.fillMaxWidth()) {
        val shape = RoundedCornerShape(16.dp)
        Box(
            Modifier
                .fillMaxWidth()
                .height(80.dp)
                .background(surface, shape = shape)
                .border(1.dp, style.color.copy(alpha = 0.20f), shape)
                .padding(horizontal = 12.dp, vertical = 10.dp),
        ) {
            val fieldStyle = style.copy(fontSize = 16.sp)
            BasicTextField(
                value = value,
                onValueChange = { next -> onValueChange(limitTextScriptEdit(value, next)) },
                modifier = Modifier
                    .fillMaxSize()
                    .focusRequester(focusRequester)
                    .semantics(mergeDescendants = false) {
                        contentDescription = "Text script"
                    },
                enabled = enabled,
                textStyle = fieldStyle,
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.Sentences,
                ),
                maxLines = 3,
                cursorBrush = SolidColor(accent),
                decorationBox = { inner ->
                    Box {
                        // The hint is drawn before inner(), so it sits beneath the field and
                        // disappears once any text exists.
                        if (value.text.isEmpty()) {
                            BasicText(
                                "Enter text · up to 1,000 characters",
                                style = fieldStyle.copy(color = style.color.copy(alpha = 0.60f)),
                            )
                        }
                        inner()
                    }
                },
            )
        }
        // Both this label and the hint spell the limit out literally, so they have to change
        // together with ScriptLimit.
        BasicText(
            "${value.text.length}/1,000",
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 4.dp),
            style = style.copy(
                color = style.color.copy(alpha = 0.70f),
                fontSize = 12.sp,
                textAlign = TextAlign.End,
            ),
        )
    }
}
