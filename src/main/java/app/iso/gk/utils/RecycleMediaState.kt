/*
 * Keeps a JSON snapshot of each media item's favorite and pin state while the item is recycled,
 * then restores or discards that state when the item leaves the bin. capture builds the snapshot.
 * recycled stores it in the "recycle_media_state" preferences and recovers the favorite and pin
 * stores without the item. prioritySorted reads the snapshots back so recycled items still sort by
 * their saved pin and favorite flags. captureExit records revision guards before an exit, and
 * recoverExit applies the restore or cleanup against them and deletes the snapshot. Store changes
 * run under FavoritePinPolicy.mediaLock, blocking the caller through runBlocking on the IO
 * dispatcher.
 */
package app.iso.gk.utils

import android.content.Context
import android.net.Uri
import app.iso.gk.database.FavoriteCollectionDAO
import app.iso.gk.database.FavoriteDAO
import app.iso.gk.database.FavoriteRecoveryDAO
import app.iso.gk.model.MediaItemObj
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

object RecycleMediaState {
    private fun access(context: Context) = EntryPointAccessors.fromApplication(context.applicationContext, Access::class.java)
    private fun prefs(context: Context) = context.getSharedPreferences("recycle_media_state", Context.MODE_PRIVATE)

    /**
     * Null folder or name parts become empty strings, so the path key is always built.
     */
    private fun path(item: MediaItemObj) = File(item.folderPath ?: "", item.nameRaw ?: "").absolutePath

    /**
     * A snapshot saved under the identity wins over one saved under the path; null means neither
     * key is stored.
     */
    private fun key(context: Context, item: MediaItemObj): String? =
        listOf(MediaArrivals.identity(item), path(item)).firstOrNull(prefs(context)::contains)

    fun prioritySorted(
        context: Context,
        items: List<MediaItemObj>,
        pinFirst: Boolean,
        favoriteFirst: Boolean,
    ): List<MediaItemObj> {
        val preferences = prefs(context).all
        // Each item is looked up by identity, then by path. A value that does not parse as JSON
        // maps to null, so it counts as neither pinned nor favorite. Items that share an identity
        // keep only the last one.
        val states = items.associateBy(MediaArrivals::identity).mapValues {
            (preferences[MediaArrivals.identity(it.value)] ?: preferences[path(it.value)])?.toString()
                ?.let { saved -> runCatching { JSONObject(saved) }.getOrNull() }
        }
        val favorites = states.filterValues { it?.optBoolean("favorite") == true }.keys
        // Recycled pins keep their order under the identity they had before recycling.
        val recycledPins = states
            .filterValues { it?.optBoolean("pin") == true }
            .map { (identity, state) -> state!!.getString("identity") to identity }
            .toMap()
            .let { PinStore.recycledOrder(context).mapNotNull(it::get) }
        // Recycled pins come before live pins; distinct keeps the first position of an identity
        // present in both.
        val pins = (recycledPins + PinStore.media(context)).distinct()
        return PrioritySorting.sort(items, pins, favorites, pinFirst, favoriteFirst, MediaArrivals::identity)
    }
    /**
     * The revisions are read now so that a later recovery receives the values seen at recycle
     * time. The random recycleOperation ties the pin and favorite recovery steps of one recycle
     * together. A non-favorite item stores timestamp 0 and a JSON null collection.
     */
    fun capture(context: Context, item: MediaItemObj): JSONObject = runBlocking(Dispatchers.IO) {
        val favorite = access(context).recycleFavoriteDao().find(item.id)
        JSONObject()
            .put("id", item.id)
            .put("identity", MediaArrivals.identity(item))
            .put("favorite", favorite != null)
            .put("timestamp", favorite?.timestampFavorite ?: 0L)
            .put("collection", favorite?.favoriteCollectionId ?: JSONObject.NULL)
            .put("pin", MediaArrivals.identity(item) in PinStore.media(context))
            .put("favoriteRevision", access(context).recycleFavoriteRecoveryDao().mutation(item.id)?.revision ?: JSONObject.NULL)
            .put("pinRevision", PinStore.revision(context, MediaArrivals.identity(item)) ?: JSONObject.NULL)
            .put("recycleOperation", UUID.randomUUID().toString())
    }
    fun recycled(context: Context, item: MediaItemObj, key: String, state: JSONObject) {
        runBlocking(Dispatchers.IO) {
            // The snapshot, its revision record and a fresh recovery_generation are committed
            // together first. A failed commit throws here, before any favorite or pin is touched.
            check(prefs(context).edit()
                .putString(key, state.toString())
                .let { editor -> RecycleRecordRevision.written(editor, key)
                    .apply { putString("recovery_generation", UUID.randomUUID().toString()) } }
                .commit())
            FavoritePinPolicy.mediaLock.withLock {
                val operation = state.optString("recycleOperation")
                    .ifEmpty { "legacy-recycle:$key" }
                // optString turns a stored JSON null into the text "null", which is filtered out
                // along with the empty string.
                val oldRevision = state.optString("favoriteRevision")
                    .takeIf { it.isNotEmpty() && it != "null" }
                val original = MediaArrivals.identity(item)
                val revisions = JSONObject().put(original, state.opt("pinRevision") ?: JSONObject.NULL)
                // The pin recovery is registered before the favorite mutation, using the same
                // operation name as the later recover call.
                PinStore.requireRecovery(context, listOf(original), revisions, "$operation:pins")
                access(context).recycleFavoriteRecoveryDao()
                    .recoverMutation(item.id, oldRevision, "$operation:favorite", null)
                // The lambda receives the active pins and the pin order. It returns
                // OrderedPins.remove applied to the active list, paired with OrderedPins.add of
                // the active list onto the order.
                PinStore.recover(context, listOf(original), revisions, "$operation:pins") { active, order ->
                    OrderedPins.remove(active, listOf(original)) to OrderedPins.add(order, active)
                }
            }
        }
    }

