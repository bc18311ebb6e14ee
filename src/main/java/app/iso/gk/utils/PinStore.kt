/*
 * Keeps the ordered list of pinned media identities in a private preferences file, plus a second
 * order that also keeps recycled entries, and resolves those identities to file paths. Every write
 * stamps each touched key with a fresh random revision and an owner operation, so recovery code
 * can tell whether a pin changed after it captured its expected revisions. Most read-modify-write
 * paths hold the object's monitor. The suspend entry points also hold FavoritePinPolicy.mediaLock
 * and stop early when BackupReadOnly refuses. Album calls go straight to AlbumMetadataOwner, and
 * no album state is kept here.
 */
package app.iso.gk.utils

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.MediaStore
import app.iso.gk.model.MediaItemObj
import app.iso.gk.sync.SyncInstantUpload
import java.io.File
import java.util.UUID
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

object PinStore {
    private fun prefs(context: Context) = context.getSharedPreferences("ordered_pins", Context.MODE_PRIVATE)
    fun migrateAlbums(context: Context) = AlbumMetadataOwner.snapshot(context).pins

    fun recycledOrder(context: Context): List<String> = read(context, "media_with_recycled")

    fun media(context: Context): List<String> = read(context, "media")

    /**
     * Stamping is lazy: a pinned key with no revision yet gets one (empty owner), committed before
     * returning, so an active pin never reports null. A key that is unpinned and was never stamped
     * returns null.
     */
    internal fun revision(context: Context, key: String): String? = synchronized(this) {
        val prefs = prefs(context)
        if (!prefs.contains("revision:$key") && key in media(context))
            check(prefs.edit().also { stamp(it, listOf(key)) }.commit())
        prefs.getString("revision:$key", null)
    }

    /**
     * The default empty owner clears any recovery ownership, so any ordinary write after recovery
     * was prepared rotates the revision and makes the captured expectation stale.
     */
    private fun stamp(
        editor: SharedPreferences.Editor,
        keys: Collection<String>,
        owner: String = ""
    ) = keys.distinct().forEach { editor.putString("revision:$it", java.util.UUID.randomUUID().toString()).putString("owner:$it", owner) }

    /**
     * An expected value that is missing, empty or the text "null" compares as null, which only
     * matches a key that is unpinned and never stamped. The revision call may itself commit a
     * fresh stamp. A mismatch throws IllegalStateException.
     */
    internal fun requireRecovery(
        context: Context,
        keys: List<String>,
        expected: JSONObject,
        operation: String
    ) = synchronized(this) {
        val prefs = prefs(context)
        // Keys already owned by this operation pass; others must still carry the expected revision.
        check(keys.all { prefs.getString("owner:$it", null) == operation ||
            revision(context, it) == expected.optString(it).takeUnless { it.isEmpty() || it == "null" }
        }) { "Pin changed after recycle recovery was prepared; newer selection retained" }
    }

    /**
     * Repeat calls are idempotent per operation: alreadyApplied is read before validation and
     * restamping. For example, a first call with "op1" applies change and stamps every key with
     * owner "op1". A retry then sees "op1" on all keys, rewrites the current lists unchanged and
     * skips change.
     */
    @Synchronized internal fun recover(
        context: Context,
        keys: List<String>,
        expected: JSONObject,
        operation: String,
        change: (List<String>, List<String>) -> Pair<List<String>, List<String>>
    ) {
        val prefs = prefs(context)
        if (keys.isEmpty()) return
        val alreadyApplied = keys.all { prefs.getString("owner:$it", null) == operation }
        requireRecovery(context, keys, expected, operation)
        val current = media(context) to recycledOrder(context)
        val (active, order) = if (alreadyApplied) current else change(current.first, current.second)
        // commit returns false on a failed write, and check turns that into an exception so the
        // caller never assumes the acknowledgement was stored.
        check(prefs.edit()
            .putString("media", JSONArray(active).toString())
            .putString("media_with_recycled", JSONArray(order).toString())
            .also { stamp(it, keys, operation) }.commit()) {
            "Pin recovery acknowledgement could not be saved"
        }
    }

