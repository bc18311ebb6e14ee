/*
 * Wraps this step's label function in a lambda that maps a Long to text.
 */
package app.iso.gk.ui.edit

import app.obvoto.shared.editor.TrimTimeStep

private fun TrimTimeStep.trimTimeStepLabelRef(): (Long) -> String = { v -> label(v) }
