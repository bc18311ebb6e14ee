/*
 * Lists the lines of sync progress text: path, file and count.
 */
package app.obvoto.shared.screens

internal enum class SyncProgressLine {
    PATH,
    FILE,
    COUNT
}
