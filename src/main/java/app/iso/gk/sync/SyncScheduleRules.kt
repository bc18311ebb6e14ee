package app.iso.gk.sync

internal object SyncScheduleRules {
    /**
     * One hour in milliseconds: 3,600,000.
     */
    const val HOUR = 60L * 60L * 1000L
    const val APP_OPEN_OVERRIDE = "syncWhenAppOpensOverride"

    /** A missing override falls back to the default; the result is kept within 0..24 hours. */
    fun effectiveHours(overrideHours: Int?, defaultHours: Int): Int =
        (overrideHours ?: defaultHours).coerceIn(0, 24)

    /** App-open sync is off when either override is zero. */
    fun appOpenAllowed(overrideHours: Int?, cloudOverrideHours: Int? = null): Boolean =
        overrideHours != 0 && cloudOverrideHours != 0

    /** A missing peer value means inherit. */
    fun whenAppOpens(defaultEnabled: Boolean, peerOverride: Boolean?): Boolean =
        peerOverride ?: defaultEnabled

    /**
     * Zero hours means no schedule and gives 0. A negative now counts as 0, and the sum stops at
     * Long.MAX_VALUE. For now=1,000 and hours=2 the result is 7,201,000.
     */
    fun nextAfter(now: Long, hours: Int): Long {
        // Throws IllegalArgumentException outside 0..24.
        require(hours in 0..24)
        if (hours == 0) return 0L
        val delay = hours * HOUR
        return if (now.coerceAtLeast(0) <= Long.MAX_VALUE - delay) now.coerceAtLeast(0) + delay
        else Long.MAX_VALUE
    }

    fun deadline(hours: Int, savedDeadline: Long, started: Long, now: Long): Long? {
        if (hours == 0) return null
        // A saved deadline wins; otherwise the interval counts from the start time, or from now if
        // none is set.
        if (savedDeadline > 0L) return savedDeadline
        return nextAfter(if (started > 0L) started else now, hours)
    }

    /**
     * True when instant mode with a zero interval is newly chosen.
     */
    fun reviewManualInstant(
        previousHours: Int,
        previousInstant: Boolean,
        hours: Int,
        instant: Boolean,
    ): Boolean = hours == 0 && instant && (previousHours != 0 || !previousInstant)
}
