/*
 * Clears sync's linked authorization, stores the verified account, then overwrites the cached
 * grant with a default ProGrant().
 */
package app.iso.gk.billing

import app.iso.gk.sync.SyncPush
import org.json.JSONObject

internal suspend fun storeVerifiedProAccount(verified: JSONObject) {
    ProAccounts.app?.let { SyncPush.clearLinkedAuthorization(it) }
    ProAccounts.store?.write(verified)
    ProAccounts.cache?.write(ProGrant())
}
