/*
 * Identifies an action entry; description falls back to label when omitted.
 */
package app.obvoto.shared.controls

data class IconActionEntry(
    val id: String,
    val label: String,
    val description: String = label,
)
