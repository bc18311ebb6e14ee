/*
 * One manual backup action in which only label and perform are required and the rest default.
 */
package app.obvoto.shared.screens

data class BackupManualAction(
    val label: String,
    val detail: String? = null,
    val enabled: Boolean = true,
    val chevron: Boolean = false,
    val perform: () -> Unit,
)
