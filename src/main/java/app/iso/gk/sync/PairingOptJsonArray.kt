/*
 * Wraps a JSONObject as a function that returns optJSONArray for a key.
 */
package app.iso.gk.sync

import org.json.JSONArray
import org.json.JSONObject

private class PairingOptJsonArray(private val receiver: JSONObject) : (String) -> JSONArray? {
	override fun invoke(key: String): JSONArray? = receiver.optJSONArray(key)
}
