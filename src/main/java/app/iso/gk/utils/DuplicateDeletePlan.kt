/*
 * Saves duplicate groups and the user's keep choices to a JSON Lines file in app storage and reads
 * them back into Contents. write emits one object line per inventory item, then one array line per
 * group, each row holding media, an encoded fingerprint and a keep flag. Both directions go
 * through DuplicateScanCheckpoint and DuplicateFingerprintCache, so those formats must match.
 */
package app.iso.gk.utils

import android.content.Context
import app.iso.gk.model.MediaItemObj
import app.iso.gk.viewmodel.DuplicateFinderViewModel
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

object DuplicateDeletePlan {
    data class Contents(
        val groups: List<List<DuplicateFinderViewModel.Entry>>,
        val keeps: Set<String>,
        val inventory: List<MediaItemObj>,
    )
    private var prepared = false
    @Synchronized
    private fun folder(context: Context): File = File(context.filesDir, "duplicate-delete-plans").apply {
        mkdirs(); check(isDirectory)
        // Plans left behind by an earlier run are removed once per process.
        if (!prepared) {
            listFiles().orEmpty().filter { it.name.startsWith("delete-") && it.extension == "jsonl" }
                .forEach { it.delete() }
            prepared = true
        }
    }

    fun write(
        context: Context,
        groups: List<List<DuplicateFinderViewModel.Entry>>,
        keeps: Set<String>,
        inventory: List<MediaItemObj> = emptyList(),
    ): File {
        // folder runs first, so its sweep of stale plans cannot remove the file created here.
        val file = File.createTempFile("delete-", ".jsonl", folder(context))
        // Any failure while writing deletes the partial file before rethrowing, so no half-written
        // plan stays on disk.
        try {
            file.bufferedWriter().use { writer ->
                inventory.forEach { media ->
                    writer.appendLine(JSONObject().put("inventory", DuplicateScanCheckpoint.media(media)).toString())
                }
                groups.forEach { group ->
                    val array = JSONArray()
                    // A row's keep flag is true when its fingerprint key is in keeps; keys
                    // matching no entry are not written.
                    group.forEach { entry ->
                        array.put(
                            JSONObject()
                                .put("media", DuplicateScanCheckpoint.media(entry.media))
                                .put("print", DuplicateFingerprintCache.encode(entry.fingerprint))
                                .put("keep", keeps.contains(entry.fingerprint.key)),
                        )
                    }
                    writer.appendLine(array.toString())
                }
            }
            return file
        } catch (t: Throwable) { file.delete(); throw t }
    }
    fun contents(file: File): Contents = read(file)

    fun read(file: File): Contents {
        val groups = mutableListOf<List<DuplicateFinderViewModel.Entry>>()
        // An insertion-ordered set, so entries sharing a fingerprint key collapse to one key.
        val keeps = linkedSetOf<String>()
        val inventory = mutableListOf<MediaItemObj>()
        file.bufferedReader().useLines { lines ->
            lines.forEach { line ->
                if (line.startsWith("{")) {
                    // Lines are classified by their first character, so inventory and group lines
                    // may come in any order.
                    inventory += DuplicateScanCheckpoint.media(JSONObject(line).getJSONObject("inventory"))
                    return@forEach
                }
                val array = JSONArray(line)
                groups += (0 until array.length()).map {
                    val row = array.getJSONObject(it)
                    DuplicateFinderViewModel.Entry(
                        DuplicateScanCheckpoint.media(row.getJSONObject("media")),
                        DuplicateFingerprintCache.decode(row.getJSONObject("print")),
                    ).also { entry -> if (row.getBoolean("keep")) keeps += entry.fingerprint.key }
                }
                // Checked for each group as it is read: a group with no kept row, such as a
                // two-entry group with both flags false or an empty array, makes read throw
                // IllegalStateException.
                check(groups.last().any { keeps.contains(it.fingerprint.key) }) {
                    "Delete plan has no kept copy"
                }
            }
        }
        return Contents(groups, keeps, inventory)
    }
}
