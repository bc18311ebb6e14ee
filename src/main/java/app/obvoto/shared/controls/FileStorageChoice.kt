/*
 * Immutable value pairing a path with a name; equality compares both.
 */
package app.obvoto.shared.controls

data class FileStorageChoice(val path: String, val name: String)
