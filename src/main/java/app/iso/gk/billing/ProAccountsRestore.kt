/*
 * Loads the stored account under ProAccounts.mutex and, only when one exists, republishes its
 * cached grant; the refresh starts after the lock is released.
 */
package app.iso.gk.billing

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal suspend fun restoreProAccounts() {
    ProAccounts.mutex.withLock {
        withContext(Dispatchers.IO) { ProAccounts.account = ProAccounts.store?.read() }
        if (ProAccounts.account != null) {
            withContext(Dispatchers.IO) { ProAccounts.cache?.read() }?.let {
                ProAccess.publishLinked(it)
            }
        }
    }
    ProAccounts.refresh()
}
