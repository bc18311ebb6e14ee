/*
 * Turns a Google Play purchase query into a published Pro grant and a user-facing message, holding
 * the billing mutex so refreshes cannot interleave. A non-OK result leaves current access
 * untouched. Otherwise only purchases of the obvoto_pro product are considered, split into
 * purchased and pending ones. Each purchased token goes through the verifier: grants that permit
 * access are granted on the IO dispatcher and linked to the signed-in account. Then one grant is
 * published and the price is reloaded.
 */
package app.iso.gk.billing

import android.os.SystemClock
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal suspend fun ProBilling.refreshPurchases(
    result: BillingResult,
    purchases: List<Purchase>?,
): Unit = mutex.withLock {
    if (result.responseCode != BillingClient.BillingResponseCode.OK) {
        message("Unable to check purchases. Existing verified access remains until its verification expires.")
        return@withLock
    }
    // Purchases without the obvoto_pro product are ignored, even if the list holds other products.
    val proPurchases = purchases!!.filter { "obvoto_pro" in it.products }
    val activePurchases = proPurchases.filter {
        it.purchaseState == Purchase.PurchaseState.PURCHASED
    }
    try {
        when {
            activePurchases.isEmpty() -> {
                // With nothing purchased, any pending purchase publishes PENDING status; otherwise
                // FREE is published.
                val pending = proPurchases.any { it.purchaseState == Purchase.PurchaseState.PENDING }
                publishVerified(
                    ProGrant(if (pending) ProStatus.PENDING else ProStatus.FREE),
                )
                message(
                    if (pending) {
                        "Payment is pending. Pro unlocks after Google confirms payment."
                    } else {
                        "No active Pro subscription was found for this Google Play account."
                    },
                )
            }

            else -> {
                var accountLinked = false
                var accountFailed = false
                val grants = activePurchases.map { purchase ->
                    val grant = verifier.verify(purchase.purchaseToken)
                    // The clock is read again for each check, so a grant that expires between the
                    // two checks can be granted without being linked.
                    if (grant.permits(SystemClock.elapsedRealtime())) {
                        withContext(Dispatchers.IO) { grantPurchase(purchase) }
                    }
                    // Link the purchase to the signed-in account only while the grant permits access.
                    if (grant.permits(SystemClock.elapsedRealtime()) &&
                        ProAccounts.email.isNotBlank()
                    ) {
                        try {
                            accountLinked =
                                ProAccounts.registerPurchase(purchase.purchaseToken) || accountLinked
                        } catch (error: CancellationException) {
                            // Cancellation must propagate so the coroutine stops, rather than
                            // being counted as a linking failure.
                            throw error
                        } catch (_: Exception) {
                            // A linking failure does not withdraw the locally verified grant.
                            accountFailed = true
                        }
                    }
                    grant
                }
                // Picks the latest-expiring grant that still permits access, or else the
                // latest-expiring grant overall. For example, grants expiring at 500 (not
                // permitting) and 300 (permitting) publish the 300 one. The !! holds because this
                // branch has at least one purchased entry.
                val currentGrant = grants
                    .filter { it.permits(SystemClock.elapsedRealtime()) }
                    .maxByOrNull { it.expiresAtMs }
                    ?: grants.maxByOrNull { it.expiresAtMs }!!
                publishVerified(currentGrant)
                message(
                    when {
                        // A successful link outranks a failure on another purchase. Without
                        // either, ProAccess.active chooses between the restored and inactive
                        // messages.
                        accountLinked ->
                            "Your Google Play subscription is linked to your obvoTo account."
                        accountFailed ->
                            "Google Play Pro works on this device. Account linking failed. " +
                                "Check that you signed in with the account used at checkout, " +
                                "then retry."
                        ProAccess.active -> "Your Google Play Pro subscription is restored on this device."
                        else -> "Your subscription is not active. Manage it in Google Play."
                    },
                )
            }
        }
    } catch (error: Exception) {
        // Cancellation from verify or the IO switch is rethrown. Any other failure only shows a
        // retry message.
        if (error is CancellationException) throw error
        message("Could not verify your subscription. Please retry Restore purchases.")
    }
    // Runs after success and after handled errors, but not after a non-OK result, which returns
    // before reaching it.
    loadPrice()
}
