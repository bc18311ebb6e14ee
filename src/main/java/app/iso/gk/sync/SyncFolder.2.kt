package app.iso.gk.sync

import org.json.JSONObject

/**
 * All three keys are required; a missing key or wrong type throws JSONException.
 */
internal fun JSONObject.entry() = SyncPlan.Entry(
    getString("path"),
    getLong("size"),
    getString("hash")
)
