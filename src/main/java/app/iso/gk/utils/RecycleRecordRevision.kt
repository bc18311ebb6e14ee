/*
 * Builds editor steps that set or drop a per-entry revision key, prefixed "entry_revision:", with
 * a fresh random UUID on each write.
 */
package app.iso.gk.utils

import android.content.SharedPreferences

internal object RecycleRecordRevision {
    fun key(entry: String): String = "entry_revision:$entry"
    fun written(edit: SharedPreferences.Editor, entry: String): SharedPreferences.Editor =
        edit.putString(key(entry), java.util.UUID.randomUUID().toString())
    fun removed(edit: SharedPreferences.Editor, entry: String): SharedPreferences.Editor =
        edit.remove(key(entry))
}
