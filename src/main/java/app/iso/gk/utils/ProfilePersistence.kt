/*
 * Journals a profile switch so that writes to the "gallery_profiles" and "Settings" preference
 * files can be undone together. write snapshots the current keys into a JSON record, stores it
 * atomically, commits the new values, then deletes the record, and any failure rolls both files
 * back from the snapshot. While a record exists, the read methods answer from it, so callers see
 * pre-switch values until the switch lands or is undone. recover and write lock GalleryProfiles,
 * then SettingsRestoreGate, then this object; nesting these locks in another order could deadlock.
 */
package app.iso.gk.utils

import android.content.Context
import android.content.SharedPreferences
import android.util.AtomicFile
import java.io.IOException
import org.json.JSONObject

object ProfilePersistence {
    private val profileKeys = listOf("profiles", "active")
    private val appearanceKeys = listOf("Theme", "ThemeAccentSeed", "ThemeChooserSeen")
    private fun file(context: Context): AtomicFile {
        val file = java.io.File(context.filesDir, "profile-switch-recovery.json")
        return AtomicFile(file)
    }

    fun pending(c: Context): Boolean {
        val file = java.io.File(c.filesDir, "profile-switch-recovery.json")
        // The ".bak" sibling also counts, so a record left only as AtomicFile's backup still makes
        // reads use the snapshot.
        return file.exists() || java.io.File(file.path + ".bak").exists()
    }

    private fun read(context: Context): JSONObject? {
        if (!pending(context)) return null
        val recovery = file(context).openRead().bufferedReader().use { JSONObject(it.readText()) }
        // A record that fails the version check or lacks either section throws here rather than
        // reading as absent, so callers fail instead of seeing half-switched preferences.
        check(recovery.getInt("version") == 1) { "Unsupported profile recovery record" }
        recovery.getJSONObject("profiles")
        recovery.getJSONObject("appearance")
        return recovery
    }

    @Synchronized
    fun profileString(c: Context, key: String, fallback: String?): String? {
        val recovery = read(c)?.getJSONObject("profiles")
        // A key missing from the snapshot was absent before the switch, so the caller's fallback
        // is returned.
        if (recovery != null) return if (recovery.has(key)) recovery.getString(key) else fallback
        return c.getSharedPreferences("gallery_profiles", Context.MODE_PRIVATE)
            .getString(key, fallback)
    }

    @Synchronized
    fun theme(c: Context, fallback: Int): Int {
        val recovery = read(c)?.getJSONObject("appearance")
        if (recovery != null) return recovery.optInt("Theme", fallback)
        return c.getSharedPreferences("Settings", Context.MODE_PRIVATE)
            .getInt("Theme", fallback)
    }

    @Synchronized
    fun seed(c: Context): Int? {
        val recovery = read(c)?.getJSONObject("appearance")
        if (recovery != null) return if (recovery.has("ThemeAccentSeed")) recovery.getInt("ThemeAccentSeed") else null
        val preferences = c.getSharedPreferences("Settings", Context.MODE_PRIVATE)
        // The 0 default is never used because contains is checked first; null means no seed is
        // stored.
        return if (preferences.contains("ThemeAccentSeed")) preferences.getInt("ThemeAccentSeed", 0) else null
    }

    private fun snapshot(preferences: SharedPreferences, keys: List<String>): JSONObject {
        val values = JSONObject(); val all = preferences.all
        // Keys absent from the preferences are left out of the snapshot, and restore turns their
        // absence back into removals.
        keys.forEach { key -> all[key]?.let { values.put(key, it) } }
        return values
    }

    private fun restore(preferences: SharedPreferences, keys: List<String>, values: JSONObject): Boolean {
        val editor = preferences.edit()
        keys.forEach { key ->
            if (!values.has(key)) editor.remove(key) else when (val value = values.get(key)) {
                is String -> editor.putString(key, value)
                is Boolean -> editor.putBoolean(key, value)
                is Number -> editor.putInt(key, value.toInt())
                else -> throw java.io.IOException("Invalid profile recovery value")
            }
        }
        return editor.commit()
    }

