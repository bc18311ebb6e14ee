package app.iso.gk.utils

import android.app.Application
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.OpenableColumns
import app.iso.gk.model.MediaItemObj
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/** Cache only when (uri, size, last-modified, mediaType) still names the same bytes. */
class DuplicateFingerprintCache private constructor(private val app: Application) :
    SQLiteOpenHelper(app, "duplicate-fingerprints.db", null, 1) {

    @Volatile
    private var legacyAvailable: Boolean? = null

    /**
     * Write-ahead logging lets reads through readableDatabase run while a write is in progress.
     */
    init { setWriteAheadLoggingEnabled(true) }

    override fun onCreate(db: SQLiteDatabase) {
        // Because uri is the primary key, each key holds one row, and put's CONFLICT_REPLACE
        // overwrites the row for an older revision.
        db.execSQL("CREATE TABLE prints (uri TEXT PRIMARY KEY, revision TEXT NOT NULL, value TEXT NOT NULL)")
    }
    override fun onUpgrade(db: SQLiteDatabase, old: Int, i: Int) = Unit

    /** Size and last-modified time from the file or a small provider query, plus the item's size and mediaType; null when unavailable. */
    fun revision(m: MediaItemObj): String? { return try {
        val uri = m.uri ?: return null
        // File uris are checked on disk directly, while other uris query their provider for size
        // and modification time.
        val (size, modified) = if (uri.scheme == ContentResolver.SCHEME_FILE) {
            val f = File(uri.path!!)
            if (!f.isFile) return null else (f.length() to f.lastModified())
        } else {
            // The modification value only becomes an opaque part of the revision, so document
            // providers and MediaStore may report it in different units.
            val modifiedColumn = if (DocumentsContract.isDocumentUri(app, uri))
                DocumentsContract.Document.COLUMN_LAST_MODIFIED else MediaStore.MediaColumns.DATE_MODIFIED
            // A null cursor, an empty result, or a null size or time all return null, so no
            // revision is built from partial data.
            app.contentResolver.query(
                uri,
                arrayOf(OpenableColumns.SIZE, modifiedColumn), null, null, null
            )?.use { if (!it.moveToFirst() || it.isNull(0) || it.isNull(1)) return null else it.getLong(0) to it.getLong(1) }
                ?: return null
        }
        // For size 2048, modified 1234 and item size 2048, the result is "v1:2048:1234:2048:"
        // followed by the mediaType.
        if (size < 0 || modified <= 0) return null
        "v1:$size:$modified:${m.size}:${m.mediaType}"
    } catch (e: Exception) {
        // Any failure, including the non-null assertion on a file uri without a path, yields null,
        // which get and put treat as uncacheable.
        null
    } }

    /** Raw `content://media/123` → `media:123`, so every external volume shares one store. */
    fun key(uri: Uri?): String =
        if (uri?.authority == MediaStore.AUTHORITY) {
            runCatching { "media:" + ContentUris.parseId(uri) }.getOrDefault(uri.toString())
        } else {
            uri.toString()
        }

    /**
     * Volume names are read once on first use and are empty before Android Q or if the lookup
     * fails.
     */
    private val knownVolumes: Set<String> by lazy {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            runCatching { MediaStore.getExternalVolumeNames(app) }.getOrDefault(emptySet())
        } else emptySet()
    }

    private fun legacyKeys(m: MediaItemObj): List<String> {
        val u = m.uri ?: return emptyList()
        // Non-MediaStore uris have only their own string as a key.
        if (u.authority != MediaStore.AUTHORITY) return listOf(u.toString())
        val id = runCatching { ContentUris.parseId(u) }.getOrNull() ?: return listOf(u.toString())
        // The set merges the generic external names, the uri's own volume segment and the device's
        // volume names without duplicates.
        val volumes = buildSet {
            add(MediaStore.VOLUME_EXTERNAL)
            add(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            u.pathSegments.firstOrNull()?.let { add(it) }
            addAll(knownVolumes)
        }
        return buildList {
            add(u.toString())
            for (volume in volumes) {
                listOf(
                    MediaStore.Files.getContentUri(volume),
                    MediaStore.Images.Media.getContentUri(volume),
                    MediaStore.Video.Media.getContentUri(volume),
                    MediaStore.Audio.Media.getContentUri(volume),
                ).forEach { add(ContentUris.withAppendedId(it, id).toString()) }
            }
        }.distinct()
    }

    fun get(m: MediaItemObj, revision: String?): VideoSimilarity.Print? {
        revision ?: return null
        return try {
            // The exact lookup needs both the normalized key and the current revision, so a stale
            // row is a miss.
            val direct = readableDatabase.query(
                "prints", arrayOf("value"), "uri=? AND revision=?",
                arrayOf(key(m.uri), revision), null, null, null
            ).use { c -> if (c.moveToFirst()) decode(JSONObject(c.getString(0))) else null }
            // The LIKE probe runs only once and is then read from legacyAvailable. Non-MediaStore
            // uris skip the fallback entirely.
            val hasLegacy = m.uri?.authority == MediaStore.AUTHORITY && (legacyAvailable ?: readableDatabase.rawQuery(
                "SELECT 1 FROM prints WHERE uri LIKE 'content://media/%' LIMIT 1", null
            ).use { it.moveToFirst() }.also { legacyAvailable = it })
            val out = direct ?: (if (!hasLegacy) null else {
                val keys = legacyKeys(m)
                // Each key gets one placeholder, and the revision is bound last to match the order
                // of "(keys + revision)".
                val placeholders = keys.joinToString(",") { "?" }
                readableDatabase.query(
                    "prints", arrayOf("value"),
                    "uri IN ($placeholders) AND revision=?", (keys + revision).toTypedArray(), null, null, null
                ).use { c -> if (c.moveToFirst()) decode(JSONObject(c.getString(0))) else null }
            }) ?: return null
            // Report the caller's uri as the key, whichever spelling the row was stored under.
            out.copy(key = m.uri.toString()).also {
                // A print found only under another key spelling is written back under the
                // normalized key, and put checks the revision again.
                if (direct == null) put(m, revision, it)
            }
        } catch (e: Exception) {
            // Read or JSON errors are recorded and treated as a cache miss.
            DuplicateDiagnostics.mark(app, "cache", "cache.read.error", "id=${m.id}", e)
            null
        }
    }

    /** Stores only when the item's current revision still equals [revision]. */
    fun put(m: MediaItemObj, revision: String?, p: VideoSimilarity.Print) {
        // Recomputing the revision means a file that changed while its print was being computed is
        // not stored.
        if (revision == null || revision(m) != revision) return
        runCatching {
            writableDatabase.insertWithOnConflict("prints", null, ContentValues().apply {
                put("uri", key(m.uri))
                put("revision", revision)
                put("value", encode(p).toString())
            }, SQLiteDatabase.CONFLICT_REPLACE)
        }.onFailure { DuplicateDiagnostics.mark(app, "cache", "cache.write.error", "id=${m.id}", it) }
    }

    /** Drops the normalized keys of [uris] and legacy spellings for the same media ids. */
    fun invalidateUris(uris: Collection<String>) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            val wanted = uris.map { key(Uri.parse(it)) }.toSet()
            val ids = wanted.filter { it.startsWith("media:") }.mapNotNull { it.substringAfter(':').toLongOrNull() }.toSet()
            val legacy = mutableListOf<String>()
            if (ids.isNotEmpty()) {
                db.rawQuery("SELECT uri FROM prints WHERE uri LIKE 'content://media/%'", null).use { c ->
                    while (c.moveToNext()) {
                        val stored = c.getString(0)
                        val id = runCatching { ContentUris.parseId(Uri.parse(stored)) }.getOrNull()
                        if (id in ids) legacy += stored!!
                    }
                }
            }
            val all = (wanted + legacy).toList()
            // Chunks of 400 keep each statement under SQLite's limit on bound parameters.
            all.chunked(400).forEach {
                if (it.isNotEmpty()) {
                    db.delete("prints", "uri IN (${it.joinToString(",") { "?" }})", it.toTypedArray())
                }
            }
            // All chunks commit together, or none do if a delete throws.
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    /** Convenience for call sites that already hold a MediaItemObj. */
    fun invalidate(m: MediaItemObj) {
        // Errors from invalidation are swallowed.
        runCatching { invalidateUris(listOf(m.uri.toString())) }
    }

    companion object {
        @Volatile
        private var instance: DuplicateFingerprintCache? = null

        /**
         * Double-checked locking on the volatile field creates one instance, built from the
         * application context.
         */
        fun get(context: Context): DuplicateFingerprintCache =
            instance ?: synchronized(this) {
                instance ?: DuplicateFingerprintCache(context.applicationContext as Application)
                    .also { instance = it }
            }

        /**
         * The field names here must match those read in decode.
         */
        internal fun encode(p: VideoSimilarity.Print) = JSONObject()
            .put("key", p.key).put("duration", p.duration).put("width", p.width)
            .put("height", p.height).put("size", p.size)
            .put("hashes", JSONArray(p.hashes)).put("colors", JSONArray(p.colors))
            .put("image", p.image).put("audio", p.audio).put("digest", p.digest)

        /**
         * A missing field throws a JSONException, which get() catches and reports as a read error.
         */
        internal fun decode(j: JSONObject): VideoSimilarity.Print {
            val h = j.getJSONArray("hashes"); val c = j.getJSONArray("colors")
            return VideoSimilarity.Print(
                j.getString("key"), j.getLong("duration"), j.getInt("width"), j.getInt("height"),
                j.getLong("size"), List(h.length()) { h.getLong(it) }, List(c.length()) { c.getInt(it) },
                j.getBoolean("image"), j.getBoolean("audio"), j.getString("digest")
            )
        }
    }
}
