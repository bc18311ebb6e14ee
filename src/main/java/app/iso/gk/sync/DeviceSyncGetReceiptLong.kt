/*
 * Reads a required long by key from the captured JSON object, and getLong throws JSONException
 * when the key is absent or not numeric.
 */
package app.iso.gk.sync

import org.json.JSONObject

internal class DeviceSyncGetReceiptLong(
    private val json: JSONObject
) : (String) -> Long {
    override fun invoke(key: String): Long = json.getLong(key)
}
