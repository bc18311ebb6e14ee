/*
 * Labeled on/off option in a transfer conflict; onChange receives the new checked state.
 */
package app.obvoto.shared.screens

data class TransferConflictOption(
    val label: String,
    val checked: Boolean,
    val onChange: (Boolean) -> Unit
)
