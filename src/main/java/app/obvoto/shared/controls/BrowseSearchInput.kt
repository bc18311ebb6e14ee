/*
 * A single-line Compose search field built on BasicTextField that keeps no text of its own: the
 * caller passes the current query and receives every edit through onQueryChange, including the
 * empty string the clear button sends. A remembered FocusRequester lets the component request
 * focus when autoFocus is set and can also raise the soft keyboard. The keyboard's Search action
 * clears focus, and every focus change is reported through onFocusChange.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

@Composable
fun BrowseSearchInput(
    query: String,
    onQueryChange: (String) -> Unit,
    placeholder: String,
    searchIcon: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    label: String = "Search names",
    autoFocus: Boolean = true,
    showKeyboardOnAutoFocus: Boolean = false,
    onFocusChange: (Boolean) -> Unit = {},
    clearIcon: @Composable (() -> Unit)? = null,
    clearLabel: String = "Clear search",
) {
    // remember keeps one FocusRequester across recompositions, so the effect below and the
    // focusRequester modifier refer to the same object.
    val focusRequester = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // Keyed on autoFocus, so the effect runs on first composition and again only when the flag
    // changes. Switching from true to false requests nothing and leaves any current focus alone.
    LaunchedEffect(autoFocus) {
        if (autoFocus) {
            focusRequester.requestFocus()
            if (showKeyboardOnAutoFocus) {
                // When no keyboard controller is provided, the safe call skips showing the
                // keyboard and focus is still requested.
                keyboardController?.show()
            }
        }
    }
    val textStyle = MaterialTheme.typography.bodyMedium.copy(color = MaterialTheme.colorScheme.onSurface)
    val cursorBrush = SolidColor(MaterialTheme.colorScheme.primary)
    val keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search)
    // The Search key triggers no search of its own; the query has already reached the caller
    // through onQueryChange, so this only drops focus and with it the cursor.
    val keyboardActions = KeyboardActions(onSearch = { focusManager.clearFocus() })

    // Rounded single-line field: search icon, placeholder or text, and an optional clear button.
    BasicTextField(
        value = query,
        onValueChange = onQueryChange,
        singleLine = true,
        textStyle = textStyle,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        cursorBrush = cursorBrush,
        modifier = modifier
            .height(40.dp)
            .clip(RoundedCornerShape(24.dp))
            .background(MaterialTheme.colorScheme.surfaceContainerHigh)
            .padding(horizontal = 12.dp)
            .focusRequester(focusRequester)
            .onFocusChanged { onFocusChange(it.isFocused) }
            .semantics { contentDescription = label },
        decorationBox = { innerTextField ->
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                searchIcon()
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    // The placeholder shares the Box with the real text and is drawn beneath it.
                    // It shows only while the query is empty, so it vanishes at the first typed
                    // character.
                    if (query.isEmpty()) {
                        Text(
                            text = placeholder,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 1,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                    // BasicTextField's decorationBox must call innerTextField exactly once, so it
                    // is placed here unconditionally.
                    innerTextField()
                }
                // Both conditions are required: with a null clearIcon no clear button is ever
                // shown, even when there is text.
                if (query.isNotEmpty() && clearIcon != null) {
                    // Clearing goes through onQueryChange with an empty string, so the caller's
                    // state empties and the placeholder returns on the next composition.
                    IconButton(
                        onClick = { onQueryChange("") },
                        modifier = Modifier
                            .size(36.dp)
                            .semantics { contentDescription = clearLabel },
                    ) {
                        clearIcon()
                    }
                }
            }
        },
    )
}
