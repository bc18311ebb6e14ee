/*
 * Reads a long by key from the captured JSON object, and optLong returns the caller's default when
 * the key is absent or not numeric.
 */
package app.iso.gk.sync

import org.json.JSONObject

internal class DeviceSyncWelcomeOptLong(
    private val json: JSONObject
) : (String, Long) -> Long {
    override fun invoke(key: String, default: Long): Long = json.optLong(key, default)
}
