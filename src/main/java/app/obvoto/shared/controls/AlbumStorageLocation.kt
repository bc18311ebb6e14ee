/*
 * Pairs a storage kind with its path; equality compares both fields.
 */
package app.obvoto.shared.controls

data class AlbumStorageLocation(val kind: AlbumStorageKind, val path: String)
