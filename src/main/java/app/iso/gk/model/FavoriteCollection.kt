package app.iso.gk.model

/** Durable folder-like Favorites container metadata. */
data class FavoriteCollection(
    val id: String,
    val name: String,
    val normalizedName: String,
    val createdAt: Long,
    val collapsed: Boolean = false,
    val sortOrder: Long = 0,
)
