package app.obvoto.shared.screens

/** Photo/video split for a browse scope. */
data class BrowseMediaCounts(
    val photos: Int = 0,
    val videos: Int = 0,
)
