/*
 * Lists the orientation steps a user can apply, each with its quarter turns and mirror signs.
 */
package app.obvoto.shared.editor

enum class PhotoOrientationAction(
    val quarterTurns: Int,
    val scaleX: Int,
    val scaleY: Int,
) {
    Rotate(quarterTurns = 1, scaleX = 1, scaleY = 1),
    FlipHorizontal(quarterTurns = 0, scaleX = -1, scaleY = 1),
    FlipVertical(quarterTurns = 0, scaleX = 1, scaleY = -1),
}
