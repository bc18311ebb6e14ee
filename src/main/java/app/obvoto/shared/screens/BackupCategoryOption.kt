/*
 * Immutable state for one backup category toggle, where result and retry default to absent.
 */
package app.obvoto.shared.screens

data class BackupCategoryOption(
    val label: String,
    val checked: Boolean,
    val enabled: Boolean,
    val result: String? = null,
    val retry: (() -> Unit)? = null,
    val onChange: (Boolean) -> Unit,
)
