/*
 * Adapts a JSONObject's optString lookup into a plain String-to-String function.
 */
package app.iso.gk.sync

import org.json.JSONObject

internal class JsonOptString(private val receiver: JSONObject) : (String) -> String {
    override fun invoke(key: String) = receiver.optString(key)
}
