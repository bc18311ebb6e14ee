package app.iso.gk.utils

import android.content.Context
import android.net.Uri
import android.util.JsonReader
import android.util.JsonToken
import androidx.core.net.toUri
import androidx.core.util.AtomicFile
import app.iso.gk.model.MediaItemObj
import app.iso.gk.viewmodel.DuplicateFinderViewModel
import java.io.File
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Saves and restores paused duplicate scans.
 *
 * Each run is kept under `duplicate-checkpoints/` in a file named after its run id. A version 1
 * record holds the whole run. A version 2 record holds only the cursor, the counters and the
 * resume preference, and names a `.source` file next to it that holds the rest of the run without
 * its entries. A record left in the older single `duplicate-paused.json` is moved into the
 * directory the next time the checkpoints are listed.
 */
object DuplicateScanCheckpoint {
    fun file(context: Context) = File(context.filesDir, "duplicate-paused.json")

    /**
     * Hashing the run id gives a file name that is safe for any run id, and the same id always
     * gives the same file.
     */
    fun file(context: Context, runId: String) =
        File(File(context.filesDir, "duplicate-checkpoints").apply { mkdirs() },
            UUID.nameUUIDFromBytes(runId.toByteArray()).toString() + ".json")

    private fun checkpointFiles(context: Context): List<File> {
        // The legacy file is cleared only after save succeeds; a failed save throws first and the
        // legacy file stays for the next listing. An existing readable record under the same run
        // id wins over the legacy one.
        file(context).let { legacy ->
            load(legacy)?.let { old ->
                val scan = if (old.runId.isBlank()) old.copy(runId = "legacy-${UUID.randomUUID()}") else old
                val manifest = file(context, scan.runId)
                if (load(manifest) == null) save(manifest, scan)
                clear(legacy)
            }
        }
        // A leftover AtomicFile backup stands for the record it backs up.
        return (File(context.filesDir, "duplicate-checkpoints").listFiles() ?: emptyArray())
            .filter { it.name.endsWith(".json") || it.name.endsWith(".json.bak") }
            .map { File(it.path.removeSuffix(".bak")) }
            .distinct()
            .sortedBy { it.name }
    }

    /** All readable saved runs, one per run id. */
    fun loadAll(context: Context): List<Saved> = checkpointFiles(context)
        .mapNotNull(::load).distinctBy { it.runId }

    /** Passes each readable saved run to [consume] one at a time, skipping repeated run ids. */
    suspend fun forEachSaved(context: Context, consume: suspend (Saved) -> Unit) {
        // Records are loaded only as the loop reaches them, so unlike loadAll at most one is held
        // here at a time.
        val seen = HashSet<String>()
        for (file in checkpointFiles(context)) {
            load(file)?.let { if (seen.add(it.runId)) consume(it) }
        }
    }

    internal fun media(m: MediaItemObj): JSONObject = JSONObject()
        .put("id", m.id).put("uri", m.uri.toString()).put("name", m.nameRaw)
        .put("folder", m.folderPath).put("folderName", m.folderName).put("size", m.size)
        .put("type", m.mediaType).put("mime", m.mimeType).put("duration", m.duration)
        .put("added", m.dateAdded).put("modified", m.dateModified)

    /**
     * Absent keys give "" and JSON nulls give "null", so both become null folders. A missing id,
     * uri, size, type or duration throws, which makes load return null.
     */
    internal fun media(j: JSONObject): MediaItemObj = MediaItemObj(
        id = j.getLong("id"),
        uri = j.getString("uri").toUri(),
        nameRaw = j.optString("name"),
        folderName = j.optString("folderName").let { it.takeIf { n -> n.isNotEmpty() && n != "null" } },
        folderPath = j.optString("folder").let { it.takeIf { n -> n.isNotEmpty() && n != "null" } },
        size = j.getLong("size"),
        mediaType = j.getInt("type"), mimeType = j.optString("mime"),
        duration = j.getLong("duration"), dateAdded = j.optLong("added"),
        dateModified = j.optLong("modified")
    )

