/*
 * Sends the purchase token to SyncPush.authorizePurchase, capturing any thrown exception in the
 * Result.
 */
package app.iso.gk.billing

import app.iso.gk.sync.SyncPush
import com.android.billingclient.api.Purchase

internal fun grantPurchase(purchase: Purchase): Result<Unit?> = runCatching {
    ProBilling.application?.let { SyncPush.authorizePurchase(it, purchase.purchaseToken) }
}
