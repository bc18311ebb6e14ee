/*
 * Handles billing-client connection callbacks on ProBilling.scope, clearing the connecting flag,
 * then starting a refresh or showing a message to the user.
 */
package app.iso.gk.billing

import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import kotlinx.coroutines.launch

internal class RefreshBillingListener : BillingClientStateListener {
    override fun onBillingSetupFinished(result: BillingResult) {
        ProBilling.scope.launch {
            ProBilling.connecting = false
            ProBilling.mutable.value = ProBilling.mutable.value.copy(busy = false)
            // Only an OK setup response leads to a refresh; every other code reports Play as
            // unavailable.
            if (result.responseCode == BillingResponseCode.OK) ProBilling.refresh()
            else ProBilling.message("Google Play is unavailable. Check your connection and try again.")
        }
    }

    /**
     * On disconnect only the connecting flag is reset; busy keeps its current value.
     */
    override fun onBillingServiceDisconnected() {
        ProBilling.scope.launch {
            ProBilling.connecting = false
            ProBilling.message("Google Play disconnected. Try again.")
        }
    }
}
