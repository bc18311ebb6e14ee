@file:JvmName("SyncRunnableFoldersKt")

package app.iso.gk.sync

import android.content.Context

import org.json.JSONObject

fun SyncFolders.Folder.runRequestTarget() = SyncRunRequest.Folder(
    id = id,
    remoteId = remoteId,
    received = received,
    enabled = enabled,
)

fun SyncFolders.Folder.transferPolicy(
    context: Context,
    config: JSONObject,
) = SyncQueuedRun.Policy(
    path = path,
    remoteId = remoteId,
    mode = mode,
    options = SyncOptionsJson.effective(config, this),
    route = SyncTransport.folderRoute(
        context = context,
        peer = config.getJSONObject("peer"),
        folder = this,
    ),
    offerRevision = config.optJSONObject("folderOffers")
        ?.optJSONObject(id)?.optString("revision").orEmpty(),
    cloudEpoch = config.optJSONObject("folderCloudEpochs")
        ?.optString(id).orEmpty(),
    categoryGrant = SyncCategories.transferSignature(
        config = config,
        tool = tool,
    ),
    tool = tool,
)

// Only an enabled sending folder whose offer is accepted (or absent) gets a policy.
fun JSONObject.currentSendPolicy(
    context: Context,
    folderId: String,
): SyncQueuedRun.Policy? {
    if (!SyncPeerControl.enabled(this)
        || SyncUnpair.blocked(this, SyncPeers.selected(this))
        || SyncFolderCloud.pending(this, folderId)
    ) return null
    val folder = SyncFolders.list(this).firstOrNull {
        // Received folders never get a send policy.
        it.id == folderId && it.enabled && !it.received
    } ?: return null
    // An absent offer allows sending. A present offer must be "accepted", so "pending" or any
    // other status returns null.
    optJSONObject("folderOffers")?.optJSONObject(folderId)?.let {
        if (it.optString("status") != "accepted") return null
    }
    return folder.transferPolicy(context, this)
}