    /**
     * A Hilt entry point that lets this singleton object fetch DAOs from the application component
     * without being injected.
     */
    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface Access {
        fun recycleFavoriteRecoveryDao(): FavoriteRecoveryDAO
        fun recycleFavoriteDao(): FavoriteDAO
        fun recycleCollectionDao(): FavoriteCollectionDAO
    }

    /**
     * Throws if the stored value is not valid JSON.
     */
    internal fun saved(context: Context, item: MediaItemObj): JSONObject? =
        key(context, item)?.let { JSONObject(prefs(context).getString(it, null)!!) }

    internal fun captureExit(
        context: Context,
        item: MediaItemObj,
        state: JSONObject?,
        destination: File?,
    ): JSONObject = runBlocking(Dispatchers.IO) {
        // optLong yields 0 for a snapshot without an id, so that value is still listed.
        val ids = listOfNotNull(item.id, state?.optLong("id")).distinct()
        val identities = listOfNotNull(
            MediaArrivals.identity(item),
            state?.optString("identity"),
            destination?.let { Uri.fromFile(it).toString() },
        ).filter(String::isNotEmpty).distinct()
        // The guard maps each id to its current favorite mutation revision, and each identity
        // (live, snapshot and destination file URI) to its pin revision. Absent revisions are
        // stored as JSON null.
        val favorites = JSONObject().also { result ->
            ids.forEach { id ->
                result.put(id.toString(), access(context).recycleFavoriteRecoveryDao()
                    .mutation(id)?.revision ?: JSONObject.NULL)
            }
        }
        JSONObject()
            .put("favorites", favorites)
            .put("pins", JSONObject().also { result ->
                identities.forEach { result.put(it, PinStore.revision(context, it) ?: JSONObject.NULL) }
            })
    }

