/*
 * Choices for resolving a file transfer conflict, each with its display label.
 */
package app.obvoto.shared.screens

enum class TransferFileConflictAction(val label: String) {
    OVERWRITE("Overwrite"),
    NEWER("Overwrite only if newer"),
    RENAME("Rename"),
    SKIP("Skip"),
    CANCEL("Cancel")
}
