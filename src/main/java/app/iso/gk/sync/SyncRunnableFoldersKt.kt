/*
 * Adapts a SyncFolders.Folder into the request and queued-run types, and currentSendPolicy gates
 * transferPolicy on peer, unpair, cloud and offer state.
 */
@file:JvmName("SyncRunnableFoldersKt")

package app.iso.gk.sync

import android.content.Context

import org.json.JSONObject

fun runRequestTarget(folder: SyncFolders.Folder) = SyncRunRequest.Folder(
    id = folder.id,
    remoteId = folder.remoteId,
    received = folder.received,
    enabled = folder.enabled,
)

/**
 * Revision and cloudEpoch become empty strings when the config has no entry for this folder, and
 * getJSONObject throws if "peer" is absent.
 */
internal fun transferPolicy(
    folder: SyncFolders.Folder,
    context: Context,
    config: JSONObject,
) = SyncQueuedRun.Policy(
    sourcePath = folder.path,
    destinationId = folder.remoteId,
    mode = folder.mode,
    options = SyncOptionsJson.effective(config, folder),
    connection = SyncTransport.folderRoute(
        c = context,
        peer = config.getJSONObject("peer"),
        folder = folder,
    ),
    revision = config.optJSONObject("folderOffers")
        ?.optJSONObject(folder.id)?.optString("revision").orEmpty(),
    cloudEpoch = config.optJSONObject("folderCloudEpochs")
        ?.optString(folder.id).orEmpty(),
    categorySignature = SyncCategories.transferSignature(
        cfg = config,
        tool = folder.tool,
    ),
    tool = folder.tool,
)

// Only an enabled sending folder whose offer is accepted (or absent) gets a policy.
internal fun currentSendPolicy(
    config: JSONObject,
    context: Context,
    folderId: String,
): SyncQueuedRun.Policy? {
    // Any of these blocks the send: peer control off, the selected peer blocked by unpairing, or a
    // pending cloud change for this folder.
    if (!SyncPeerControl.enabled(config)
        || SyncUnpair.blocked(config, SyncPeers.selected(config))
        || SyncFolderCloud.pending(config, folderId)
    ) return null
    // Received folders never match here, so they get no send policy.
    val folder = SyncFolders.list(config).firstOrNull {
        it.id == folderId && it.enabled && !it.received
    } ?: return null
    config.optJSONObject("folderOffers")?.optJSONObject(folderId)?.let {
        if (it.optString("status") != "accepted") return null
    }
    return transferPolicy(folder, context, config)
}
