/*
 * Holds one tool entry: a key, a display label, and an enabled flag that defaults to true.
 */
package app.obvoto.shared.controls

data class ToolAction(val key: String, val label: String, val enabled: Boolean = true)
