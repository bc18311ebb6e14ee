/*
 * Recognises and remembers a server refusing to delete an old pairing for this installation.
 * record stores the denial under the pair id with the device identity. blocked is true only while
 * that stored deviceId equals the given identity.
 */
package app.iso.gk.sync

import org.json.JSONObject

class SyncCleanupDenied :
    IllegalStateException("This installation is not authorized to remove the old server pairing") {
    companion object {
        fun blocked(cfg: JSONObject, id: String, identity: String) =
            cfg.optJSONObject("unpairServerCleanupDenied")?.optJSONObject(id)?.optString("deviceId") ==
                identity

        fun record(cfg: JSONObject, id: String, identity: String, now: Long) {
            val rows = cfg.optJSONObject("unpairServerCleanupDenied") ?: JSONObject()
                .also { cfg.put("unpairServerCleanupDenied", it) }
            rows.put(
                id,
                JSONObject().put("deviceId", identity).put("reason", "not_member")
                    .put("recordedAt", now),
            )
        }

        /**
         * The whole path must be /pairs/ followed by exactly 64 lowercase hex characters.
         */
        fun matches(path: String, method: String, status: Int, detail: String?) =
            method == "DELETE" && status == 403 && detail == "Pair is not authorized" &&
                Regex("""/pairs/[0-9a-f]{64}""").matches(path)
    }
}
