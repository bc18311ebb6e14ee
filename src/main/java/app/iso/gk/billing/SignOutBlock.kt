package app.iso.gk.billing

import app.iso.gk.sync.SyncPush

/** Clears the linked sync authorization, the stored account and the cached grant. */
internal suspend fun ProAccounts.signOutBlock() {
    ProAccounts.app?.let { app -> SyncPush.clearLinkedAuthorization(app) }
    ProAccounts.store?.clear()
    // Overwrites the cache with a default grant so the old grant does not survive sign-out.
    ProAccounts.cache?.write(ProGrant())
}
