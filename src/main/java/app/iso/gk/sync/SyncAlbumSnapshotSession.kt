/*
 * Pins the album revision seen when settings were read and stamps it onto outgoing marks, so
 * changes apply only against that snapshot; observed must run for a directory before bind.
 */
package app.iso.gk.sync

import org.json.JSONObject

internal class SyncAlbumSnapshotSession {
  private var directory: String? = null
  private var revision: Long? = null

  fun observed(directory: String, marks: JSONObject) {
    this.directory = directory
    revision = (marks.optJSONObject("@album") as JSONObject?)?.getLong("revision")
  }

  fun bind(directory: String, marks: JSONObject): JSONObject {
    // A JSON round-trip copy leaves the caller's object unchanged, and marks without @album come
    // back with no checks.
    val bound = JSONObject(marks.toString())
    val album = bound.optJSONObject("@album") as JSONObject? ?: return bound
    check(this.directory == directory && revision != null) { "Refresh album settings before applying changes" }
    val pinned = checkNotNull(revision)
    // Marks that already carry a revision must match the pinned one.
    check(!album.has("revision") || album.getLong("revision") == pinned) { "Album snapshot changed; refresh and retry" }
    return bound.apply { getJSONObject("@album").put("revision", pinned) }
  }
}
