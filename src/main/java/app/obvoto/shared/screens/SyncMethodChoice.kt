/*
 * A sync method option; data class equality compares id, label and description together.
 */
package app.obvoto.shared.screens

data class SyncMethodChoice(
    val id: String,
    val label: String,
    val description: String,
)
