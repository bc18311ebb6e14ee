/*
 * Builds the wording for a warning shown when a transfer would touch folders that a duplicate scan
 * or an active sync is using. The private constructor means instances come only from the two
 * companion factories. Each factory fills the title, the message and three button labels from an
 * operation name and a folder list, and the operation name also forms the continue label.
 */
package app.obvoto.shared.screens

class TransferInterruptionWarning private constructor(
    val title: String,
    val message: String,
    val cancelLabel: String,
    val continueLabel: String,
    val waitLabel: String,
) {
    companion object {
        fun duplicateScan(operation: String, folders: List<String>): TransferInterruptionWarning {
            // Repeated folders are dropped before joining one per line, so ["A","B","A"] gives
            // "A\nB".
            val roots = folders.distinct().joinToString("\n")
            val lowerVerb = operation.lowercase()
            return TransferInterruptionWarning(
                title = "Duplicate scan is using this folder",
                message = "$operation would affect media in:\n\n$roots\n\nWait for these scans to finish, or choose $lowerVerb anyway to continue now. Continuing may affect the scan results. Paused scans must be resumed or canceled if you choose to wait.",
                cancelLabel = "Cancel transfer",
                continueLabel = "$operation anyway",
                waitLabel = "Wait for scan to finish",
            )
        }

        fun activeSync(
            operation: String,
            folders: List<String>,
            locationUnavailableReason: String? = null,
        ): TransferInterruptionWarning {
            // A non-null reason switches both the title and the message opening to the
            // confirmation wording; a space follows the reason directly.
            val verification = locationUnavailableReason
            return TransferInterruptionWarning(
                title = if (verification == null) "Sync is using this folder" else "File location needs confirmation",
                message = buildString {
                    if (verification == null) {
                        append(operation).append(" affects:")
                    } else {
                        append(verification).append(" We cannot verify whether it overlaps the active sync.")
                        append("\n\nCurrently syncing:")
                    }
                    // Unlike duplicateScan, this list is not deduplicated.
                    append("\n\n").append(folders.joinToString("\n"))
                    append("\n\nWait for this folder's sync to finish, or continue anyway. Changing files during sync may interrupt this run. After a move, Sync checks the affected pair again using its current sync rules.")
                },
                cancelLabel = "Cancel",
                continueLabel = "$operation anyway",
                waitLabel = "Wait",
            )
        }
    }
}
