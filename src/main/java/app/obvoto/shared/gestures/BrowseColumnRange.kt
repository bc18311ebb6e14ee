/*
 * Caps the column count by width in dp: 600 or wider allows 10 columns, anything narrower allows
 * 8.
 */
package app.obvoto.shared.gestures

object BrowseColumnRange {
    const val WIDE_WIDTH_DP = 600
    const val STANDARD_MAX = 8
    const val WIDE_MAX = 10

    fun maximum(widthDp: Int): Int =
        if (widthDp >= WIDE_WIDTH_DP) WIDE_MAX else STANDARD_MAX
}
