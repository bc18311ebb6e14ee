/*
 * Limits paired devices by the number of verified seats and chooses the add-device action from
 * that limit.
 */
package app.iso.gk.sync

/** Paired device limits derived from verified seats. */
object SyncDeviceCapacity {
    enum class AddAction { PAIR, UPGRADE, FULL }

    /**
     * Zero or negative seats give 1; otherwise each seat gives 10, computed as a Long and capped
     * at Int.MAX_VALUE, so 3 seats give 30.
     */
    fun limit(verifiedSeats: Int) =
        if (verifiedSeats <= 0) 1 else (verifiedSeats * 10L).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()

    fun fullMessage(limit: Int) =
        if (limit == 1) "Free sync supports one paired device. Upgrade to Pro to add another."
        else "All $limit device slots are in use. Unpair a device or add a Pro seat."

    fun addAction(pairedCount: Int, limit: Int) =
        when {
            pairedCount < limit -> AddAction.PAIR
            // At the limit, a limit of 1 suggests an upgrade, and any higher limit reports the
            // slots as full.
            limit == 1 -> AddAction.UPGRADE
            else -> AddAction.FULL
        }

    fun requireSlot(pairedCount: Int, verifiedSeats: Int) {
        val limit = limit(verifiedSeats)
        // Throws IllegalStateException with fullMessage once pairedCount reaches the limit.
        check(pairedCount < limit) { fullMessage(limit) }
    }
}
