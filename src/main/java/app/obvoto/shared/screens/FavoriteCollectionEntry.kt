/*
 * Pairs a string id and name with an integer count.
 */
package app.obvoto.shared.screens

data class FavoriteCollectionEntry(
    val id: String,
    val name: String,
    val count: Int,
)
