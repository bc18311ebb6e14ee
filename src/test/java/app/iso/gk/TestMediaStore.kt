package app.iso.gk

import android.app.Application
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.os.Environment
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.URLConnection
import java.util.concurrent.atomic.AtomicLong
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.shadows.ShadowEnvironment

/**
 * The device's media provider, which the host lacks: MediaStore's files table in SQLite behind the "media" authority,
 * so the app's own queries, inserts, updates and deletes run on it. Columns the app asks for are added on first use.
 */
class TestMediaStore : ContentProvider() {
    private lateinit var db: SQLiteDatabase
    /** MediaStore's generation: every insert, update and delete raises it, and rows keep the one that added and last changed them. */
    private val generation = AtomicLong(1)

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE files(_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT, " +
            "relative_path TEXT, bucket_id INTEGER, bucket_display_name TEXT, mime_type TEXT, media_type INTEGER, " +
            "date_added INTEGER, date_modified INTEGER, datetaken INTEGER, _size INTEGER, width INTEGER, height INTEGER, " +
            "volume_name TEXT DEFAULT 'external_primary', is_pending INTEGER DEFAULT 0, is_trashed INTEGER DEFAULT 0, " +
            "is_favorite INTEGER DEFAULT 0, generation_added INTEGER DEFAULT 1, generation_modified INTEGER DEFAULT 1)")
        return true
    }

    /** Retries a statement once for each column it names that the table doesn't have yet. */
    private fun <T> withColumns(run: () -> T): T {
        while (true) try { return run() } catch (e: SQLiteException) {
            val column = Regex("(?:no such column:|has no column named) ([A-Za-z_0-9]+)").find(e.message.orEmpty())?.groupValues?.get(1) ?: throw e
            db.execSQL("ALTER TABLE files ADD COLUMN $column")
        }
    }

    private fun where(uri: Uri, selection: String?): String {
        val type = when (uri.pathSegments.getOrNull(1)) {
            "images" -> MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
            "video" -> MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
            "audio" -> MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO
            else -> null
        }
        val id = uri.lastPathSegment?.toLongOrNull()
        return listOfNotNull(selection?.takeIf { it.isNotBlank() }?.let { "($it)" }, type?.let { "media_type=$it" },
            id?.let { "_id=$it" }).joinToString(" AND ").ifEmpty { "1" }
    }

    /** As the device's provider does, a change through the files collection is told under the rows' own collections too. */
    private fun notifyChange(uri: Uri, types: Collection<Int?>) = (listOf(uri) + types.mapNotNull { type ->
        mapOf(1 to "images", 2 to "audio", 3 to "video")[type]?.takeIf { uri.pathSegments.getOrNull(1) == "file" }
            ?.let { Uri.parse("content://media/${uri.pathSegments[0]}/$it/media") } }).distinct()
        .forEach { context?.contentResolver?.notifyChange(it, null) }

    private fun types(rows: String) =
        db.query("files", arrayOf("media_type"), rows, null, null, null, null).use { c -> List(c.count) { c.moveToNext(); c.getInt(0) } }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
        beforeQuery(args).let { withColumns { db.query("files", projection, where(uri, selection), args, null, null, sort) } }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = ContentValues(values ?: ContentValues())
        when (uri.pathSegments.getOrNull(1)) {
            "images" -> row.put("media_type", MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE)
            "video" -> row.put("media_type", MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO)
            "audio" -> row.put("media_type", MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO)
        }
        generation.incrementAndGet().let { row.put("generation_added", it); row.put("generation_modified", it) }
        val id = withColumns { db.insertOrThrow("files", null, row) }
        notifyChange(uri, listOf(row.getAsInteger("media_type")))
        return ContentUris.withAppendedId(uri, id)
    }

    /** As the device's provider does, a new relative_path or _display_name moves the file on disk too. */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int {
        // The selection picks the rows first, so a `_data=?` selection still finds the row whose file moves.
        val ids = withColumns { db.query("files", arrayOf("_id"), where(uri, selection), args, null, null, null) }
            .use { c -> List(c.count) { c.moveToNext(); c.getLong(0) } }
        val rows = "_id IN (${ids.joinToString(",")})"
        if (values != null && (values.containsKey("relative_path") || values.containsKey("_display_name"))) {
            db.query("files", arrayOf("_id", "_data", "relative_path", "_display_name"), rows, null, null, null, null).use { c ->
                while (c.moveToNext()) {
                    val from = File(c.getString(1))
                    val to = File(Environment.getExternalStorageDirectory(),
                        (values.getAsString("relative_path") ?: c.getString(2)) + (values.getAsString("_display_name") ?: c.getString(3)))
                    if (from != to && from.exists()) { to.parentFile!!.mkdirs(); check(from.renameTo(to)) }
                    db.update("files", ContentValues().apply { put("_data", to.path) }, "_id=?", arrayOf(c.getString(0)))
                }
            }
        }
        val changed = ContentValues(values).apply { put("generation_modified", generation.incrementAndGet()) }
        return withColumns { db.update("files", changed, rows, null) }.also { notifyChange(uri, types(rows)) }
    }

    /** As the device's provider does, the file goes with its row. */
    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int {
        val types = db.query("files", arrayOf("_data", "media_type"), where(uri, selection), args, null, null, null)
            .use { c -> List(c.count) { c.moveToNext(); c.getString(0)?.let { File(it).delete() }; c.getInt(1) } }
        generation.incrementAndGet()
        return db.delete("files", where(uri, selection), args).also { notifyChange(uri, types) }
    }

    override fun getType(uri: Uri): String? =
        query(uri, arrayOf("mime_type"), null, null, null).use { if (it.moveToFirst()) it.getString(0) else null }

    override fun openFile(uri: Uri, mode: String): android.os.ParcelFileDescriptor =
        android.os.ParcelFileDescriptor.open(File(query(uri, arrayOf("_data"), null, null, null).use { it.moveToFirst(); it.getString(0) }),
            android.os.ParcelFileDescriptor.parseMode(mode))

    /** MediaStore.getVersion and getGeneration. */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle = Bundle().apply {
        putString(Intent.EXTRA_TEXT, "1")
        putLong(Intent.EXTRA_INDEX, generation.get())
    }

    /** The app's external files folder where a device keeps it: Android/data/<package>/files in shared storage. */
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    class AppFiles : ShadowContextImpl() {
        @RealObject private lateinit var context: Context

        @Implementation
        override fun getExternalFilesDir(type: String?): File =
            File(Environment.getExternalStorageDirectory(), "Android/data/${context.packageName}/files/${type.orEmpty()}").apply { mkdirs() }
    }

    /**
     * The device's media scanner: a scanned path that is gone leaves the table; a file of shared storage is listed (or
     * its row refreshed) with the type its name gives, none under a hidden folder (a dot name or a .nomedia file).
     */
    @Implements(MediaScannerConnection::class)
    class Scanner {
        companion object {
            @JvmStatic @Implementation
            fun scanFile(context: Context, paths: Array<String>, mimeTypes: Array<String>?, callback: MediaScannerConnection.OnScanCompletedListener?) =
                paths.forEach { path -> scan(context, File(path)).let { callback?.onScanCompleted(path, it) } }

            private fun scan(context: Context, file: File): Uri? {
                val files = MediaStore.Files.getContentUri("external")
                val root = Environment.getExternalStorageDirectory()
                if (!file.isFile) context.contentResolver.delete(files, "_data=?", arrayOf(file.path))
                if (!file.isFile || !file.startsWith(root)) return null
                val mime = URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream"
                val hidden = generateSequence(file.parentFile) { it.parentFile }.takeWhile { it != root }
                    .any { it.name.startsWith(".") || File(it, ".nomedia").exists() }
                val id = context.contentResolver.query(files, arrayOf("_id"), "_data=?", arrayOf(file.path), null)!!
                    .use { if (it.moveToFirst()) it.getLong(0) else null } ?: ContentUris.parseId(addFile(root, file.relativeTo(root).path, mime))
                // MediaStore's types: 1 image, 2 audio, 3 video, 0 none.
                val type = if (hidden) 0 else listOf("image", "audio", "video").indexOf(mime.substringBefore('/')) + 1
                return ContentUris.withAppendedId(files, id).also { context.contentResolver.update(it, ContentValues().apply {
                    put("media_type", type); put("_size", file.length()); put("date_modified", file.lastModified() / 1000) }, null, null) }
            }
        }
    }

    companion object {
        /** Runs on the querying thread before each query, with its arguments: a test can hold a query there. */
        @Volatile var beforeQuery: (Array<String>?) -> Unit = {}

        /** Gives the host shared storage, the media provider and the app's media permissions; returns the storage root. */
        fun install(): File {
            val app = ApplicationProvider.getApplicationContext<Application>()
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
            val root = Environment.getExternalStorageDirectory().apply { mkdirs() }
            ShadowEnvironment.addExternalDir(root.path)
            Robolectric.setupContentProvider(TestMediaStore::class.java, MediaStore.AUTHORITY)
            shadowOf(app).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES, android.Manifest.permission.READ_MEDIA_VIDEO,
                android.Manifest.permission.READ_MEDIA_AUDIO, android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
            return root
        }

        /** Two albums: Camera (beach.jpg, dune.jpg) and Trips (mountain.jpg). */
        fun addTwoAlbums(root: File) {
            addImage(root, "DCIM/Camera", "beach.jpg")
            addImage(root, "DCIM/Camera", "dune.jpg", android.graphics.Color.YELLOW)
            addImage(root, "Pictures/Trips", "mountain.jpg", android.graphics.Color.RED)
        }

        /** Writes a small JPEG into [folder] (relative to shared storage) and lists it as MediaStore would. */
        fun addImage(root: File, folder: String, name: String, color: Int = android.graphics.Color.BLUE, time: Long = System.currentTimeMillis()): Uri {
            val file = File(root, "$folder/$name").apply { parentFile!!.mkdirs() }
            val bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { Canvas(this).drawColor(color) }
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            val app = ApplicationProvider.getApplicationContext<Application>()
            return app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
                put("_data", file.path); put("_display_name", name); put("relative_path", "$folder/")
                put("bucket_id", file.parentFile!!.path.lowercase().hashCode()); put("bucket_display_name", file.parentFile!!.name)
                put("mime_type", "image/jpeg"); put("date_added", time / 1000); put("date_modified", time / 1000)
                put("datetaken", time); put("_size", file.length()); put("width", 64); put("height", 48)
            })!!
        }

        /** Writes a [seconds]-long 160x120 MP4 with sound into [folder] with Debian's ffmpeg and lists it as MediaStore would. */
        fun addVideo(root: File, folder: String, name: String, seconds: Int, time: Long = System.currentTimeMillis()): Uri {
            val file = File(root, "$folder/$name").apply { parentFile!!.mkdirs() }
            val ffmpeg = ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=duration=$seconds:size=160x120:rate=10",
                "-f", "lavfi", "-i", "sine=duration=$seconds", "-pix_fmt", "yuv420p", "-shortest", file.path).inheritIO().start()
            check(ffmpeg.waitFor() == 0) { "ffmpeg could not write $file" }
            val app = ApplicationProvider.getApplicationContext<Application>()
            return app.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
                put("_data", file.path); put("_display_name", name); put("relative_path", "$folder/")
                put("bucket_id", file.parentFile!!.path.lowercase().hashCode()); put("bucket_display_name", file.parentFile!!.name)
                put("mime_type", "video/mp4"); put("date_added", time / 1000); put("date_modified", time / 1000)
                put("datetaken", time); put("_size", file.length()); put("width", 160); put("height", 120); put("duration", seconds * 1000L)
            })!!
        }

        /** Lists a file the test wrote at [path] (relative to shared storage) in [collection], as MediaStore would. */
        fun addFile(root: File, path: String, mime: String, collection: Uri = MediaStore.Files.getContentUri("external")): Uri {
            val file = File(root, path)
            val time = file.lastModified()
            val app = ApplicationProvider.getApplicationContext<Application>()
            return app.contentResolver.insert(collection, ContentValues().apply {
                put("_data", file.path); put("_display_name", file.name); put("relative_path", path.substringBeforeLast('/') + "/")
                put("bucket_id", file.parentFile!!.path.lowercase().hashCode()); put("bucket_display_name", file.parentFile!!.name)
                put("mime_type", mime); put("date_added", time / 1000); put("date_modified", time / 1000)
                put("datetaken", time); put("_size", file.length()); put("media_type", 0)
            })!!
        }
    }
}
