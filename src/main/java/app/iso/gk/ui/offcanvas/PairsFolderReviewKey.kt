/*
 * Adapts folderReviewKey into a function object that maps a JSON payload to a nullable review key.
 */
package app.iso.gk.ui.offcanvas

import app.obvoto.shared.screens.SyncRequestReviewKey
import org.json.JSONObject

private object PairsFolderReviewKey : (JSONObject) -> SyncRequestReviewKey? {
    override fun invoke(payload: JSONObject): SyncRequestReviewKey? = folderReviewKey(payload)
}
