/*
 * Reads a boolean by key from the captured JSON object, and optBoolean yields false instead of
 * throwing when the key is absent.
 */
package app.iso.gk.sync

import org.json.JSONObject

internal class DeviceSyncWelcomeOptBoolean(
    private val json: JSONObject
) : (String) -> Boolean {
    override fun invoke(key: String): Boolean = json.optBoolean(key)
}
