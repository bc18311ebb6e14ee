/*
 * Wraps a JSONObject as a function that returns optString for a key.
 */
package app.iso.gk.sync

import org.json.JSONObject

private class PairingOptString(private val receiver: JSONObject) : (String) -> String {
	override fun invoke(key: String): String = receiver.optString(key)
}
