/*
 * Holds a pairing position as pairNumber of pairTotal and converts it to and from a field map.
 */
package app.iso.gk.sync

data class SyncPairProgress(
    val current: Int,
    val total: Int
) {
    fun fields(): Map<String, Int> = mapOf(
        "pairNumber" to current,
        "pairTotal" to total
    )

    companion object {
        fun read(number: (String) -> Long?): SyncPairProgress? {
            val current = number("pairNumber") ?: return null
            val total = number("pairTotal") ?: return null
            // Only 1 <= current <= total <= 50000 is accepted, so toInt cannot overflow. For
            // example, 3 of 2 or 0 of 5 returns null.
            if (current !in 1..total || total > 50_000L) return null
            return SyncPairProgress(current.toInt(), total.toInt())
        }
    }
}
