/*
 * Finds paired devices whose accepted mirror folders would cover a new item named name inside
 * destination. It walks each unblocked peer's received MIRROR_UPLOAD and sent MIRROR_DOWNLOAD
 * folders, then checks consent, containment and include filters. It returns one Risk per distinct
 * signature.
 */
package app.iso.gk.sync

import java.io.File
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

object SyncMirrorDestination {
    data class Risk(
        val signature: String,
        val device: String,
        val root: String,
        val permanent: Boolean,
    ) {
        val label: String
            get() = buildString {
                append(device).append(" → ").append(root)
                append(if (permanent) "\nPermanent deletion is enabled for this pair." else "\nMirror removals go to Recycle Bin.")
            }
    }

    @Throws(IOException::class, JSONException::class)
    fun risks(cfg: JSONObject, destination: String, name: String): List<Risk> {
        // Both sides are canonical, so the containment test below compares resolved paths rather
        // than symlinks or ".." segments.
        val target = File(destination).canonicalFile
        val out = mutableListOf<Risk>()
        SyncPeers.views(cfg).forEach { device ->
            if (SyncUnpair.blocked(device)) return@forEach
            SyncFolders.list(device).forEach folder@{ folder ->
                val receivedMirror = folder.received && folder.mode == "MIRROR_UPLOAD"
                val sentMirror = !folder.received && folder.mode == "MIRROR_DOWNLOAD"
                if (!folder.modeKnown || folder.remoteId.isBlank() || !(receivedMirror || sentMirror)) return@folder
                // Received folders keep consent under folderRequests, keyed by remote id. Sent
                // folders keep it under folderOffers, keyed by local id.
                val consent = if (folder.received) {
                    device.optJSONObject("folderRequests")?.optJSONObject(folder.remoteId)
                } else {
                    device.optJSONObject("folderOffers")?.optJSONObject(folder.id)
                }
                if (consent?.optString("status") != "accepted") return@folder
                val remoteRoot = File(folder.path).canonicalFile
                // The trailing slash stops a sibling such as /data/music2 from matching the root
                // /data/music.
                val inside = target == remoteRoot || target.path.startsWith("${remoteRoot.path}/")
                if (!inside) return@folder
                // A "." result is treated as empty, so target /r/a with name x checks path a/x,
                // while target /r itself checks x.
                val relative = target.relativeTo(remoteRoot).path.takeIf { it != "." }.orEmpty()
                val path = if (relative.isEmpty()) name else "$relative/$name"
                val options = SyncOptionsJson.effective(device, folder)
                if (!options.includes(path)) return@folder
                out += Risk(
                    signature = listOf(
                        SyncPeers.selected(device), folder.id, folder.remoteId, remoteRoot.path,
                        folder.mode, options.consentKey(), device.optJSONObject("folderCloudEpochs")?.optString(folder.id).orEmpty(),
                    ).joinToString("\u0000"),
                    device = device.getJSONObject("peer").optString("name", "Paired device"),
                    root = remoteRoot.path,
                    permanent = options.permanent,
                )
            }
        }
        // Entries with identical NUL-joined signatures collapse to the first one found.
        return out.distinctBy { it.signature }
    }
}