    /** Writes the whole run as a version 1 record. */
    @Synchronized
    fun save(file: File, s: Saved) {
        // AtomicFile writes to a side file. failWrite discards it and keeps the previous record,
        // and the rethrow lets the caller see the failure.
        val atomic = AtomicFile(file)
        val output = atomic.startWrite()
        try {
            // Written piece by piece; each entry is its encoded fingerprint plus a "media" object.
            val out = OutputStreamWriter(output, Charsets.UTF_8).buffered()
            out.write("{\"runId\":" + JSONObject.quote(s.runId) + ",\"version\":1,\"label\":"
                    + JSONObject.quote(s.label))
            out.write(",\"automated\":${s.automated}")
            // options is written bare and read back with nextInt, so encode() must produce an
            // integer.
            out.write(",\"options\":${s.options.encode()},\"resumeOnReopen\":${s.resumeOnReopen}")
            out.write(",\"likelyCopies\":${s.likelyCopies},\"batchesDone\":${s.batchesDone}")
            val trees = JSONArray(s.trees.map { it.toString() })
            out.write(",\"trees\":$trees,\"discovering\":${s.discovering},\"next\":${s.next}"
                    + ",\"skipped\":${s.skipped},\"candidates\":[")
            s.candidates.forEachIndexed { i, item ->
                if (i > 0) out.write(",")
                out.write(media(item).toString())
            }
            out.write("],\"entries\":[")
            s.entries.forEachIndexed { i, entry ->
                if (i > 0) out.write(",")
                out.write(DuplicateFingerprintCache.encode(entry.fingerprint)
                    .put("media", media(entry.media)).toString())
            }
            out.write("]}")
            out.flush()
            atomic.finishWrite(output)
        } catch (t: Throwable) {
            atomic.failWrite(output)
            throw t
        }
    }

    private fun JsonReader.objectValue(): JSONObject {
        val value = JSONObject()
        beginObject()
        while (hasNext()) value.put(nextName(), jsonValue())
        endObject()
        return value
    }

    private fun JsonReader.jsonValue(): Any = when (peek()) {
        JsonToken.BEGIN_OBJECT -> objectValue()
        JsonToken.BEGIN_ARRAY -> JSONArray().also { array ->
            beginArray()
            while (hasNext()) array.put(jsonValue())
            endArray()
        }
        JsonToken.BOOLEAN -> nextBoolean()
        // Kept as JSONObject.NULL because putting a Kotlin null would drop the key. media() then
        // reads it as the text "null".
        JsonToken.NULL -> nextNull().let { JSONObject.NULL }
        // Numbers are kept as strings; the JSONObject getters convert them when read.
        else -> nextString()
    }

    /**
     * Reads a version 1 or version 2 record. Returns null when the file is missing, unreadable or
     * inconsistent, or when a version 2 record's `.source` file cannot be read.
     */
    @Synchronized
    fun load(file: File): Saved? = try {
        // Reading through AtomicFile lets a leftover backup stand in for an unfinished write.
        JsonReader(InputStreamReader(AtomicFile(file).openRead(), Charsets.UTF_8).buffered()).use { reader ->
            var options = DuplicateScanOptions()
            var version = 0
            var label = ""
            var runId = ""
            var manifest = ""
            var next = 0
            var skipped = 0
            var discovering = false
            var resumeOnReopen = false
            var likelyCopies = 0
            var batchesDone = 0
            var automated = false
            val trees = ArrayList<Uri>()
            val candidates = ArrayList<MediaItemObj>()
            val entries = ArrayList<DuplicateFinderViewModel.Entry>()
            // Shared by all items of this record so repeated strings and URIs are stored once.
            val pool = HashMap<String, String>()
            val byUri = HashMap<String, MediaItemObj>()
            reader.beginObject()
            while (reader.hasNext()) when (reader.nextName()) {
                "entries" -> {
                    reader.beginArray()
                    while (reader.hasNext()) {
                        val o = reader.objectValue()
                        // Items are shared across entries and candidates by URI, so two records
                        // with the same URI become one object and the first one read wins.
                        val item = loadItem(byUri, pool, o.getJSONObject("media"))
                        val print = DuplicateFingerprintCache.decode(o)
                        entries.add(DuplicateFinderViewModel.Entry(item, print))
                    }
                    reader.endArray()
                }
                "candidates" -> {
                    reader.beginArray()
                    while (reader.hasNext()) candidates.add(loadItem(byUri, pool, reader.objectValue()))
                    reader.endArray()
                }
                "options" -> options = DuplicateScanOptions.decode(reader.nextInt())
                "discovering" -> discovering = reader.nextBoolean()
                "next" -> next = reader.nextInt()
                "label" -> label = reader.nextString()
                "runId" -> runId = reader.nextString()
                "trees" -> {
                    reader.beginArray()
                    while (reader.hasNext()) trees.add(Uri.parse(reader.nextString()))
                    reader.endArray()
                }
                "manifest" -> manifest = reader.nextString()
                "resumeOnReopen" -> resumeOnReopen = reader.nextBoolean()
                "version" -> version = reader.nextInt()
                "batchesDone" -> batchesDone = reader.nextInt()
                "likelyCopies" -> likelyCopies = reader.nextInt()
                "automated" -> automated = reader.nextBoolean()
                "skipped" -> skipped = reader.nextInt()
                else -> reader.skipValue()
            }
            reader.endObject()
            // A version 2 record takes label, trees, candidates, options and discovering from its
            // source, which saveProgress writes without entries, so the resumed run starts with no
            // entries. Any entries in the progress record itself are ignored.
            if (version == 2) {
                // A progress record may only point at its own `.source` file.
                require(manifest == file.name + ".source")
                // return@use null makes load return null when the source cannot be read.
                val source = load(File(file.parentFile, manifest)) ?: return@use null
                require(source.runId == runId && next in 0..source.candidates.size)
                source.copy(next = next, skipped = skipped, resumeOnReopen = resumeOnReopen,
                    likelyCopies = likelyCopies, batchesDone = batchesDone)
            } else {
                // A missing version reads as 0 and is rejected. next may equal candidates.size,
                // meaning every candidate has been handled.
                require(version == 1 && next in 0..candidates.size)
                Saved(label, trees, candidates, entries, next, skipped, discovering, runId, options,
                    resumeOnReopen, likelyCopies, batchesDone, automated)
            }
        }
    } catch (e: Exception) {
        null
    }

