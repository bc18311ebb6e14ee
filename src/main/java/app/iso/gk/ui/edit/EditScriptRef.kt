/*
 * Wraps editScript in a lambda that passes each new TextFieldValue through to it.
 */
package app.iso.gk.ui.edit

import androidx.compose.ui.text.input.TextFieldValue

private fun TextCompositionActivity.editScriptRef(): (TextFieldValue) -> Unit = { v -> editScript(v) }
