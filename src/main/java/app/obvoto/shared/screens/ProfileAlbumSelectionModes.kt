/*
 * Holds a range toggle's current state, a description for each mode and its change callback.
 */
package app.obvoto.shared.screens

internal data class ProfileAlbumSelectionModes(
    val range: Boolean,
    val rangeDescription: String,
    val singleDescription: String,
    val onRangeChange: (Boolean) -> Unit,
)
