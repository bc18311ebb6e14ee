/*
 * Records one file movement between two devices during a sync: both endpoints, whether each is on
 * this device, the hash, size, operation name, status and time. forAction builds a trace from a
 * SyncPlan.Action by asking SyncFileReceipt which side holds the source and the target. json and
 * read round-trip a trace through a JSONObject, but progressDetails is neither written nor read
 * back, so a restored trace gets a default SyncProgressFileDetails().
 */
package app.iso.gk.sync

import app.obvoto.shared.screens.SyncProgressFileDetails
import org.json.JSONObject

data class SyncFileTrace(
    val id: String,
    val peerId: String,
    val folderId: String,
    val sourceDevice: String,
    val sourcePath: String,
    val destinationDevice: String,
    val destinationPath: String,
    val sourceLocal: Boolean,
    val destinationLocal: Boolean,
    val hash: String,
    val size: Long,
    val operation: String,
    val status: String = "Transferring",
    val time: Long = System.currentTimeMillis(),
    val progressDetails: SyncProgressFileDetails = SyncProgressFileDetails()
) {
    fun json() = JSONObject().put("id", id).put("peerId", peerId).put("folderId", folderId)
        .put("sourceDevice", sourceDevice).put("sourcePath", sourcePath)
        .put("destinationDevice", destinationDevice).put("destinationPath", destinationPath)
        .put("sourceLocal", sourceLocal).put("destinationLocal", destinationLocal)
        .put("hash", hash).put("size", size).put("operation", operation)
        .put("status", status).put("time", time)

    // Path of a file on this device that can be shown as a preview, if any.
    fun localPreview(): String? = when {
        // Recycle operations never offer a preview, even when an endpoint is local, because this
        // check comes first.
        operation.startsWith("RECYCLE") -> null
        sourceLocal -> sourcePath
        // The destination copy counts only once its status is "Verified" or "Checking receiver",
        // so a trace still at the default "Transferring" gives null here.
        destinationLocal && (status == "Verified" || status == "Checking receiver") -> destinationPath
        else -> null
    }

    companion object {
        fun absolute(root: String, relative: String) = SyncFileReceipt.absolute(root, relative)

        fun forAction(
            id: String, peer: String, folder: String, action: SyncPlan.Action, originRoot: String, remoteRoot: String,
            originDevice: String, remoteDevice: String, originIsLocal: Boolean
        ): SyncFileTrace {
            // Each endpoint is resolved once against the two roots, and the origin/remote flags
            // then pick the device name for each side.
            val routes = SyncFileReceipt.from(id, action).endpoints(originRoot, remoteRoot)
            return SyncFileTrace(
                id = id, peerId = peer, folderId = folder,
                sourceDevice = if (routes.sourceAtOrigin) originDevice else remoteDevice,
                sourcePath = routes.sourcePath,
                destinationDevice = if (routes.targetAtOrigin) originDevice else remoteDevice,
                destinationPath = routes.targetPath,
                sourceLocal = routes.sourceAtOrigin == originIsLocal,
                destinationLocal = routes.targetAtOrigin == originIsLocal,
                hash = action.hash, size = action.size, operation = action.kind.name
            )
        }

        /**
         * Keys are read with getString/getLong/getBoolean, so a missing or mistyped key throws a
         * JSONException rather than falling back to a default.
         */
        fun read(o: JSONObject) = SyncFileTrace(
            o.getString("id"), o.getString("peerId"), o.getString("folderId"),
            o.getString("sourceDevice"), o.getString("sourcePath"),
            o.getString("destinationDevice"), o.getString("destinationPath"),
            o.getBoolean("sourceLocal"), o.getBoolean("destinationLocal"),
            o.getString("hash"), o.getLong("size"), o.getString("operation"),
            o.getString("status"), o.getLong("time")
        )
    }
}
