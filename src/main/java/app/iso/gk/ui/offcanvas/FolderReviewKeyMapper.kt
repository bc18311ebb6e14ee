/*
 * Adapts folderReviewKey into a function object that maps a JSON entry to its review key.
 */
package app.iso.gk.ui.offcanvas

import app.obvoto.shared.screens.SyncRequestReviewKey
import org.json.JSONObject

private object FolderReviewKeyMapper : (JSONObject) -> SyncRequestReviewKey {
    override fun invoke(current: JSONObject): SyncRequestReviewKey =
        folderReviewKey(current)
}
