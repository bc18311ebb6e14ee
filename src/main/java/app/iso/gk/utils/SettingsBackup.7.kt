package app.iso.gk.utils

import android.content.Context
import android.provider.MediaStore
import app.iso.gk.model.MediaItemObj
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class SettingsBackup(private val app: Context) {

    enum class Category(val title: String) {
        SETTINGS("Settings and layouts"),
        FAVORITES("Favorites and collections"),
        PINS("Media and album pins"),
        STARS("Starred split views"),
        AUTOMATION("Auto-organize rules"),
        DUPLICATES("Saved duplicate scans and history"),
        FINGERPRINTS("Fingerprint cache (can be large)"),
        NOTES("Notes and attachments"),
        TODOS("To-do lists, attachments and reminders"),
        VOICE("Voice recordings")
    }

    /**
     * Read-only: it only counts reasons per reference and leaves staged data and device files
     * unchanged.
     */
    suspend fun auditReferences(staged: Staged, categories: Set<Category>): String = withContext(Dispatchers.IO) {
        Resolver(staged).use { resolver ->
            val counts = linkedMapOf<String, Int>()
            // Reasons keep the order they were first seen, and that order is used in the report.
            fun count(reason: String) { counts[reason] = (counts[reason] ?: 0) + 1 }

            // Classifies why a saved media reference does or does not resolve on this device.
            fun inspect(old: MediaItemObj) {
                if (resolver.resolve(old) != null) {
                    count("Matched saved location")
                    return
                }
                // Without a raw name, the display name is used as the file name.
                val saved = old.folderPath?.let { File(it, old.nameRaw ?: old.name) }
                val direct = old.uri?.let { fromUri(it) }
                val directFile = direct?.folderPath?.let { File(it, direct.nameRaw ?: direct.name) }
                // The link counts as working only if it resolves to an existing file whose length
                // matches the size it reports.
                if (direct != null && directFile?.isFile == true && directFile.length() == direct.size) {
                    count(
                        if (direct.nameRaw == old.nameRaw && direct.size == old.size && direct.mediaType == old.mediaType) "Saved link works; location lookup did not match"
                        else "Saved link has a different name, size or media type"
                    )
                    return
                }
                if (saved?.isFile == true) {
                    count(
                        if (saved.length() == old.size) "Saved path exists with the same size, but was not matched"
                        else "File at saved path has a different size"
                    )
                    return
                }
                try {
                    var candidates = 0
                    // A blank name skips the query, so candidates stays 0 and the reference is
                    // reported as not found.
                    if (!old.nameRaw.isNullOrBlank()) {
                        app.contentResolver.query(MediaStore.Files.getContentUri("external"), arrayOf(MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.SIZE),
                            "${MediaStore.MediaColumns.DISPLAY_NAME}=? AND ${MediaStore.MediaColumns.SIZE}=?", arrayOf(old.nameRaw, old.size.toString()), null)
                            ?.use { c ->
                                // Stops after two matches; more only means "multiple".
                                while (c.moveToNext() && candidates < 2) {
                                    val path = c.getString(0)
                                    // Indexed rows are re-checked on disk, so a row whose file is
                                    // gone or has another length is not counted.
                                    if (path != null && File(path).isFile && File(path).length() == old.size) candidates++
                                }
                            }
                    }
                    count(
                        when (candidates) {
                            0 -> "Saved path and link not found or inaccessible"
                            1 -> "One file with the same name and size exists elsewhere (identity unverified)"
                            else -> "Multiple files have the same name and size (identity unverified)"
                        }
                    )
                } catch (e: SecurityException) {
                    // This handler comes before the generic one so permission failures get their
                    // own reason.
                    count("Permission denied while checking possible locations")
                } catch (e: Exception) {
                    count("Media index lookup failed")
                }
            }
            if (Category.FAVORITES in categories) trackedRecords(File(staged.directory, "favorites.jsonl"), "Checking unavailable favorites").forEach { inspect(decode(it)) }
            if (Category.STARS in categories) {
                // A missing splits key falls back to an empty array, giving zero Starred items and
                // a total of 0.
                val entries = JSONObject(File(staged.directory, "preferences.json").readText()).optJSONObject("viewer_saved_splits")?.optJSONObject("entries")?.optString("value", "[]") ?: "[]"
                // Each split holds a left and a right item, so 3 splits give a total of 6.
                val splits = JSONArray(entries); val total = splits.length().toLong() * 2L
                report("Checking Starred media", 0L, total)
                // Progress counts two items per split, so split 1's right side reports 1*2+1+1 = 4
                // of the total.
                for (index in 0 until splits.length()) listOf("left", "right").forEachIndexed { itemIndex, side -> inspect(decode(splits.getJSONObject(index).getJSONObject(side))); report("Checking Starred media", index * 2L + itemIndex + 1L, total) }
            }
            val details = if (counts.isEmpty()) "No favorites or Starred selected." else counts.entries.joinToString("\n\n") { "${it.key}: ${it.value}" }
            "Favorites and Starred media references checked on this device. No data was changed.\n\n$details\n\nA same-name/size candidate is not proof of identity and is not imported automatically."
        }
    }

    suspend fun restore(staged: Staged, categories: Set<Category>, replace: Boolean): String = withAdmission { restoreAdmitted(staged, categories, replace) }

}
