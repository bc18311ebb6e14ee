/*
 * Keeps one profile's Favorites collections and favorite files in step with an external sync tool,
 * using JSON records keyed by UUID sync identities. A mapping file, loaded once at construction
 * into an in-memory JSON object, ties each identity to either a collection or a file's local id
 * and URI. Snapshot, apply and remove all read that mapping, and snapshot and apply write it back.
 * Those three run under FavoritePinPolicy.mediaLock and first require the profile to be open and
 * writable. Incoming files are copied under a per-profile import directory, and snapshot reports
 * those imports even when the profile scope would hide their folder.
 */
package app.iso.gk.notes

import android.content.Context
import android.net.Uri
import android.util.AtomicFile
import androidx.room.withTransaction
import app.iso.gk.database.GalleryDatabase
import app.iso.gk.model.FavoriteCollection
import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.BackupReadOnly
import app.iso.gk.utils.FavoriteCollectionNames
import app.iso.gk.utils.FavoritePinPolicy
import app.iso.gk.utils.GalleryProfiles
import app.iso.gk.utils.MediaArrivals
import app.iso.gk.utils.PinStore
import app.iso.gk.utils.ProfileSecurity
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.InputStream
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/** Local Favorites snapshot for the sync tool, tracking the sync identities it assigns to local records. */
class FavoritesSyncData(
    private val context: Context,
    private val profile: String,
    database: GalleryDatabase? = null,
) {
    companion object {
        /**
         * The profile must be 1 to 100 letters, digits, underscores or hyphens, so it cannot add
         * path segments; anything else makes require throw IllegalArgumentException.
         */
        private fun importRoot(c: Context, profile: String) =
            File(c.filesDir.canonicalFile, "favorite-sync-files/${profile.also { id -> require(Regex("[A-Za-z0-9_-]{1,100}").matches(id)) }}")

        /**
         * The trailing slash keeps profile "a" from matching files under profile "ab"; a null path
         * is never counted as imported.
         */
        fun isImportedFor(c: Context, profile: String, path: String?) =
            path?.startsWith("${importRoot(c, profile).path}/") == true
    }

    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface Access { fun galleryDatabase(): GalleryDatabase }

    private val db: GalleryDatabase = database
        ?: EntryPointAccessors.fromApplication(context.applicationContext, Access::class.java).galleryDatabase()

    private val favorites = db.favoriteDAO
    private val collections = db.favoriteCollectionDAO
    private val mappingFile = AtomicFile(File(context.filesDir, "tool-sync-state/$profile-favorites-identities.json"))
    /**
     * An absent file starts an empty mapping. Keys are sync identities; values hold "entity" and,
     * for files, "localId" and "uri".
     */
    private val mapping = mappingFile.let { file ->
        if (file.baseFile.exists()) JSONObject(String(file.openRead().use { it.readBytes() }, Charsets.UTF_8))
        else JSONObject()
    }

    /**
     * AtomicFile writes aside and swaps in on finishWrite; on any error failWrite discards the
     * partial write and the error is rethrown, leaving the previous mapping on disk.
     */
    private fun saveMapping() {
        mappingFile.baseFile.parentFile!!.mkdirs()
        val output = mappingFile.startWrite()
        try {
            output.write(mapping.toString().toByteArray(Charsets.UTF_8))
            mappingFile.finishWrite(output)
        } catch (error: Throwable) {
            mappingFile.failWrite(output)
            throw error
        }
    }

    /**
     * Fails first through BackupReadOnly, then with IllegalStateException unless this profile is
     * the active one and ProfileSecurity authorizes it.
     */
    private fun assertWritable() {
        BackupReadOnly.requireWritable()
        check(GalleryProfiles.active(context).id == profile && ProfileSecurity.authorized(context, profile)) {
            "Open the Favorites profile to sync it"
        }
    }

    /**
     * Scans every mapping key for a file record with the same local id and URI, so a row whose id
     * was reused with a different URI gets a fresh identity. A new random UUID is added only in
     * memory; the caller must save the mapping.
     */
    private fun mappingFor(local: MediaItemObj): String {
        val localId = mapping.keys().asSequence().firstOrNull { id ->
            val record = mapping.getJSONObject(id)
            record.optString("entity") == "file" &&
                record.optLong("localId") == local.id &&
                record.optString("uri") == local.uri.toString()
        }
        if (localId != null) return localId
        return UUID.randomUUID().toString().also { id ->
            mapping.put(id, JSONObject().put("entity", "file").put("localId", local.id).put("uri", local.uri.toString()))
        }
    }

    /**
     * Collections come first, then favorite files, all read in one database transaction; the
     * mapping, including newly assigned identities, is saved only after the transaction returns.
     */
    suspend fun snapshot(): JSONArray = FavoritePinPolicy.mediaLock.withLock {
        assertWritable()
        val result = JSONArray()
        val scope = GalleryProfiles.scope(context)
        db.withTransaction {
            collections.all().forEach { collection ->
                require(runCatching { UUID.fromString(collection.id) }.isSuccess) { "Invalid collection identity" }
                mapping.put(collection.id, JSONObject().put("entity", "collection"))
                result.put(JSONObject()
                    .put("id", collection.id).put("kind", "favorites").put("entity", "collection")
                    .put("name", collection.name).put("createdAt", collection.createdAt)
                    .put("sortOrder", collection.sortOrder))
            }
            // Keeps favorites visible in the active scope plus files this class imported for the
            // profile.
            favorites.all()
                .filter { GalleryProfiles.allows(scope, it.folderPath) || isImportedFor(context, profile, it.folderPath) }
                .forEach { item ->
            val localId = mappingFor(item)
            // Each file record carries one attachment sharing its identity, with "File" used when
            // the raw name is null and an empty mime when absent.
            result.put(JSONObject().put("id", localId).put("kind", "favorites").put("entity", "file")
                .put("collection", item.favoriteCollectionId ?: JSONObject.NULL)
                .put("timestamp", item.timestampFavorite).put("mediaType", item.mediaType)
                .put("mime", item.mimeType ?: "").put("duration", item.duration)
                .put("attachments", JSONArray().put(JSONObject().put("id", localId).put("kind", "file")
                    .put("name", item.nameRaw ?: "File").put("uri", item.uri.toString()))))
            }
        }
        saveMapping()
        result
    }

    /**
     * A missing row makes the find chain yield null, whose text "null" never equals a stored URI,
     * so it counts as removed, as does a row whose URI changed. Unknown identities return false.
     */
    suspend fun wasRemoved(id: String): Boolean {
        val record = mapping.optJSONObject(id) ?: return false
        if (record.optString("entity") == "collection") return collections.all().none { it.id == id }
        return favorites.find(record.getLong("localId"))?.uri.toString() != record.optString("uri")
    }

    /**
     * Unknown identities are ignored. A file row is deleted only while its URI still matches the
     * mapping, so a reused local id is left alone; the mapping entry itself stays.
     */
    suspend fun remove(id: String): Unit = FavoritePinPolicy.mediaLock.withLock {
        assertWritable()
        val record = mapping.optJSONObject(id) ?: return
        db.withTransaction {
            if (record.optString("entity") == "collection") collections.delete(id)
            else favorites.find(record.getLong("localId"))?.let { current ->
                if (current.uri.toString() == record.optString("uri")) favorites.delete(current)
            }
        }
    }

    suspend fun apply(record: JSONObject): Unit = FavoritePinPolicy.mediaLock.withLock {
        assertWritable()
        val id = record.getString("id")
        require(runCatching { UUID.fromString(id) }.isSuccess)
        val entity = record.getString("entity")
        if (entity == "collection") {
            val cleaned = FavoriteCollectionNames.clean(record.getString("name"))
            require(FavoriteCollectionNames.valid(cleaned)) { "Invalid collection name" }
            var name = cleaned
            val current = collections.all()
            fun nameTaken(value: String): Boolean {
                val normalized = FavoriteCollectionNames.key(value)
                return current.any { it.id != id && it.normalizedName == normalized }
            }
            // Example: "Trips" from id 3f2a9c1e-… clashing with another collection becomes "Trips
            // (3f2a9c1e)", then "Trips (3f2a9c1e-1)", "-2" and so on; the truncations keep
            // suffixed names bounded.
            if (nameTaken(name)) {
                name = "${cleaned.take(59)} (${id.take(8)})"
                var alternate = 1
                while (nameTaken(name)) name = "${cleaned.take(50)} (${id.take(8)}-$alternate)".also { alternate++ }
            }
            // An id already present is renamed in place; otherwise a new collection is appended,
            // with createdAt 0 when absent.
            db.withTransaction {
                if (current.any { it.id == id }) collections.rename(id, name, FavoriteCollectionNames.key(name))
                else collections.append(FavoriteCollection(id, name, FavoriteCollectionNames.key(name), record.optLong("createdAt")))
            }
            mapping.put(id, JSONObject().put("entity", "collection")); saveMapping(); return
        }
        check(entity == "file") { "Unknown favorite record" }
        // Exactly one attachment is accepted, and its bytes are read from a local "path".
        val attachments = record.getJSONArray("attachments"); require(attachments.length() == 1)
        val attachment = attachments.getJSONObject(0); val source = File(attachment.getString("path"))
        require(source.isFile)
        val name = attachment.getString("name")
        // Blank names, "." and "..", path separators and control characters are refused so the
        // name stays a single entry inside the target directory.
        require(name.isNotBlank() && name != "." && name != ".." && name.none { it == '/' || it == '\\' || it.isISOControl() }) {
            "Invalid favorite filename"
        }
        val tracked = mapping.optJSONObject(id)
        // The tracked row is reused only if it is still a file whose URI matches the mapping.
        var existing = tracked?.takeIf { it.optString("entity") == "file" }?.getLong("localId")
            ?.let { favorites.find(it) }?.takeIf { it.uri.toString() == tracked.optString("uri") }
        // The isNull check keeps an explicit JSON null from passing as the text "null"; an id
        // naming no current collection also ends up null, leaving the file uncollected.
        val collection = record.optString("collection").takeIf {
            !record.isNull("collection") && it.isNotBlank() && collections.all().any { entry -> entry.id == it }
        }
        // The source file's name is compared as the lowercase hex SHA-256 of the existing row's
        // bytes; on a match only timestamp and collection change and nothing is copied.
        if (existing != null && sameBytes(source.name, existing)) {
            existing = existing.copy(timestampFavorite = record.optLong("timestamp"), favoriteCollectionId = collection)
            mapping.put(id, JSONObject().put("entity", "file").put("localId", existing.id).put("uri", existing.uri.toString()))
            saveMapping()
            // As on the import path below, the mapping is saved and pins for this media identity
            // purged before the row is inserted.
            PinStore.purgeMedia(context, listOf(MediaArrivals.identity(existing)))
            favorites.insert(existing); return
        }
        // Files land at import root, then sync id, then source file name, then display name, so
        // each differing source of one identity gets its own directory.
        val directory = File(importRoot(context, profile), "$id/${source.name}")
        check(directory.isDirectory || directory.mkdirs())
        val target = File(directory, name)
        // Rejects a target whose canonical path differs from its absolute one, such as one reached
        // through a symbolic link.
        require(target.canonicalFile == target.absoluteFile)
        // An existing target is reused as is. Otherwise bytes go to a temp file in the same
        // directory and are renamed into place, so the target never appears half written; finally
        // removes the temp file if the rename did not.
        if (!target.exists()) {
            val partial = File.createTempFile(".import-", ".tmp", directory)
            try {
                source.inputStream().use { input -> partial.outputStream().use { output ->
                    input.copyTo(output, 524288)
                } }
                check(partial.renameTo(target)) { "Could not import favorite" }
            } finally { partial.delete() }
        }
        // New imports get a negative id derived from the sync identity, moved past ids already in use.
        var localId = existing?.id ?: (UUID.fromString(id).mostSignificantBits or Long.MIN_VALUE)
        if (existing == null) while (favorites.find(localId) != null) localId += 1

        // The directory's name and path become the item's folder, placing it under importRoot
        // where isImportedFor lets snapshot report it.
        val item = MediaItemObj(
            localId, Uri.fromFile(target), name, directory.name, directory.path,
            target.length(), record.optInt("mediaType"), record.optString("mime"),
            record.optLong("duration"),
            timestampFavorite = record.optLong("timestamp"), favoriteCollectionId = collection)
        mapping.put(id, JSONObject().put("entity", "file").put("localId", item.id).put("uri", item.uri.toString()))
        saveMapping()
        PinStore.purgeMedia(context, listOf(MediaArrivals.identity(item)))
        favorites.insert(item)
    }

    /**
     * Streams the item's content in 512 KiB blocks through SHA-256 and compares the lowercase hex
     * digest with sourceHash; content that cannot be opened counts as different.
     */
    private fun sameBytes(sourceHash: String, item: MediaItemObj): Boolean {
        val hash = MessageDigest.getInstance("SHA-256")
        val uri = requireNotNull(item.uri)
        val stream: InputStream = try {
            if (uri.scheme == "file") FileInputStream(File(requireNotNull(uri.path)))
            else context.contentResolver.openInputStream(uri) ?: return false
        } catch (missing: FileNotFoundException) { return false }
        stream.use { input ->
            val block = ByteArray(524288)
            while (true) {
                val read = input.read(block); if (read < 0) break; if (read > 0) hash.update(block, 0, read)
            }
        }
        return hash.digest().joinToString("") { "%02x".format(it) } == sourceHash
    }

}
