/*
 * Bundles an adjustment value with its interval count and formatted display text.
 */
package app.obvoto.shared.screens

data class EditorFilterAdjustment(
    val value: Float,
    val intervals: Int,
    val formattedValue: String,
)
