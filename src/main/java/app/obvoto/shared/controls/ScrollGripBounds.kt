/*
 * Holds the grip's top offset and height as computed by scrollGripBounds.
 */
package app.obvoto.shared.controls

data class ScrollGripBounds(
    val top: Float,
    val height: Float,
)
