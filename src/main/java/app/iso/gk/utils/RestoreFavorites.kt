/*
 * Restores favorite collections and favorite media records from a staged directory into the
 * database. Each collection in collections.json is validated and matched to an existing collection
 * by normalized name. Its backup id is mapped into collectionIds. Records in favorites.jsonl are
 * then resolved against current media, or kept as they are on rollback. They are inserted with
 * their collection id remapped through that map, so collections must be handled first.
 */
package app.iso.gk.utils

import app.iso.gk.model.FavoriteCollection
import app.iso.gk.model.MediaItemObj
import org.json.JSONArray
import java.io.File
import java.util.UUID

internal suspend fun SettingsBackup.restoreFavorites(replace: Boolean, staged: SettingsBackup.Staged, collectionIds: HashMap<String, String>, rollback: Boolean, resolver: SettingsBackup.Resolver) {
  val app = this
    // Replace mode empties both tables, so every resolved favorite is inserted without an
    // existence check.
    if (replace) {
        app.db.openHelper.writableDatabase.execSQL("DELETE FROM favorites_table")
        app.db.openHelper.writableDatabase.execSQL("DELETE FROM favorite_collections")
    }
    val existingCollections = app.db.favoriteCollectionDAO.all().toMutableList()
    val collectionsJson = JSONArray(File(staged.directory, "collections.json").readText())
    for (index in 0 until collectionsJson.length()) {
        val value = collectionsJson.getJSONObject(index)
        if (!FavoriteCollectionNames.valid(value.getString("name")) ||
            value.getString("id").isBlank() ||
            value.getString("id").startsWith("system:")
        ) throw IllegalArgumentException("Invalid collection")
        value.put("normalizedName", FavoriteCollectionNames.key(value.getString("name")))
        val existing = existingCollections.firstOrNull { it.normalizedName == value.getString("normalizedName") }
        // A name match reuses the existing id. An unmatched backup id that an existing collection
        // already uses gets a fresh UUID. Otherwise the backup id is kept.
        collectionIds[value.getString("id")] = existing?.id ?: if (existingCollections.any { it.id == value.getString("id") }) UUID.randomUUID().toString() else value.getString("id")
        if (existing == null) {
            // New collections go after the highest sortOrder, so the first one gets 0 when the
            // table is empty.
            FavoriteCollection(
                id = collectionIds[value.getString("id")]!!,
                name = value.getString("name"),
                normalizedName = value.getString("normalizedName"),
                createdAt = value.getLong("createdAt"),
                collapsed = value.optBoolean("collapsed"),
                sortOrder = (existingCollections.maxOfOrNull { it.sortOrder } ?: -1L) + 1L
            ).also {
                app.db.favoriteCollectionDAO.insert(it)
                // This lets a later entry with the same normalized name reuse this collection.
                existingCollections += it
            }
        }
    }
    for (record in app.trackedRecords(File(staged.directory, "favorites.jsonl"), "Restoring favorites")) {
        val item = app.decode(record)
        val imported = item.resolveRecord(rollback, resolver) ?: continue
        // Without replace, an existing favorite is left untouched. A collection id missing from
        // the map becomes null.
        if (replace || app.db.favoriteDAO.find(imported.id) == null) app.db.favoriteDAO.insert(
            imported.copy(
                timestampFavorite = item.timestampFavorite,
                favoriteCollectionId = item.favoriteCollectionId?.let(collectionIds::get)
            )
        )
    }
}

// A rollback writes the saved record back as it is; otherwise it must match current media.
private fun MediaItemObj.resolveRecord(rollback: Boolean, resolver: SettingsBackup.Resolver) =
    if (rollback) this else resolver.resolve(this)
