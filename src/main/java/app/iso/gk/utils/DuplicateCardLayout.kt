/*
 * Picks grid column counts from screen width and splits items into row pages of that many.
 */
package app.iso.gk.utils

object DuplicateCardLayout {
    /**
     * Narrow screens always get 2; 900dp gives 900 / 220 = 4.
     */
    fun columns(widthDp: Int): Int = if (widthDp >= 600) (widthDp / 220).coerceIn(2, 5) else 2

    fun pageCount(items: Int, columns: Int): Int = (items + columns - 1) / columns

    fun page(items: Int, columns: Int, position: Int): IntRange {
        val start = position * columns
        // The last page may be short: 7 items, 3 columns, position 2 gives 6 until 7.
        return start until minOf(start + columns, items)
    }
}
