/*
 * Wraps removeSection in a lambda bound to this activity, for use as a callback.
 */
package app.iso.gk.ui.edit

private fun TextCompositionActivity.removeSectionRef(): () -> Unit = { removeSection() }
