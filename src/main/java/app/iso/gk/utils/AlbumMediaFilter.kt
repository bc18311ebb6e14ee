package app.iso.gk.utils

/** Decides whether an album with the given photo and video counts passes the media type filter. */
object AlbumMediaFilter {
    /**
     * Any type other than 1 or 3, including 0, lets every album through.
     */
    fun matches(type: Int, photos: Int, videos: Int): Boolean = when (type) {
        1 -> photos > 0
        3 -> videos > 0
        else -> true
    }
}
