/*
 * Maps a snapshot of device and app pressure to a concurrency limit for scanning and decoding
 * work. The rules in scanLimit are checked in order, so earlier ones win. decoderLimit reuses them
 * with owners ignored and reserves slots for active players.
 */
package app.iso.gk.utils

object WorkCapacityPolicy {
    data class Demand(
        val owners: Int = 0,
        val interactive: Boolean = false,
        val cache: Boolean = false,
        val thermal: Int = 0,
        val lowMemory: Boolean = false,
        val heapFraction: Double = 0.0,
        val nativeMb: Long = 0L,
        val cores: Int = 2,
        val userInput: Boolean = false,
        val foreground: Boolean = false,
        val prioritizeScan: Boolean = false,
        val balanced: Boolean = false,
    )

    /**
     * Returns 0 to pause, else 1, 2 or 4; e.g. thermal 1 on 8 cores with no other flags gives 2.
     */
    fun scanLimit(d: Demand): Int {
        if (d.owners > 0) return 0
        if (d.userInput && !d.prioritizeScan && !d.balanced) return 0
        if (d.thermal >= 2 || d.lowMemory || d.heapFraction >= 0.65 || d.nativeMb >= 320L) return 1
        if (d.foreground && !d.prioritizeScan && !d.balanced) return 1
        if (d.userInput) return 1
        if (d.foreground && d.balanced) return 2
        if (d.interactive || d.cache) return if (d.prioritizeScan) 2 else 1
        if (d.thermal == 1 || d.heapFraction >= 0.5 || d.nativeMb >= 220L || d.cores < 6) return 2
        return 4
    }

    /**
     * Result is never below 1; e.g. a scan limit of 4 with 3 players gives min(4, 1) = 1.
     */
    fun decoderLimit(d: Demand, players: Int): Int = minOf(scanLimit(d.copy(owners = 0)), (4 - players).coerceAtLeast(1)).coerceAtLeast(1)
}
