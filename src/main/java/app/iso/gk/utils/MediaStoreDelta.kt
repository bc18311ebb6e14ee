/*
 * Works out which MediaStore row ids differ from a cached item list since a stored checkpoint. A
 * checkpoint is JSON text holding each external volume's generation ("g") and version ("v"). It is
 * kept in memory and set through restore; changes reads it but never stores the capture it takes.
 * When the stored and current checkpoints are compatible, only rows with a newer modification
 * generation are queried, along with the current id set. Otherwise every library row is compared
 * field by field against the cached items, and Result.bootstrap is true.
 */
package app.iso.gk.utils

import android.content.Context
import android.os.Build
import android.provider.MediaStore
import app.iso.gk.model.MediaItemObj
import org.json.JSONObject
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlin.sequences.asSequence

object MediaStoreDelta {

    /**
     * checkpoint is the capture taken during changes; bootstrap is true when the full comparison
     * ran.
     */
    data class Result(val ids: Set<Long>, val checkpoint: String, val bootstrap: Boolean)
    data class VolumeCheckpoint(val version: String, val generation: Long)

    /**
     * The key is the absolute path of the snapshot file under filesDir, so there is one entry per
     * app files directory.
     */
    private val checkpoints = ConcurrentHashMap<String, String>()

    private fun key(c: Context): String = File(c.filesDir, "media_items_snapshot.bin").absolutePath

    fun restore(c: Context, value: String) {
        // A blank value drops the entry, so checkpoint returns an empty string and the next
        // changes call does a full comparison.
        if (value.isBlank()) checkpoints.remove(key(c)) else checkpoints[key(c)] = value
    }

    fun checkpoint(c: Context): String = checkpoints[key(c)].orEmpty()

    fun capture(c: Context): String {
        // Below R an empty string is returned, which does not parse as JSON, so changes always
        // takes the full comparison path there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return ""
        val out = JSONObject()
        MediaStore.getExternalVolumeNames(c).forEach { volume ->
            out.put(
                volume,
                JSONObject()
                    .put("g", MediaStore.getGeneration(c, volume))
                    .put("v", MediaStore.getVersion(c, volume)),
            )
        }
        return out.toString()
    }

    private fun parseCheckpoint(value: String): Map<String, VolumeCheckpoint>? {
        // Malformed text yields null instead of throwing.
        val json = runCatching { JSONObject(value) }.getOrNull() ?: return null
        return json.keys().asSequence().associateWith { volume ->
            val item = json.optJSONObject(volume)
            VolumeCheckpoint(
                version = item?.optString("v").orEmpty(),
                generation = item?.optLong("g", -1L) ?: -1L,
            )
        }
    }

    /**
     * True only when both maps hold the same volumes with identical version and generation, for
     * example {external_primary: v "a", g 5} on both sides; a current g of 6 gives false.
     */
    internal fun unchangedCheckpoint(
        before: Map<String, VolumeCheckpoint>?,
        current: Map<String, VolumeCheckpoint>?,
    ): Boolean = before != null && before.isNotEmpty() &&
        before == current && before.values.all { it.version.isNotBlank() && it.generation >= 0L }

    fun changes(c: Context, known: List<MediaItemObj>, maySkipIdentityCheck: Boolean = false): Result {
        val before = parseCheckpoint(checkpoint(c))
        val currentValue = capture(c)
        val current = parseCheckpoint(currentValue)
        // For each volume the version must match and the old generation must lie in 0..current. An
        // old value of 5 against a current 3 fails, forcing a full scan.
        val usable = before != null && current != null &&
            before.keys == current.keys &&
            current.all { (volume, state) ->
                val old = before.getValue(volume)
                old.version.isNotBlank() && old.version == state.version &&
                    old.generation in 0L..state.generation
            }
        // This skip returns an empty id set and bypasses the visibility comparison.
        if (maySkipIdentityCheck && unchangedCheckpoint(before, current)) {
            LibraryDebugLog.mark(c, "library.delta.skip_unchanged")
            return Result(emptySet(), currentValue, false)
        }
        // Only cached items with a positive id and a MediaStore authority can be matched against
        // rows.
        val knownById = known.filter { it.id > 0 && it.uri?.authority == MediaStore.AUTHORITY }.associateBy { it.id }
        val changed = mutableSetOf<Long>()
        val present = hashSetOf<Long>()

        if (usable) {
            current.forEach { (volume, state) ->
                val previous = before.getValue(volume).generation
                // Volumes whose generation has not moved are not queried.
                if (previous != state.generation) {
                    val uri = MediaStore.Files.getContentUri(volume)
                    c.contentResolver.query(
                        uri, arrayOf(MediaStore.Files.FileColumns._ID),
                        "${MediaStore.Files.FileColumns.GENERATION_MODIFIED} > ?",
                        arrayOf(previous.toString()), null,
                    )?.use { cursor -> while (cursor.moveToNext()) changed += cursor.getLong(0) }
                        ?: error("Changed media rows could not be read")
                }
            }
            // The full id set is needed because deleted rows cannot show up in the generation
            // query.
            c.contentResolver.query(
                CursorUtils.CONTENT_URI, arrayOf(MediaStore.Files.FileColumns._ID),
                CursorUtils.LIBRARY_SELECTION, null, null,
            )?.use { cursor -> while (cursor.moveToNext()) present += cursor.getLong(0) }
                ?: error("Media identities could not be read")
        } else {
            c.contentResolver.query(
                CursorUtils.CONTENT_URI, arrayOf(
                    MediaStore.Files.FileColumns._ID, MediaStore.MediaColumns.DATA,
                    MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATE_MODIFIED,
                    MediaStore.MediaColumns.DATE_ADDED, MediaStore.Files.FileColumns.MEDIA_TYPE,
                    MediaStore.Files.FileColumns.MIME_TYPE,
                ), CursorUtils.LIBRARY_SELECTION, null, null,
            )?.use { cursor ->
                while (cursor.moveToNext()) {
                    val id = cursor.getLong(0)
                    present += id
                    val cached = knownById[id]
                    val samePath = cached?.let {
                        // DATA is compared with folderPath joined to nameRaw (or name). Uncached
                        // ids fail this check and always count as changed.
                        File(it.folderPath.orEmpty(), it.nameRaw ?: it.name).path == cursor.getString(1)
                    } == true
                    val sameState = cached != null &&
                        cached.size == cursor.getLong(2) &&
                        cached.dateModified == cursor.getLong(3) &&
                        cached.dateAdded == cursor.getLong(4) &&
                        cached.mimeType == cursor.getString(6)
                    if (!samePath || !sameState) changed += id
                }
            } ?: error("Cached media could not be validated")
        }

        changed += MediaVisibilityDelta.changed(knownById.keys, present)
        LibraryDebugLog.mark(c, "library.delta.checked", "changed=${changed.size} identities=${present.size} bootstrap=${!usable}")
        // The new checkpoint is only returned; restore is how a caller makes it the next baseline.
        return Result(changed, currentValue, !usable)
    }
}
