/*
 * Reads a string by key from the captured JSON object, and optString falls back to a default
 * instead of throwing when the key is absent.
 */
package app.iso.gk.sync

import org.json.JSONObject

internal class DeviceSyncOptStringDetails(
    private val json: JSONObject
) : (String) -> String {
    override fun invoke(key: String): String = json.optString(key)
}
