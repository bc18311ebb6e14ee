/*
 * Wraps clockLabel in a lambda that turns a Long value into its label text.
 */
package app.iso.gk.ui.edit

private fun TextCompositionActivity.clockLabelRef(): (Long) -> String = { v -> clockLabel(v) }