    fun mediaPaths(context: Context): List<String> = mediaLocations(context).values.toList()

    /**
     * Returns only resolvable keys, in active pin order. File URIs use their path directly. URIs
     * with authority "media" and a numeric last segment wait for the MediaStore batch. Anything
     * else goes through StorageTreePath with its document id, and any exception there simply drops
     * the key.
     */
    internal fun mediaLocations(context: Context): Map<String, String> {
        val keys = media(context)
        if (keys.isEmpty()) return emptyMap()
        val locations = linkedMapOf<String, String>()
        val managedIds = linkedMapOf<String, String>()
        keys.forEach { key ->
            val uri = Uri.parse(key)
            when {
                uri.scheme == "file" -> uri.path?.let { locations[key] = it }
                uri.authority == "media" -> uri.lastPathSegment?.takeIf { it.toLongOrNull() != null }
                    ?.let { managedIds[it] = key }
                else -> runCatching {
                    StorageTreePath.resolve(
                        context,
                        uri.authority,
                        DocumentsContract.getDocumentId(uri)
                    )
                }.getOrNull()?.let { locations[key] = it }
            }
        }
        // MediaStore ids are looked up in batches
        managedIds.keys.chunked(500).forEach { chunk ->
            runCatching {
                // Each chunk is one query with one "?" per id, so 1200 ids become queries of 500,
                // 500 and 200. A failed chunk only loses its own keys.
                context.contentResolver.query(
                    MediaStore.Files.getContentUri("external"),
                    arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA),
                    "${MediaStore.MediaColumns._ID} IN (${chunk.joinToString(",") { "?" }})",
                    chunk.toTypedArray(), null
                )?.use { rows -> while (rows.moveToNext())
                    // Rows with a null DATA column leave their key unresolved.
                    managedIds[rows.getString(0)]?.let { key -> rows.getString(1)?.let { locations[key] = it } }
                }
            }
        }
        // The result is rebuilt from keys because MediaStore results are filled in after the other
        // kinds, out of pin order.
        return keys.mapNotNull { key -> locations[key]?.let { key to it } }.toMap()
    }

    /**
     * A missing preference parses as "[]". Corrupt JSON, or anything else thrown, also yields an
     * empty list instead of failing.
     */
    private fun read(context: Context, key: String): List<String> = try {
        JSONArray(prefs(context).getString(key, "[]")).let { array -> List(array.length(), array::getString) }
    } catch (_: Throwable) {
        emptyList()
    }

    fun updateAlbums(context: Context, selected: Collection<String>, pin: Boolean) =
        AlbumMetadataOwner.pin(context, selected, pin)

    /**
     * Pinning first deletes each item from the favorite-policy dao. The list rewrite runs under
     * synchronized(this) because recycleMedia, remapMedia and others lock that monitor without
     * taking mediaLock.
     */
    suspend fun updateMedia(
        context: Context,
        items: List<MediaItemObj>,
        pin: Boolean,
        notifyInstant: Boolean = true
    ) = FavoritePinPolicy.mediaLock.withLock {
        if (!BackupReadOnly.allow(context)) return@withLock
        if (pin) items.forEach { FavoritePinPolicy.dao(context).delete(it) }
        val keys = items.map(MediaArrivals::identity)
        synchronized(this) {
        val editor = prefs(context).edit()
            .putString("media", JSONArray(if (pin) OrderedPins.add(media(context), keys)
                else OrderedPins.remove(media(context), keys)).toString())
        // The recycled order is only kept in step once it exists; recycleMedia creates it.
        if (prefs(context).contains("media_with_recycled")) {
            val recycled = read(context, "media_with_recycled")
            editor.putString("media_with_recycled", JSONArray(
                if (pin) OrderedPins.add(recycled, keys) else OrderedPins.remove(recycled, keys)
            ).toString())
        }
        stamp(editor, keys)
        check(editor.commit())
        }
        // Notification happens after the commit and only covers items with a folderPath. nameRaw
        // is preferred over name.
        if (notifyInstant)
            SyncInstantUpload.metadataChanged(context, items.mapNotNull { item ->
                item.folderPath?.let { folder ->
                    File(folder, item.nameRaw ?: item.name).path
                }
            })
    }

    @Synchronized fun recycleMedia(context: Context, item: MediaItemObj) {
        // On the first recycle the base is the active list. Active pins are merged into the order
        // before the item leaves the active list, so the recycled item keeps its slot for a later
        // restore.
        val recycledBase = if (prefs(context).contains("media_with_recycled")) recycledOrder(context)
        else media(context)
        val editor = prefs(context).edit()
            .putString("media_with_recycled", JSONArray(OrderedPins.add(recycledBase, media(context))).toString())
            .putString("media", JSONArray(OrderedPins.remove(media(context), listOf(MediaArrivals.identity(item)))).toString())
            .putString("recovery_generation", UUID.randomUUID().toString())
        stamp(editor, listOf(MediaArrivals.identity(item)))
        check(editor.commit()) { "Recycled pin state needs recovery" }
    }

    suspend fun restoreMedia(
        context: Context,
        previous: String,
        item: MediaItemObj,
        durable: Boolean = false
    ) = FavoritePinPolicy.mediaLock.withLock {
        if (!BackupReadOnly.allow(context)) return@withLock
        FavoritePinPolicy.dao(context).delete(item)
        val restored = MediaArrivals.identity(item)
        // The old identity is swapped for the restored one, and distinct collapses it if the
        // restored identity was already present.
        val recycled = read(context, "media_with_recycled")
            .map { if (it == previous) restored else it }
            .distinct()
        // Active pins keep their recycled order; pins not in that order are appended.
        writeRecovery(context, OrderedPins.add(media(context), listOf(restored)).let { active ->
            val current = active.toSet()
            // Example: recycled [a,b,c] and active [c,d,a] give [a,c] from the recycled order,
            // then d appended: [a,c,d]. With no recycled order, the active list stays as is.
            recycled.filter(current::contains) + current.filterNot(recycled::contains)
        }, recycled, listOf(previous, restored), durable)
    }

    /**
     * Both lists drop the keys and the keys are restamped. There is no mediaLock or BackupReadOnly
     * check here.
     */
    @Synchronized fun purgeMedia(
        context: Context,
        keys: List<String>,
        durable: Boolean = false
    ) {
        writeRecovery(
            context,
            OrderedPins.remove(media(context), keys),
            OrderedPins.remove(read(context, "media_with_recycled"), keys),
            keys,
            durable
        )
    }

    private fun writeRecovery(
        context: Context,
        active: List<String>,
        order: List<String>,
        keys: List<String>,
        durable: Boolean
    ) {
        val editor = prefs(context).edit()
            .putString("media", JSONArray(active).toString())
            .putString("media_with_recycled", JSONArray(order).toString())
            .putString("recovery_generation", UUID.randomUUID().toString())
        stamp(editor, keys)
        // A durable write commits or throws. Otherwise apply updates memory at once, writes to
        // disk in the background and reports no failure.
        if (durable) check(editor.commit()) { "Media pin recovery is pending" }
        else editor.apply()
    }

    fun sortMedia(context: Context, items: List<MediaItemObj>) =
        OrderedPins.sort(items, media(context), MediaArrivals::identity)

    fun rebaseAlbums(context: Context, old: String, new: String) = AlbumMetadataOwner.rebase(context, old, new)

    /**
     * Both identities are restamped even when old is unpinned or equals new.
     */
    @Synchronized fun remapMedia(context: Context, original: MediaItemObj, destination: MediaItemObj) {
        val old = MediaArrivals.identity(original); val new = MediaArrivals.identity(destination)
        val active = media(context)
        val editor = prefs(context).edit()
        if (old in active && old != new)
            // If new is already pinned, distinct keeps the first occurrence: [x,old,new] becomes
            // [x,new].
            editor.putString("media", JSONArray(active.map { if (it == old) new else it }.distinct()).toString())
        if (prefs(context).contains("media_with_recycled")) {
            val recycled = read(context, "media_with_recycled")
                .map { if (it == old) new else it }.distinct()
            editor.putString("media_with_recycled", JSONArray(recycled).toString())
        }
        stamp(editor, listOf(old, new))
        check(editor.commit())
    }
}
