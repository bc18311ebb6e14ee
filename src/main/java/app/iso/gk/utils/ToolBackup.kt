package app.iso.gk.utils

import android.content.Context
import android.net.Uri
import app.iso.gk.notes.NotesRepository
import app.iso.gk.notes.TodoReminders
import app.iso.gk.notes.ToolSyncData
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object ToolBackup {
    /**
     * Per-record cap of 16 × 1024 × 1024 = 16,777,216 characters, enforced when writing, reading
     * and validating.
     */
    private const val MAX_RECORD = 16 * 1024 * 1024
    /**
     * Maps the three supported categories to the kind strings used in file names and repository
     * calls; getValue throws for any other category.
     */
    val kinds = mapOf(
        SettingsBackup.Category.NOTES to "note",
        SettingsBackup.Category.TODOS to "todo",
        SettingsBackup.Category.VOICE to "voice"
    )

    /**
     * Streams the file in 64 KiB chunks and formats each digest byte as two lowercase hex digits,
     * so 32 bytes give the 64-character names that asset expects.
     */
    private fun hash(f: File): String = f.inputStream().use {
        val d = MessageDigest.getInstance("SHA-256")
        val b = ByteArray(64 * 1024)
        while (true) { val n = it.read(b); if (n < 0) break; d.update(b, 0, n) }
        d.digest().joinToString("") { b -> "%02x".format(b) }
    }

    private fun rows(dir: File, kind: String) = BackupRecords.read(
        File(dir, "tools-$kind.jsonl"), MAX_RECORD, "Tool record exceeds 16 MB"
    )

    /**
     * Resolves a backup asset name only if it is exactly assets/ followed by 64 hex digits. It
     * rejects paths whose canonical form differs from the plain absolute path, for example through
     * a link, and contents whose hash does not equal the file name.
     */
    private fun asset(dir: File, name: String): File {
        require(Regex("assets/[0-9a-f]{64}").matches(name)) { "Invalid attachment path" }
        val root = dir.canonicalFile; val file = File(root, name)
        require(file.isFile) { "Attachment missing: $name" }
        require(file.canonicalFile == file.absoluteFile) { "Invalid attachment location" }
        require(hash(file) == file.name) { "Attachment checksum failed" }
        return file
    }

    suspend fun capture(c: Context, dir: File, category: SettingsBackup.Category, repo: NotesRepository): String = repo.toolSyncSession {
        val kind = kinds.getValue(category)
        var records = 0
        val galleries = GalleryProfiles.list(c).associateBy { it.id }
        // Captured here because the write and staging callbacks below are not suspending and
        // cannot read coroutineContext themselves.
        val currentCoroutineContext = coroutineContext
        BackupIO.output(File(dir, "tools-$kind.jsonl")) { currentCoroutineContext.ensureActive() }.bufferedWriter().use { out ->
            val ids = galleries.keys + repo.toolProfiles()
            ids.forEach { id ->
                val array = repo.toolSnapshot(id, kind)
                // Only profiles that have rows of this kind need to be unlocked; empty ones are
                // passed over without a check.
                if (array.length() > 0 && !ProfileSecurity.authorized(c, id)) {
                    error("Unlock the profile before backing up its tools")
                }
                for (i in 0 until array.length()) {
                    val data = ToolSyncData.portable(c, dir, array.getJSONObject(i)) { bytes ->
                        // Stop when cancelled or when staging would run the volume out of space.
                        currentCoroutineContext.ensureActive()
                        BackupStagingSpace.requireAvailable(dir.usableSpace, bytes)
                    }
                    // A profile found only in the repository gets defaults: name "Restored
                    // profile", no albums, mode -1, null color and the "person" avatar.
                    val profile = galleries[id]
                    out.append(
                        JSONObject()
                            .put("profile", JSONObject()
                                .put("id", id).put("name", profile?.name ?: "Restored profile")
                                .put("albums", JSONArray(profile?.albums?.toList() ?: emptyList<String>()))
                                .put("mode", profile?.mode ?: -1)
                                .put("color", profile?.color ?: JSONObject.NULL)
                                .put("avatar", profile?.avatar ?: "person"))
                            .put("data", data)
                            .toString()
                            .also { require(it.length <= MAX_RECORD) { "Tool record exceeds 16 MB" } }
                    )
                    out.append('\n'); records++
                }
            }
        }
        "$records records, including attachments"
    }

    /**
     * Throws on the first invalid record of any selected category and otherwise returns nothing;
     * it runs on the IO dispatcher.
     */
    suspend fun validate(c: Context, dir: File, categories: Set<SettingsBackup.Category>) = withContext(Dispatchers.IO) {
        kinds.filterKeys { it in categories }.forEach { (_, kind) ->
            rows(dir, kind).forEach { row ->
                val profileData = row.getJSONObject("profile")
                val id = profileData.getString("id")
                // "all-media" is accepted without a matching gallery profile. The profile list is
                // fetched again for each row.
                require(id == "all-media" || GalleryProfiles.list(c).any { it.id == id }) {
                    "Missing gallery profile"
                }
                // The data is checked twice: once as stored, and once after materialize has staged
                // its attachments and rewritten their paths.
                ToolSyncData.importable(c, id, kind, row.getJSONObject("data"))
                val scratch = File(c.filesDir, "tool-backup-import-preflight")
                val staged = File(File(scratch, id), row.getJSONObject("data").getString("id"))
                try {
                    materialize(c, dir, id, kind, row.getJSONObject("data")).let { ToolSyncData.importable(c, id, kind, it) }
                } finally {
                    // Only a path strictly inside the scratch folder is deleted recursively; when the
                    // profile id and data id resolve back to the scratch folder itself, clearWork runs instead.
                    if (staged.canonicalPath.startsWith(scratch.canonicalPath + "/")) staged.deleteRecursively()
                    else if (scratch.canonicalFile == staged.canonicalFile) BackupExport.clearWork(c)
                }
                // A deep copy made through a string round trip, without attachment and recording
                // lists, so the size check below measures the row's metadata.
                val stableObject = JSONObject(row.getJSONObject("data").toString()).apply {
                    remove("attachments"); remove("recordings")
                }
                // The stored name must already be in its sanitized form.
                require((profileData.optString("name", "Restored profile")
                    .replace(Regex("""\p{Cntrl}"""), "").replace(Regex("""[\\/]"""), "")
                    .replace(Regex("""\s+"""), " ").trim().take(48)) ==
                    GalleryProfiles.sanitizeName(profileData.getString("name"))) { "Invalid tool record" }
                // For example, a stored mode of 2 passes only if the theme type list has at least
                // three entries.
                val mode = profileData.optInt("mode", -1)
                // -1 means no mode; any other value must index the theme types.
                require(mode == -1 || mode in 0 until SettingsSharedPrefs.THEME_TYPE.size()) { "Invalid tool record" }
                if (kind == "todo") {
                    stableObject.remove("remindAt")
                } else if (kind == "voice") {
                    (stableObject.optJSONArray("items") ?: JSONArray()).let { order ->
                        for (i in 0 until order.length()) order.getString(i)
                    }
                }
                // Rebuilds the profile with the same defaults capture writes, so the measured
                // record matches the normalized form.
                val stableProfile = JSONObject().put("id", id).put("name", profileData.optString("name", "Restored profile"))
                    .put("albums", JSONArray(profileData.optJSONArray("albums") ?: JSONArray()))
                    .put("mode", profileData.optInt("mode", -1))
                    .put("color", if (profileData.isNull("color")) JSONObject.NULL else profileData.optInt("color"))
                    .put("avatar", profileData.optString("avatar", "person"))
                val stableRecord = JSONObject().put("profile", stableProfile).put("data", stableObject)
                require(stableRecord.toString().length <= MAX_RECORD) { "Tool record exceeds 16 MB" }
            }
        }
    }

    /**
     * Returns a deep copy with blob and files removed from every attachment and recording entry.
     * The caller then adds local paths at the same indices.
     */
    private fun metadata(source: JSONObject): JSONObject {
        val data = JSONObject(source.toString())
        listOf("attachments", "recordings").forEach { key ->
            val array = data.optJSONArray(key) ?: return@forEach
            for (i in 0 until array.length()) {
                array.getJSONObject(i).remove("blob")
                array.getJSONObject(i).remove("files")
            }
        }
        return data
    }

    private fun materialize(c: Context, dir: File, profile: String, kind: String, source: JSONObject): JSONObject {
        val data = metadata(source)
        // Per-row folder under filesDir, made canonical so copyAttachment can check containment
        // against its plain path.
        val root = File(c.filesDir, "tool-backup-imports/$profile/$kind/${source.getString("id")}").canonicalFile
        val attachments = source.optJSONArray("attachments") ?: JSONArray()
        for (i in 0 until attachments.length()) {
            val attachment = attachments.getJSONObject(i)
            val output = data.getJSONArray("attachments").getJSONObject(i)
            // Folder name derived from the attachment's metadata digest.
            val leafBytes = MessageDigest.getInstance("SHA-256").digest(attachment.toString().toByteArray())
                .joinToString("") { "%02x".format(it) }
            val copied = if (attachment.has("files")) {
                // A grouped image: every frame is copied into one folder under its own name.
                val group = File(root, leafBytes).also(File::mkdirs)
                val frames = attachment.getJSONArray("files")
                for (j in 0 until frames.length()) {
                    val frame = frames.getJSONObject(j)
                    copyAttachment(dir, root, frame.getString("blob"), File(group, frame.getString("name")))
                }
                group
            } else {
                val name = attachment.getString("blob")
                // For "assets/<hex>" this yields "<hex>", giving a target of root/<leaf>/<hex>.
                val extension = name.substringAfter('/')
                val target = File(root, "$leafBytes/$extension")
                copyAttachment(dir, root, attachment.getString("blob"), target)
            }
            // The copied file or group folder replaces the backup reference as both a path and a
            // file URI.
            output.put("path", copied.path).put("uri", Uri.fromFile(copied).toString())
        }
        val recordings = source.optJSONArray("recordings") ?: JSONArray()
        for (i in 0 until recordings.length()) {
            val source = recordings.getJSONObject(i)
            val name = source.getString("blob")
            // Recordings are placed directly in the row folder as <hex>.m4a.
            val extension = name.substringAfter('/') + ".m4a"
            val copied = copyAttachment(dir, root, name, File(root, extension))
            data.getJSONArray("recordings").getJSONObject(i).put("path", copied.path)
        }
        return data
    }

    /**
     * Copies a verified asset into the restore tree and returns the target. A target that already
     * exists with the matching hash is left as it is.
     */
    private fun copyAttachment(dir: File, root: File, name: String, target: File): File {
        val source = asset(dir, name)
        // root comes from materialize as a canonical path, so this prefix test keeps the target
        // strictly inside it.
        require(target.canonicalPath.startsWith(root.path + "/"))
        target.parentFile!!.mkdirs()
        if (!target.exists() || hash(target) != source.name) {
            // Copy to a fresh temporary name, verify it, then rename into place.
            val temporary = File(target.parentFile, ".${UUID.randomUUID()}.tmp")
            try {
                source.copyTo(temporary)
                check(hash(temporary) == source.name)
                if (!temporary.renameTo(target)) error("Could not restore attachment")
            } finally {
                temporary.delete()
            }
        }
        return target
    }

    suspend fun restore(
        c: Context,
        dir: File,
        category: SettingsBackup.Category,
        replace: Boolean,
        repo: NotesRepository
    ) {
        repo.toolSyncSession {
            val kind = kinds.getValue(category)
            // Maps each repository profile to the ids of its existing rows of this kind, taken
            // before any clearing. The map drives both the unlock checks and the duplicate
            // skipping below.
            val before = repo.toolProfiles().associateWith { id ->
                val array = repo.toolSnapshot(id, kind)
                (0 until array.length()).map { array.getJSONObject(it).getString("id") }.toSet()
            }
            // All locked profiles are checked before anything is cleared, so a refusal leaves the
            // existing rows untouched.
            if (replace) before.filterValues { it.isNotEmpty() }.keys.forEach {
                if (!ProfileSecurity.authorized(c, it)) error("Unlock the profile before replacing its tools")
            }
            // Cancel reminders before clearing profile rows.
            if (kind == "todo" && replace) {
                // Cancels every reminder the repository lists, not only those of profiles being
                // cleared.
                repo.reminders().forEach { TodoReminders.cancel(c, it.profile, it.note) }
            }
            if (replace) before.keys.forEach { repo.clearToolKind(it, kind) }
            rows(dir, kind).forEach { row ->
                val profile = row.getJSONObject("profile")
                val id = profile.getString("id")
                val data = row.getJSONObject("data")
                // When merging, a row whose id the profile already had is skipped; when replacing,
                // every row is applied.
                if (!replace && before[id]?.contains(data.getString("id")) == true) return@forEach
                // Preferences are reread for each row, so a profile added for an earlier row is
                // found and not added twice.
                val preferences = c.getSharedPreferences("gallery_profiles", Context.MODE_PRIVATE)
                val profiles = JSONArray(preferences.getString("profiles", "[]"))
                if (id != "all-media") {
                    val exists = (0 until profiles.length()).any { profiles.getJSONObject(it).optString("id") == id }
                    // Add the profile before its tool rows are applied.
                    if (!exists) {
                        // The profile object is stored as it appears in the backup.
                        profiles.put(profile)
                        if (!preferences.edit().putString("profiles", profiles.toString()).commit()) {
                            error("Check failed.")
                        }
                    }
                }
                val localData = materialize(c, dir, id, kind, data)
                repo.applyToolSnapshot(id, localData)
            }
            // Reschedules every reminder once all rows are applied, including those of rows kept
            // while merging.
            if (kind == "todo") repo.reminders().forEach { TodoReminders.schedule(c, it) }
        }
    }
}
