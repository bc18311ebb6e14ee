/*
 * Reads, caches and rewrites tags of audio files. read pulls eight fields through
 * MediaMetadataRetriever. cached puts an in-memory LRU in front of an SQLite table keyed by URI
 * and revision, and invalidate bumps a generation counter so a read that started earlier is not
 * stored. writableUri looks for a URI that opens read-write, trying persisted tree permissions and
 * then a plain file path. stage copies the source into a work directory, runs FFmpeg with stream
 * copy plus new metadata and an optional cover, and checks the result by reading it back.
 */
package app.iso.gk.utils

import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.DocumentsContract
import android.util.LruCache
import app.iso.gk.model.MediaItemObj
import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.ReturnCode
import java.io.File
import java.util.Locale
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONObject

@SuppressLint("Recycle")
object MusicTags {
  /**
   * Field order must match keys by index, since read pairs them positionally; for example "track"
   * at index 4 reads METADATA_KEY_CD_TRACK_NUMBER.
   */
  val fields =
      linkedMapOf(
          "title" to "Name / title",
          "artist" to "Artist",
          "album" to "Album",
          "album_artist" to "Album artist",
          "track" to "Track number",
          "disc" to "Disc number",
          "date" to "Year",
          "genre" to "Genre",
      )
  private val keys =
      listOf(
          MediaMetadataRetriever.METADATA_KEY_TITLE,
          MediaMetadataRetriever.METADATA_KEY_ARTIST,
          MediaMetadataRetriever.METADATA_KEY_ALBUM,
          MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST,
          MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER,
          MediaMetadataRetriever.METADATA_KEY_DISC_NUMBER,
          MediaMetadataRetriever.METADATA_KEY_YEAR,
          MediaMetadataRetriever.METADATA_KEY_GENRE,
      )

  /**
   * Holds up to 128 tag maps, keyed by "uri:dateModified:size", so a changed file misses the
   * cache.
   */
  private val cache = LruCache<String, Map<String, String>>(128)
  private val cacheGuard = Any()
  /**
   * Guarded by cacheGuard and only incremented, by invalidate; cached compares snapshots of it.
   */
  private var generation = 0L
  /**
   * Volatile so the double-checked creation in database publishes the helper to other threads.
   */
  @Volatile private var disk: SQLiteOpenHelper? = null
  /**
   * Counts stores made under cacheGuard; every 64th one triggers pruning of the disk table.
   */
  private var diskWrites = 0

  /**
   * The extension is taken after the last dot, case-insensitively: "Song.FLAC" yields true, and a
   * name without a dot yields "" and false.
   */
  fun supported(item: MediaItemObj): Boolean =
      (item.nameRaw ?: "").substringAfterLast('.', "").lowercase(Locale.ROOT) in
          setOf("mp3", "m4a", "mp4", "flac")

  /**
   * A field the retriever lacks becomes "". setDataSource failures propagate, and the retriever is
   * released either way.
   */
  fun read(c: Context, uri: Uri): Map<String, String> {
    val retriever = MediaMetadataRetriever()
    return try {
      retriever.setDataSource(c, uri)
      fields.keys.mapIndexed { index, key -> key to (retriever.extractMetadata(keys[index]) ?: "") }.toMap()
    } finally {
      retriever.release()
    }
  }

  /**
   * The helper is built once, under a lock on the object itself, which is separate from
   * cacheGuard. It uses the application context, and onUpgrade does nothing at version 1.
   */
  private fun database(context: Context): SQLiteDatabase {
    val open =
        disk
            ?: synchronized(this) {
              disk
                  ?: object :
                          SQLiteOpenHelper(context.applicationContext, "music-tags-cache.db", null, 1) {
                        override fun onCreate(db: SQLiteDatabase) {
                          db.execSQL(
                              "CREATE TABLE tags (uri TEXT PRIMARY KEY, revision TEXT NOT NULL, payload TEXT NOT NULL, updated INTEGER NOT NULL)",
                          )
                          // The index on updated serves the ORDER BY in the pruning query.
                          db.execSQL("CREATE INDEX tags_age ON tags(updated)")
                        }

                        override fun onUpgrade(db: SQLiteDatabase, old: Int, new: Int) = Unit
                      }
                      .also { disk = it }
            }
    return open.writableDatabase
  }

