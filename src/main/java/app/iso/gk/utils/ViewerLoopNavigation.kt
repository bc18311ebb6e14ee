package app.iso.gk.utils

/**
 * Maps a requested position into the range 0 until count, wrapping around in both directions.
 * Returns null when count is not positive.
 */
object ViewerLoopNavigation {
    fun position(requested: Int, count: Int): Int? {
        if (count <= 0) return null
        // Kotlin's % keeps the dividend's sign. For example, -1 % 5 is -1, which becomes 4, and 7
        // % 5 is 2.
        val remainder = requested % count
        return if (remainder < 0) remainder + count else remainder
    }
}
