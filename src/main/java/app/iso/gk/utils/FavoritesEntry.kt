package app.iso.gk.utils

/** Counts taps on the Favorites entry for the lifetime of the process. */
object FavoritesEntry {
    /**
     * Starts at 0 and only tapped() changes it, adding one.
     */
    var generation: Long = 0L
        private set

    fun tapped() {
        generation++
    }
}
