/*
 * Wraps selectSection in a lambda that takes the chosen section index.
 */
package app.iso.gk.ui.edit

private fun TextCompositionActivity.selectSectionRef(): (Int) -> Unit = { i -> selectSection(i) }
