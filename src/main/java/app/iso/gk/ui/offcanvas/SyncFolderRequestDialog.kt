package app.iso.gk.ui.offcanvas

import app.iso.gk.sync.SyncFolderRequests
import app.obvoto.shared.screens.SyncRequestReviewKey
import org.json.JSONObject

/**
 * The consent version gives each consent revision its own review key.
 */
fun folderReviewKey(request: JSONObject) = SyncRequestReviewKey(
    request.getString("pair"),
    request.getString("id"),
    SyncFolderRequests.consentVersion(request),
)