    internal fun recoverExit(
        context: Context,
        item: MediaItemObj,
        result: MediaItemObj?,
        state: JSONObject?,
        guard: JSONObject?,
        operation: String,
    ) {
        runBlocking(Dispatchers.IO) {
            FavoritePinPolicy.mediaLock.withLock {
                val recoveryAccess = access(context)
                // The identity saved at recycle time, which recoverExit rewrites to the result's
                // identity in the pin order.
                val previous = state?.optString("identity")?.takeIf(String::isNotEmpty)
                val identities = listOfNotNull(
                    MediaArrivals.identity(item),
                    previous,
                    result?.let(MediaArrivals::identity),
                ).distinct()
                val pinRevisions = guard?.optJSONObject("pins") ?: JSONObject()
                val favorites = guard?.optJSONObject("favorites")
                PinStore.requireRecovery(context, identities, pinRevisions, "$operation:pins")
                if (result != null) {
                    if (state != null) {
                        // With a result but no snapshot, no favorite mutation is recovered.
                        val favoriteRevision = favorites?.optString(result.id.toString())
                            ?.takeIf { it.isNotEmpty() && it != "null" }
                        // Restore the favorite from the snapshot unless one already exists or the item is pinned.
                        val restored = recoveryAccess.recycleFavoriteDao().find(result.id)
                            ?: state.takeIf { it.optBoolean("favorite") }
                                ?.takeIf { MediaArrivals.identity(result) !in PinStore.media(context) }
                                ?.let {
                                    // The saved collection is kept only if a collection with that
                                    // id still exists; otherwise the restored favorite has none.
                                    val collection = it.optString("collection")
                                        .takeIf(String::isNotEmpty)
                                        ?.takeIf { value ->
                                            value != "null" &&
                                                recoveryAccess.recycleCollectionDao()
                                                    .all().any { collection -> collection.id == value }
                                        }
                                    result.copy(
                                        timestampFavorite = it.optLong("timestamp"),
                                        favoriteCollectionId = collection,
                                    )
                                }
                        recoveryAccess.recycleFavoriteRecoveryDao()
                            .recoverMutation(result.id, favoriteRevision, "$operation:favorite", restored)
                    }
                } else {
                    // Without a result, the current favorite survives only if it now points at
                    // another URI or path. A favorite still at this item's location is recovered
                    // as null.
                    val favoriteRevision = favorites?.optString(item.id.toString())
                        ?.takeIf { it.isNotEmpty() && it != "null" }
                    val current = recoveryAccess.recycleFavoriteDao().find(item.id)
                    recoveryAccess.recycleFavoriteRecoveryDao().recoverMutation(item.id, favoriteRevision, "$operation:favorite",
                        current?.takeIf { it.uri != item.uri || path(it) != path(item) })
                }
                val stableFavorite = result != null && recoveryAccess.recycleFavoriteDao().find(result.id) != null
                PinStore.recover(context, identities, pinRevisions, "$operation:pins") { active, order ->
                    if (result == null) {
                        // Identities from this exit are dropped from the order unless they are
                        // still active.
                        active to order.filterNot { it in identities && it !in active }
                    } else {
                        val revised = MediaArrivals.identity(result)
                        // For example, with order [a, prev, c], active [c, x], a pinned snapshot
                        // and no favorite, the revised identity r is added. next is [a, r, c], so
                        // the new active list is [r, c] from next, followed by [x].
                        val next = order.map {
                            if (it == previous) revised else it
                        }.distinct()
                        val activeRecovered = when {
                            revised in active -> active
                            stableFavorite || state == null || !state.optBoolean("pin") -> active
                            else -> OrderedPins.add(active, listOf(revised))
                        }
                        val activeIdentities = activeRecovered.toSet()
                        (
                            next.filter(activeIdentities::contains) +
                                activeRecovered.filterNot(next::contains)
                        ) to next
                    }
                }
                // Both possible keys are removed, since saved may have found the snapshot under
                // either. A failed commit throws after the stores have already been recovered.
                check(prefs(context).edit()
                    .remove(MediaArrivals.identity(item))
                    .remove(path(item))
                    .also { editor ->
                        RecycleRecordRevision.removed(editor, MediaArrivals.identity(item))
                        RecycleRecordRevision.removed(editor, path(item))
                    }
                    .putString("recovery_generation", UUID.randomUUID().toString())
                    .commit()) { "Recycle media cleanup needs recovery" }
            }
        }
    }

    internal fun purged(
        context: Context,
        item: MediaItemObj,
        snapshot: JSONObject? = saved(context, item),
    ) {
        // A permanent delete has no destination and no resulting item, so recovery only removes
        // the favorite and the pins. The guard is taken from the snapshot found before cleanup
        // deletes it.
        val guard = captureExit(context, item, snapshot, null)
        recoverExit(context, item, null, snapshot, guard, UUID.randomUUID().toString())
    }
}
