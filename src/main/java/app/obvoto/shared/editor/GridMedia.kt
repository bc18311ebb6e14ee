/*
 * Holds one media item's source size and mutable grid placement, and reports its size after
 * quarter-turn rotation.
 */
package app.obvoto.shared.editor

data class GridMedia(
    val id: Long,
    val path: String,
    val video: Boolean,
    val width: Int,
    val height: Int,
    val duration: Long,
    var group: Int,
    var fraction: Float = 1f,
    var panX: Float = 0f,
    var panY: Float = 0f,
    var quarterTurns: Int = 0,
) {
    /**
     * Odd turn counts swap width and height.
     */
    val displayWidth: Int get() = if (quarterTurns % 2 == 0) width else height
    val displayHeight: Int get() = if (quarterTurns % 2 == 0) height else width
}