    /**
     * The first instance of each string is kept and reused for every equal one.
     */
    private fun intern(pool: HashMap<String, String>, value: String?): String? =
        value?.let { pool.getOrPut(it) { it } }

    private fun loadItem(
        byUri: HashMap<String, MediaItemObj>,
        pool: HashMap<String, String>,
        j: JSONObject
    ): MediaItemObj {
        val uri = j.getString("uri")
        return byUri.getOrPut(uri) {
            media(j).let {
                it.copy(
                    folderName = intern(pool, it.folderName),
                    folderPath = intern(pool, it.folderPath),
                    mimeType = intern(pool, it.mimeType)
                )
            }
        }
    }

    /** The run id at the start of a record, or null when it cannot be read. */
    private fun owner(file: File): String? = runCatching {
        // Only the first 512 characters are read, so this depends on runId being written first, as
        // save and saveProgress both do. It returns null for a missing file or a run id that
        // starts further in.
        val head = InputStreamReader(AtomicFile(file).openRead(), Charsets.UTF_8).buffered().use { reader ->
            val buffer = CharArray(512)
            val read = reader.read(buffer)
            if (read > 0) String(buffer, 0, read) else ""
        }
        Regex("""runId"\s*:\s*"([^"]*)""").find(head)?.groupValues?.get(1)
    }.getOrNull()

    /**
     * Writes a version 2 record with only the cursor, counters and resume preference. The rest of
     * the run, without entries, is written to the `.source` file first unless it already belongs
     * to this run.
     */
    @Synchronized
    fun saveProgress(file: File, s: Saved) {
        val source = File(file.parentFile, file.name + ".source")
        // The source is rewritten only when it is missing, unreadable or owned by another run.
        // Once it belongs to this run, later changes to candidates, label, trees, options or
        // discovering reach disk only through save. The source holds next = 0 and no entries; the
        // cursor lives in the progress record.
        if (owner(source) != s.runId || !source.exists()) save(source, s.copy(entries = emptyList(), next = 0))
        val manifest = JSONObject()
            .put("runId", s.runId).put("version", 2)
            .put("likelyCopies", s.likelyCopies).put("batchesDone", s.batchesDone)
            .put("manifest", source.name).put("next", s.next).put("skipped", s.skipped)
            .put("resumeOnReopen", s.resumeOnReopen)
        val atomic = AtomicFile(file)
        val output = atomic.startWrite()
        try {
            output.write(manifest.toString().toByteArray(Charsets.UTF_8))
            atomic.finishWrite(output)
        } catch (error: Throwable) {
            atomic.failWrite(output)
            throw error
        }
    }

    /**
     * Removes a record and its `.source` file. With a [runId], a file whose readable run id is
     * another run's is left in place.
     */
    @Synchronized
    fun clear(file: File, runId: String? = null) {
        // A blank or unreadable run id counts as not belonging to another run, so such a file is
        // deleted. The source's owner is checked separately below.
        val owned = runId != null && owner(file).let { !it.isNullOrEmpty() && it != runId }
        if (!owned) {
            AtomicFile(file).delete()
            val source = File(file.parentFile, file.name + ".source")
            if (runId == null || owner(source).let { it.isNullOrEmpty() || it == runId }) {
                AtomicFile(source).delete()
            }
        }
    }

    /**
     * next is the index into candidates of the next one to scan, in 0..candidates.size.
     */
    data class Saved(
        val label: String, val trees: List<Uri>,
        val candidates: List<MediaItemObj>,
        val entries: List<DuplicateFinderViewModel.Entry>,
        val next: Int,
        val skipped: Int,
        val discovering: Boolean = false, val runId: String = "",
        val options: DuplicateScanOptions = DuplicateScanOptions(), val resumeOnReopen: Boolean = false,
        val likelyCopies: Int = 0, val batchesDone: Int = 0,
        val automated: Boolean = false)
}
