/*
 * Wraps a SharedNameEntry set up for album names and exposes its view, current text and focus
 * helper to the hosting dialog. The entry capitalizes words, gets horizontal padding and reuses
 * the label as its accessibility label. validatedName runs the text through RenamePolicy. When
 * RenamePolicy rejects it, validatedName sets the invalid-name error on the entry and returns
 * null.
 */
package app.iso.gk.ui.edit

import android.content.Context
import android.view.Window
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import app.iso.gk.R
import app.iso.gk.ui.SharedNameEntry
import app.iso.gk.utils.RenamePolicy

internal class AlbumNameInput(
    private val context: Context,
    initialName: String = ""
) {
    private val label = context.getString(R.string.album_name)
    private val entry = SharedNameEntry(
        context = context,
        initial = initialName,
        label = label,
        fullFileName = false,
        modifier = Modifier.padding(horizontal = 24.dp),
        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words),
        accessibilityLabel = label
    )

    val view: ComposeView
        get() = entry.view

    val text: String
        get() = entry.value.text

    fun focusOnShow(window: Window?) = entry.focusOnShow(window)

    fun validatedName(): String? {
        // The run block executes only when RenamePolicy yields null, so valid input never touches
        // the error.
        return RenamePolicy.validatedInput(text) ?: run {
            entry.error = context.getString(R.string.invalid_album_name)
            null
        }
    }
}
