/*
 * Exposes SyncFolders.exported as a function value that maps a JSON object to a JSON array.
 */
package app.iso.gk.sync

import org.json.JSONArray
import org.json.JSONObject

internal class DeviceSyncExportedFolders : (JSONObject) -> JSONArray {
    override fun invoke(json: JSONObject): JSONArray = SyncFolders.exported(json)
}
