package app.iso.gk.utils

data class AlbumMetadataState(
    val revision: Long,
    val favorites: Set<String>,
    val pins: List<String>
) {
    init {
        require(revision >= 0L)
        // Pins must be unique; any violation throws IllegalArgumentException on construction.
        require(pins.size == pins.distinct().size)
        // Every pinned item must also be a favorite
        require(pins.all(favorites::contains))
    }
}
