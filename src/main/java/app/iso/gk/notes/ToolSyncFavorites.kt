package app.iso.gk.notes

import app.iso.gk.database.GalleryDatabase
import app.iso.gk.model.FavoriteCollection
import app.iso.gk.model.MediaItemObj
import java.io.File
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Favorites as tool-sync records, exchanged with a paired device like the notes and pins beside
 * them: collections and favorite files of the local database go out as records, and each
 * reconcile checks the database they come from.
 */
internal object ToolSyncFavorites {
    /** What one check of the local favorites found; the ids name database rows. */
    class Cleaned(
        val favorites: List<MediaItemObj>,
        val collections: List<FavoriteCollection>,
        val v1Migrations: Int,
        val applied: Int,
        val invalid: Int,
        val conflictCopies: List<Long>,
        val collectionConflicts: List<String>,
        val localWriteFailures: Int,
    )

    // Record ids are the SHA-256 of the row identity, so both devices name one favorite alike.
    private fun id(identity: String) = MessageDigest.getInstance("SHA-256").digest(identity.toByteArray())
        .joinToString("") { "%02x".format(it) }

    private fun collectionId(collection: String) = id("favorites/collection/$collection")

    private fun fileId(item: MediaItemObj) = id("favorites/file/${item.uri}")

    /** The local collections and favorites in the records shape of NotesRepository.export. */
    suspend fun currentRecords(db: GalleryDatabase, profile: String, state: JSONObject): String {
        require(profile.matches(Regex("[A-Za-z0-9_-]{1,100}")))
        val records = JSONArray()
        db.favoriteCollectionDAO.all().forEach { collection ->
            records.put(JSONObject().put("id", collectionId(collection.id)).put("kind", "favorites").put("entity", "collection")
                .put("name", collection.name).put("createdAt", collection.createdAt).put("sortOrder", collection.sortOrder))
        }
        db.favoriteDAO.all().forEach { item ->
            val id = fileId(item)
            records.put(JSONObject().put("id", id).put("kind", "favorites").put("entity", "file")
                .put("collection", item.favoriteCollectionId?.let(::collectionId) ?: JSONObject.NULL)
                .put("timestamp", item.timestampFavorite).put("mediaType", item.mediaType)
                .put("mime", item.mimeType ?: "").put("duration", item.duration)
                .put("attachments", JSONArray().put(JSONObject().put("id", id).put("kind", "file")
                    .put("name", item.nameRaw ?: "File").put("uri", item.uri.toString()))))
        }
        return JSONObject().put("records", records).toString()
    }

    /**
     * Favorites filed under a collection that no longer exists are moved back to unfiled, as
     * deleting a collection does; the rest is counted.
     */
    suspend fun clean(db: GalleryDatabase): Cleaned {
        val collections = db.favoriteCollectionDAO.all()
        val known = collections.map { it.id }.toSet()
        var migrated = 0
        var failures = 0
        val favorites = db.favoriteDAO.all().map { item ->
            if (item.favoriteCollectionId == null || item.favoriteCollectionId in known) return@map item
            val released = item.copy(favoriteCollectionId = null)
            runCatching { db.favoriteDAO.insert(released) }
                .onSuccess { migrated++ }.onFailure { failures++ }
                .map { released }.getOrDefault(item)
        }
        // A file favorite whose file is gone cannot be sent; a second row for one uri is a copy.
        val invalid = favorites.count { item -> item.uri?.let { it.scheme == "file" && !File(it.path.orEmpty()).isFile } == true }
        val seen = mutableSetOf<String>()
        val copies = favorites.filterNot { seen.add(it.uri.toString()) }.map { it.id }
        val names = mutableSetOf<String>()
        val clashes = collections.filterNot { names.add(it.normalizedName) }.map { it.id }
        return Cleaned(favorites, collections, migrated, favorites.size - invalid - copies.size, invalid, copies, clashes, failures)
    }

    /** Every favorite and collection record of this device must have been published into state. */
    fun validate(value: Cleaned, state: JSONObject) {
        val ids = value.collections.map { collectionId(it.id) } + value.favorites.map(::fileId)
        check(ids.all { (state.optJSONObject(it)?.optJSONArray("heads")?.length() ?: 0) > 0 }) { "Favorites changed while syncing" }
    }

    /**
     * Imported assets that no record of the folder refers to any more are removed; the ones the
     * favorites still use stay.
     */
    fun keepAssets(root: File, value: Cleaned) {
        val records = File(root, "records").walkTopDown().filter { it.isFile && it.extension == "json" }.map { it.readText() }.toList()
        File(root, "assets").listFiles()?.forEach { asset ->
            if (records.none { it.contains("assets/${asset.name}") } && value.favorites.none { it.uri?.path == asset.path }) asset.delete()
        }
    }
}
