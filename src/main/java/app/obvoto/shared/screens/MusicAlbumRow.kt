/*
 * Holds one album row entry, where only key is required and the other fields have defaults.
 */
package app.obvoto.shared.screens

data class MusicAlbumRow(
    val key: String,
    val name: String = "",
    val count: Int = 0,
    val pinned: Boolean = false,
    val adSlot: Int? = null,
    val span: Int = 1,
)
