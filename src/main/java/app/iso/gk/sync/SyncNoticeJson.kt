/*
 * Wraps a SyncCategoryNotice's json() call as a zero-argument JSONObject supplier.
 */
package app.iso.gk.sync

import org.json.JSONObject

private class SyncNoticeJson(private val receiver: SyncCategoryNotice) :
    () -> JSONObject {
    override fun invoke() = receiver.json()
}
