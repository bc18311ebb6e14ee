/*
 * Stores the pair-success state in a JSON config under two array keys and rebuilds it on read.
 * record builds an event from the peer view of the pair and passes it through
 * SyncPairSuccess.confirmed with both flags set. It then writes the result back, so each record
 * call runs read, confirm and write on the same object.
 */
package app.iso.gk.sync

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object SyncPairSuccessCodec {
    fun read(cfg: JSONObject): SyncPairSuccess.State {
        // Missing arrays read as empty, but a malformed item or an unknown role name throws.
        val pending = cfg.optJSONArray("pairSuccessPending") ?: JSONArray()
        val delivered = cfg.optJSONArray("pairSuccessDelivered") ?: JSONArray()
        return SyncPairSuccess.State(
            pending = (0 until pending.length()).map { index ->
                val item = pending.getJSONObject(index)
                SyncPairSuccess.Event(
                    item.getString("pairId"),
                    item.getString("deviceId"),
                    item.getString("peerName"),
                    SyncPairSuccess.Role.valueOf(item.getString("role"))
                )
            },
            delivered = (0 until delivered.length()).map(delivered::getString)
        )
    }

    fun write(cfg: JSONObject, state: SyncPairSuccess.State) {
        cfg.put("pairSuccessPending", JSONArray(state.pending.map {
            JSONObject()
                .put("pairId", it.pairId)
                .put("deviceId", it.deviceId)
                .put("peerName", it.peerName)
                .put("role", it.role.name)
        }))
        cfg.put("pairSuccessDelivered", JSONArray(state.delivered))
    }

    @Throws(JSONException::class)
    fun record(cfg: JSONObject, pairId: String) {
        val peer = SyncPeers.view(cfg, pairId).getJSONObject("peer")
        val event = SyncPairSuccess.Event(
            pairId = pairId,
            deviceId = peer.getString("deviceId"),
            peerName = peer.getString("name"),
            role = if (peer.getBoolean("localCloud")) SyncPairSuccess.Role.INVITER
            else SyncPairSuccess.Role.JOINER
        )
        // A duplicate or already-delivered pair leaves the state unchanged, yet write still
        // rewrites both keys.
        write(cfg, SyncPairSuccess.confirmed(read(cfg), event, true, true))
    }
}