  /**
   * Lookup order is memory, then disk, then a fresh read. A disk hit is copied into memory, and
   * the generation snapshot is taken under the same lock as those lookups.
   */
  fun cached(c: Context, item: MediaItemObj): Map<String, String> {
    val uriText = item.uri.toString()
    // With dateModified 42 and size 5000 the revision is "42:5000", and only a row with that exact
    // revision counts as a hit.
    val revision = "${item.dateModified}:${item.size}"
    val key = "${item.uri}:${item.dateModified}:${item.size}"
    val started =
        synchronized(cacheGuard) {
          cache.get(key)?.let { return it }
          // A database error or bad JSON yields null and falls through to a fresh read; optString
          // turns an absent field into "".
          runCatching {
                database(c)
                    .query(
                        "tags",
                        arrayOf("payload"),
                        "uri=? AND revision=?",
                        arrayOf(uriText, revision),
                        null,
                        null,
                        null,
                    )
                    .use { cursor ->
                      if (!cursor.moveToFirst()) return@use null
                      val values = JSONObject(cursor.getString(0))
                      fields.keys.associateWith { values.optString(it) }
                    }
              }
              .getOrNull()
              ?.let {
                cache.put(key, it)
                return it
              }
          // Returned only on a miss; it becomes started.
          generation
        }
    // A failed read returns an empty map, and that empty result is neither cached nor persisted.
    val values = runCatching { read(c, item.uri!!) }.getOrNull() ?: return emptyMap()
    synchronized(cacheGuard) {
      // Only store the result if no invalidation happened while reading.
      if (generation == started) {
        cache.put(key, values)
        // A failed disk write is ignored, and the memory entry and the returned values stay in
        // place.
        runCatching {
          database(c)
              .insertWithOnConflict(
                  "tags",
                  null,
                  ContentValues().apply {
                    put("uri", uriText)
                    put("revision", revision)
                    put("payload", JSONObject(values).toString())
                    put("updated", System.currentTimeMillis())
                  },
                  SQLiteDatabase.CONFLICT_REPLACE,
              )
          // On the 64th, 128th and later stores, every row beyond the 10000 most recently updated
          // is deleted, since LIMIT -1 OFFSET 10000 selects all rows after the first 10000.
          if (++diskWrites % 64 == 0) {
            database(c)
                .execSQL(
                    "DELETE FROM tags WHERE uri IN (SELECT uri FROM tags ORDER BY updated DESC LIMIT -1 OFFSET 10000)",
                )
          }
        }
        return values
      }
    }
    // The generation changed during the first read, so the file is read again and the result is
    // returned without being stored.
    return runCatching { read(c, item.uri!!) }.getOrDefault(emptyMap())
  }

  /**
   * uri must match item.uri.toString(). The "$uri:" prefix removes every revision from memory, and
   * disk rows are deleted only if the helper has already been created.
   */
  fun invalidate(uri: String) {
    synchronized(cacheGuard) {
      generation += 1
      cache.snapshot().keys.filter { it.startsWith("$uri:") }.forEach(cache::remove)
      runCatching { disk?.writableDatabase?.delete("tags", "uri=?", arrayOf(uri)) }
    }
  }

  /**
   * Returns the original URI when it opens read-write. Otherwise it tries the external-storage
   * document alternatives, and if none fits it rethrows the first failure.
   */
  fun writableUri(c: Context, item: MediaItemObj): Uri {
    val source = requireNotNull(item.uri)
    try {
      probeWritable(c, source)
      return source
    } catch (failure: Exception) {
      if (source.authority != "com.android.externalstorage.documents") throw failure
      // The same document id is rebuilt under each persisted writable tree of that authority, and
      // the first URI that passes the probe wins.
      val documentId = runCatching { DocumentsContract.getDocumentId(source) }.getOrNull() ?: throw failure
      val candidate =
          c.contentResolver.persistedUriPermissions
              .filter { it.isWritePermission && it.uri.authority == source.authority }
              .firstNotNullOfOrNull { permission ->
                runCatching {
                      DocumentsContract.buildDocumentUriUsingTree(permission.uri, documentId)
                    }
                    .getOrNull()
                    ?.takeIf { runCatching { probeWritable(c, it) }.isSuccess }
              }
      if (candidate != null) return candidate
      if (FileAccessPrompt.hasRequiredAccess(c)) {
        val storageRoot = StorageTreePath.resolve(c, source.authority, documentId)
        // The file path is accepted only when its canonical volume path equals the one resolved
        // from the document id, and it is checked against the browser roots before it is probed.
        val selected = item.folderPath?.let { File(it, item.nameRaw ?: "") }
        if (
            storageRoot != null &&
                selected != null &&
                StorageTreePath.canonicalVolumePath(selected.path) ==
                    StorageTreePath.canonicalVolumePath(storageRoot)
        ) {
          val file =
              FileBrowser.checked(selected.path, FileBrowser.roots(c).map { it.path })
          if (file.isFile) return Uri.fromFile(file).also { probeWritable(c, it) }
        }
      }
      throw failure
    }
  }

