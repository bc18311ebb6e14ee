/*
 * Builds the app's capability view from the build's distribution channel and the live Pro state.
 * The channel policy is fixed when the object initializes, while the limits, organizer and ad
 * flags are read from ProAccess.active on every access. Scan and profile checks pass through
 * QuotaPolicy or EditionLimits, and debug builds lift those limits.
 */
package app.iso.gk.release

import app.iso.gk.BuildConfig
import app.iso.gk.billing.ProAccess

/** Runtime capability facade derived once from the immutable `BuildConfig.DISTRIBUTION_CHANNEL`. */
object ReleaseCapabilities {
    const val PRO_COMING_SOON_MESSAGE =
        "Pro is coming soon: an annual subscription through Google Play, with no ads, " +
            "unlimited duplicate scans, and unlimited auto-organize pairings, and unlimited profiles."

    /**
     * Any channel string other than these three throws during initialization, so the first use of
     * ReleaseCapabilities fails.
     */
    val policy = when (BuildConfig.DISTRIBUTION_CHANNEL) {
        "development" -> DistributionPolicy(StoreChannel.DEVELOPMENT, true, false)
        "play" -> DistributionPolicy(StoreChannel.PLAY, true, false)
        "alternative" -> DistributionPolicy(StoreChannel.ALTERNATIVE, true, false)
        else -> error("Unsupported distribution channel")
    }

    /** Lifts the edition limits in debug builds. */
    val LIMITS_PREVIEW_ONLY: Boolean = BuildConfig.DEBUG

    /**
     * Recomputed on each read, so a change in ProAccess.active switches between PAID and FREE
     * without caching.
     */
    val limits: EditionLimits
        get() = if (ProAccess.active) EditionLimits.PAID else EditionLimits.FREE

    fun permitsScan(size: ScanSizeSummary): Boolean =
        QuotaPolicy.permitsScan(LIMITS_PREVIEW_ONLY, limits, size)

    fun permitsProfiles(count: Int): Boolean = LIMITS_PREVIEW_ONLY || limits.permitsProfiles(count)

    /**
     * Debug builds always allow it, as does an active Pro state.
     */
    val automaticOrganizerAllowed: Boolean
        get() = QuotaPolicy.permitsAutomaticOrganizer(BuildConfig.DEBUG, ProAccess.active)

    val adsSupported: Boolean
        get() = policy.adSupported && !ProAccess.active

    init {
        // Initialization also fails unless the policy's planned billing provider name is none,
        // compared in lowercase.
        check(policy.plannedBillingProvider.name.lowercase() == "none")
    }
}
