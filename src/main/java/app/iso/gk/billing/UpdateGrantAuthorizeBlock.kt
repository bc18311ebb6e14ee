/*
 * Authorizes linked sync with the account's access token, catching failures into a Result.
 */
package app.iso.gk.billing

import app.iso.gk.sync.SyncPush

internal suspend fun ProAccounts.updateGrantAuthorizeBlock(): Result<Unit>? =
    ProAccounts.app?.let { app ->
        runCatching {
            SyncPush.authorizeLinkedAccount(app, ProAccounts.account!!.getString("accessToken"))
        }
    }
