/*
 * Maps a 0..1 fraction to handle positions on a strip, where travel excludes one handle width.
 */
package app.obvoto.shared.editor

data class FilmstripAxis(val width: Float, val handleWidth: Float) {
    val travel: Float get() = (width - handleWidth).coerceAtLeast(1f)
    fun left(fraction: Float): Float = travel * fraction
    fun center(fraction: Float): Float = left(fraction) + handleWidth / 2f
    fun fractionAt(center: Float): Float = ((center - handleWidth / 2f) / travel).coerceIn(0f, 1f)
}
