/*
 * Reads a required string by key from the captured JSON object, and getString throws JSONException
 * when the key is absent.
 */
package app.iso.gk.sync

import org.json.JSONObject

internal class DeviceSyncGetString(
    private val json: JSONObject
) : (String) -> String {
    override fun invoke(key: String): String = json.getString(key)
}
