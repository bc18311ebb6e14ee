package app.iso.gk.adapter

/**
 * One clip of the merge list: the file path, whether the clip is selected, and its trim window in
 * milliseconds. An end of 0 (or any end not after the start) plays the clip to its end.
 */
data class VideoItem(
    val path: String,
    var isSelected: Boolean = false,
    var trimStartMs: Long = 0L,
    var trimEndMs: Long = 0L,
)
