/*
 * File tags, each with the number written to the progressMark field.
 */
package app.obvoto.shared.screens

enum class SyncProgressMark(val wireValue: Int, val description: String) {
    FAVORITE(wireValue = 1, description = "Favorite"),
    PINNED(wireValue = 2, description = "Pinned")
}
