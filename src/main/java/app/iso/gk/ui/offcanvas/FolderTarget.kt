/*
 * Returns the array element at an index, or null when the index is out of range or the element is
 * not an object.
 */
package app.iso.gk.ui.offcanvas

import org.json.JSONArray
import org.json.JSONObject

internal class FolderTarget(private val source: JSONArray) : (Int) -> JSONObject? {
    override operator fun invoke(index: Int): JSONObject? = source.optJSONObject(index)
}
