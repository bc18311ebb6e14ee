/*
 * Derives billing from the store channel and purchase flag; only Play builds get Google Play,
 * which is always planned but active only when purchases are enabled.
 */
package app.iso.gk.release

data class DistributionPolicy(
    val channel: StoreChannel,
    val adSupported: Boolean = true,
    val purchasesEnabled: Boolean = false,
) {
    val plannedBillingProvider: BillingProvider
        get() = if (channel == StoreChannel.PLAY) BillingProvider.GOOGLE_PLAY else BillingProvider.NONE

    // Billing is only active on Play builds with purchases enabled.
    val activeBillingProvider: BillingProvider
        get() = if (purchasesEnabled && channel == StoreChannel.PLAY) BillingProvider.GOOGLE_PLAY else BillingProvider.NONE

    /**
     * True unless this is a Play build with purchases enabled.
     */
    val proComingSoon: Boolean
        get() = activeBillingProvider == BillingProvider.NONE
}
