/*
 * Groups five boolean sync file options and a name filter into one value compared field by field.
 */
package app.obvoto.shared.screens

data class SyncFileOptionsSelection(
    val excludeHidden: Boolean,
    val excludeSubfolders: Boolean,
    val deleteEmpty: Boolean,
    val permanent: Boolean,
    val instant: Boolean,
    val nameFilter: String,
)
