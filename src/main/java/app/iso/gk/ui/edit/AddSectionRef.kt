/*
 * Wraps addSection in a lambda bound to this activity, so callers can invoke it later.
 */
package app.iso.gk.ui.edit

private fun TextCompositionActivity.addSectionRef(): () -> Unit = { addSection() }
