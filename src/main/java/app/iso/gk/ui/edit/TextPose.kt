/*
 * Describes an overlay's animated transform; the defaults mean no change and nothing hidden.
 */
package app.iso.gk.ui.edit

data class TextPose(
    val scale: Float = 1f,
    val x: Float = 0f,
    val y: Float = 0f,
    val alpha: Float = 1f,
    val reveal: Int = Int.MAX_VALUE,
)