    private fun clear(context: Context) {
        file(context).delete()
        // If the file or its backup survives deletion this throws, leaving the record in place so
        // reads keep showing the snapshot.
        if (pending(context)) error("Profile recovery record could not be cleared")
    }

    private fun rollback(context: Context, recovery: JSONObject) {
        var error: Exception? = null
        listOf(
            Triple("gallery_profiles", profileKeys, "profiles"),
            Triple("Settings", appearanceKeys, "appearance")
        ).forEach { (name, keys, section) ->
            try {
                val preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)
                if (!restore(preferences, keys, recovery.getJSONObject(section))) {
                    throw java.io.IOException("Profile rollback commit failed")
                }
            } catch (rollbackError: Exception) {
                // The first failure is kept and later ones are attached as suppressed, so the
                // second file is still restored when the first fails.
                error = error?.also { it.addSuppressed(rollbackError) } ?: rollbackError
            }
        }
        error?.let { throw it }
        // The record is deleted only after both files are restored; otherwise it stays for a later
        // recover or write.
        clear(context)
    }

    fun recover(c: Context) = synchronized(GalleryProfiles) {
        synchronized(SettingsRestoreGate) { synchronized(this) {
            read(c)?.let {
                BackupReadOnly.requireWritable()
                rollback(c, it)
            }
        } }
    }

    fun write(
        c: Context,
        profiles: String,
        active: String,
        appearance: Pair<Int, Int?>?
    ) = synchronized(GalleryProfiles) {
        synchronized(SettingsRestoreGate) { synchronized(this) {
            BackupReadOnly.requireWritable()
            // A leftover record is rolled back first so the new snapshot holds restored values,
            // not a half-finished switch.
            read(c)?.let { rollback(c, it) }
            val profilePreferences = c.getSharedPreferences("gallery_profiles", Context.MODE_PRIVATE)
            val settings = c.getSharedPreferences("Settings", Context.MODE_PRIVATE)
            val recovery = JSONObject()
                .put("version", 1)
                .put("profiles", snapshot(profilePreferences, profileKeys))
                .put("appearance", snapshot(settings, appearanceKeys))
            val transaction = file(c); val stream = transaction.startWrite()
            try {
                // The bytes are synced to disk before finishWrite so the record is durable before
                // any preference changes.
                stream.write(recovery.toString().toByteArray()); stream.fd.sync()
                transaction.finishWrite(stream)
                // Rereading proves the stored record parses and equals the one built, before any
                // preference is touched.
                check(read(c)?.toString() == recovery.toString()) {
                    "Profile recovery record verification failed"
                }
            } catch (error: Exception) {
                transaction.failWrite(stream)
                throw error
            }
            try {
                if (!profilePreferences.edit()
                    .putString("profiles", profiles)
                    .putString("active", active)
                    .commit()) throw IOException("Profile commit failed")
                appearance?.let { (theme, seed) ->
                    val editor = settings.edit()
                        .putInt("Theme", theme)
                        .putBoolean("ThemeChooserSeen", true)
                    // For example, appearance (2, null) stores Theme 2, sets ThemeChooserSeen true
                    // and removes ThemeAccentSeed.
                    if (seed != null) editor.putInt("ThemeAccentSeed", seed)
                    else editor.remove("ThemeAccentSeed")
                    if (!editor.commit()) throw IOException("Profile appearance commit failed")
                }
                // If clearing the record fails, the catch below rolls back even though both
                // commits succeeded, so the switch is undone.
                clear(c)
            } catch (error: Exception) {
                // A rollback failure is attached to the original error, and the record stays for
                // recover.
                try { rollback(c, recovery) } catch (rollbackError: Exception) {
                    error.addSuppressed(rollbackError)
                }
                throw error
            }
        } }
    }
}
