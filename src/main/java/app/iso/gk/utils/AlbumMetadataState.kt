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
        // A favorite is never also pinned (the repository drops such pins)
        require(pins.none(favorites::contains))
    }
}
