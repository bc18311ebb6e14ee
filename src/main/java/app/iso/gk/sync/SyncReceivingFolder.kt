/*
 * Works out receiver-side destinations for received media folders. It suggests a default root and
 * moves one pair to a user-chosen directory. Relocation checks the directory, rejects overlap with
 * other pairs, and requires an accepted invitation from the selected peer. It then swaps in a
 * folder record with a fresh id and edits the passed config in place.
 */
package app.iso.gk.sync

import app.iso.gk.utils.RecyclePathPolicy
import org.json.JSONObject
import java.io.File
import java.util.UUID

/** Receiver-side operations that are independent of Android UI state. */
object SyncReceivingFolder {
    /** Default receiving root for a received media folder, or null. */
    fun suggestion(folder: SyncFolders.Folder): File? {
        // Only received folders with a blank tool get a suggestion.
        val auto = folder.received && folder.tool.isBlank()
        return if (!auto) null else {
            // The grandparent of the folder path is the root, so /a/b/c gives /a; shallower paths
            // give null.
            val destination = File(folder.path); destination.parentFile?.parentFile?.let {
                SyncDestination.duplicatedReceivingRoot(destination, it)
            }
        }
    }

    /** Validates and relocates one received pair, only after its invitation was accepted. */
    fun relocate(cfg: JSONObject, id: String, selected: String): SyncFolders.Folder {
        val folders = SyncFolders.list(cfg); val old = folders.firstOrNull { it.id == id } ?: error("This folder pair was removed")
        require(old.received && old.tool.isBlank()) { "Only a received media folder can change its local destination" }
        // Resolving symlinks and ".." here lets the string comparisons below work on real
        // locations.
        val destination = File(selected).canonicalFile
        require(destination.isDirectory && destination.canRead() && destination.canWrite()) { "Choose an accessible receiving folder" }
        require(!RecyclePathPolicy.contains(destination.path)) { "Choose a normal folder, not Recycle Bin" }
        // Rejects the filesystem root, the current Android user's primary storage (uid 1010123 /
        // 100000 gives /storage/emulated/10), and any direct child of /storage.
        require(
            destination.parentFile != null &&
                destination.path != "/storage/emulated/${android.os.Process.myUid() / 100000}" &&
                destination.parent != "/storage",
        ) { "Choose a dedicated subfolder, not the storage root" }
        // Re-selecting the same location returns early with no config change, before the
        // invitation is checked.
        if (destination.path == File(old.path).canonicalPath) return old
        // Two folder pairs must never overlap.
        folders.filter { it.id != id }.forEach {
            val other = File(it.path).canonicalPath
            // The trailing slash keeps /a/bc from counting as inside /a/b.
            require(destination.path != other && !destination.path.startsWith("$other/") && !other.startsWith("${destination.path}/")) {
                "This destination overlaps another folder pair"
            }
        }
        // The invitation is keyed by the remote id. It must belong to the currently selected peer,
        // point at this folder's id and be accepted.
        val offers = cfg.optJSONObject("folderRequests")?.optJSONObject(old.remoteId)
            ?: error("Review this folder's invitation before changing its destination")
        check(
            offers.optString("pair") == SyncPeers.selected(cfg) &&
                offers.optString("destination") == id && offers.optString("status") == "accepted",
        ) { "Review the pending folder invitation first" }
        // New id and path; the flags at positions 8 and 15 are cleared.
        val replacement = old.copy(
            UUID.randomUUID().toString(), destination.path, old.component3(), old.component4(), old.component5(),
            old.component6(), old.component7(), false, old.component9(), old.component10(), old.component11(),
            old.component12(), old.component13(), old.component14(), false,
        )
        SyncFolders.write(cfg, folders.map { if (it.id == id) replacement else it })
        // The invitation now points at the new id, so later checks against it still match.
        offers.put("destination", replacement.id).put("localName", destination.name)
        // Drops any pending offer stored under the retired id.
        cfg.optJSONObject("folderOffers")?.remove(id)
        return replacement
    }
}