  /**
   * Opens and closes a read-write descriptor only to test access. A null descriptor throws through
   * requireNotNull.
   */
  private fun probeWritable(context: Context, uri: Uri) {
    requireNotNull(context.contentResolver.openFileDescriptor(uri, "rw")).close()
  }

  /**
   * Runs on EditorExecution.dispatcher and never writes to item.uri. It overwrites original, cover
   * and edited files inside directory and returns the edited file.
   */
  suspend fun stage(
      c: Context,
      item: MediaItemObj,
      tags: Map<String, String>,
      cover: Uri?,
      directory: File,
  ): File =
      withContext(EditorExecution.dispatcher) {
        require(supported(item)) { "Tag editing supports MP3, M4A and FLAC files." }
        // Each value may have at most 512 characters and no NUL, because each becomes a single
        // FFmpeg argument.
        require(
            tags.values.all { it.length <= 512 && !it.contains('\u0000') }
        ) { "Tag text is too long or contains a null character" }
        val extension = item.nameRaw!!.substringAfterLast('.').lowercase(Locale.ROOT)
        directory.mkdirs()
        val source = File(directory, "original.$extension")
        val coverFile = File(directory, "cover.jpg")
        val output = File(directory, "edited.$extension")
        c.contentResolver.openInputStream(item.uri!!)!!.use { input ->
          source.outputStream().use { input.copyTo(it) }
        }
        cover?.let { MusicCoverStore.writeArtwork(c, coverFile, it) }
        // Input 0 is stream-copied with its metadata. With a cover, "-0:v?" drops input 0's video
        // streams, if any, and input 1's first video stream becomes the attached picture. Every
        // field gets a -metadata pair, so an absent tag is written as "key=".
        val command = buildList {
          add("-nostdin")
          add("-y")
          add("-i")
          add(source.path)
          if (cover != null) {
            add("-i")
            add(coverFile.path)
          }
          add("-map")
          add("0")
          add("-map_metadata")
          add("0")
          add("-c")
          add("copy")
          if (cover != null) {
            add("-map")
            add("-0:v?")
            add("-map")
            add("1:v:0")
            add("-disposition:v:0")
            add("attached_pic")
            add("-metadata:s:v")
            add("title=Album cover")
            add("-metadata:s:v")
            add("comment=Cover (front)")
          }
          if (extension == "mp3") {
            add("-id3v2_version")
            add("3")
          }
          fields.keys.forEach { key ->
            add("-metadata")
            add("$key=${tags[key].orEmpty()}")
          }
          add(output.path)
        }
        // Captured so the lambda given to decode can check this coroutine's cancellation from
        // inside it.
        val operationContext = coroutineContext
        val session =
            DecoderResources.decode(
                2,
                { operationContext.ensureActive() },
                { FFmpegKit.executeWithArguments(command.toTypedArray()) },
            )
        coroutineContext.ensureActive()
        // Success needs both a successful FFmpeg return code and a non-empty output file.
        check(
            ReturnCode.isSuccess(session.returnCode) && output.length() > 0
        ) { "This file could not be updated. The original was kept." }
        val verify = read(c, Uri.fromFile(output))
        // Only title, artist and album are compared. If "Intro" was requested but "" reads back,
        // the check throws and no file is returned.
        listOf("title", "artist", "album").forEach { key ->
          check((verify[key].orEmpty()) == (tags[key].orEmpty())) {
            "Saved $key did not verify. The original was kept."
          }
        }
        output
      }
}
