/*
 * Returns the nested object under a key; getJSONObject throws JSONException if the key is absent
 * or not an object.
 */
package app.iso.gk.ui.offcanvas

import org.json.JSONObject

internal class FolderRequest(private val source: JSONObject) : (String) -> JSONObject {
    override operator fun invoke(key: String): JSONObject = source.getJSONObject(key)
}
