/*
 * Keeps one album metadata store per database path for the whole process, opening it lazily and
 * filling it from legacy preferences when it holds no data yet. Reads and writes take
 * FavoritePinPolicy.albumLock and then SettingsRestoreGate, always in that order. Writes also call
 * BackupReadOnly.requireWritable first. When a write changes the snapshot, the listeners for that
 * path run on the main thread, and favorite and pin writes are also reported to SyncInstantUpload.
 */
package app.iso.gk.utils

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.iso.gk.sync.SyncInstantUpload
import org.json.JSONArray
import java.io.Closeable
import java.util.concurrent.ConcurrentHashMap

object AlbumMetadataOwner {
    private data class Entry(
        val storage: AlbumMetadataSqliteStorage,
        val repository: AlbumMetadataRepository,
    )

    private val owners = ConcurrentHashMap<String, Entry>()
    /**
     * Plain map guarded by FavoritePinPolicy.albumLock; every read and write of it in this object
     * happens inside that lock.
     */
    private val listeners = LinkedHashMap<String, MutableSet<() -> Unit>>()
    private val main = Handler(Looper.getMainLooper())

    private fun key(context: Context): String =
        context.getDatabasePath("album-metadata-v1.db").absolutePath

    /**
     * Returns the cached entry for this path if there is one, otherwise opens the database file,
     * which may create it.
     */
    private fun owner(context: Context): Entry {
        val path = key(context)
        owners[path]?.let { return it }
        val file = context.getDatabasePath("album-metadata-v1.db")
        // A missing file means a new database would be written, so read-only backup mode is
        // checked first.
        if (!file.exists()) BackupReadOnly.requireWritable()
        check(file.parentFile!!.isDirectory || file.parentFile!!.mkdirs()) {
            "Could not create album metadata storage"
        }
        val storage = AlbumMetadataSqliteStorage(file)
        return try {
            // Legacy preferences are only imported when the store holds no data yet.
            val migration =
                if (storage.read() == null) {
                    BackupReadOnly.requireWritable()
                    legacyValues(context)
                } else {
                    emptySet<String>() to emptyList()
                }
            // The repository gets the legacy values read above, or empty values when the store
            // already had data.
            val repository = AlbumMetadataRepository(storage) { migration }
            // putIfAbsent returns any entry already stored for the path, so callers end up sharing
            // that one repository.
            Entry(storage, repository).let { owners.putIfAbsent(path, it) ?: it }
        } catch (error: Exception) {
            // Closes the opened storage before rethrowing, for example when legacy pins are
            // malformed.
            storage.close()
            throw error
        }
    }

    private fun legacyValues(context: Context): Pair<Set<String>, List<String>> {
        val favorites =
            context.getSharedPreferences("album_favorites", Context.MODE_PRIVATE)
                .getStringSet("keys", emptySet())
                .orEmpty()
                .toSet()
        val ordered = context.getSharedPreferences("ordered_pins", Context.MODE_PRIVATE)
        // Ordered pins win when present and must be a JSON array of strings only, so ["a", 3]
        // throws. Otherwise the unordered settings set is sorted to give a fixed order, so {"b",
        // "a"} becomes ["a", "b"].
        val albums =
            if (ordered.contains("albums")) {
                val decoded = JSONArray(requireNotNull(ordered.getString("albums", null)))
                List(decoded.length()) { index ->
                    decoded[index] as? String
                        ?: throw IllegalArgumentException("Saved album pins are malformed; data was retained")
                }
            } else {
                context.getSharedPreferences("Settings", Context.MODE_PRIVATE)
                    .getStringSet("PinnedAlbumKeys", emptySet())
                    .orEmpty()
                    .sorted()
            }
        return favorites to albums
    }

    /**
     * Gives -1 when no store is open for this path, and never opens one.
     */
    fun publishedRevision(c: Context): Long =
        owners[key(c)]?.repository?.publishedRevision() ?: -1L

    fun snapshot(c: Context): AlbumMetadataState =
        synchronized(FavoritePinPolicy.albumLock) {
            synchronized(SettingsRestoreGate) {
                owner(c).repository.snapshot()
            }
        }

    /** The pinned album keys as stored now. */
    fun refreshPins(c: Context): Set<String> = snapshot(c).pins.toSet()

    private inline fun change(
        context: Context,
        block: (AlbumMetadataRepository) -> AlbumMetadataState,
    ): AlbumMetadataState {
        val path = key((context))
        // Compares snapshots taken before and after the block, and copies the listeners only when
        // the state differs. A write that changes nothing notifies nobody.
        val (state, callbacks) =
            synchronized(FavoritePinPolicy.albumLock) {
                synchronized(SettingsRestoreGate) {
                    BackupReadOnly.requireWritable()
                    val repository = owner(context).repository
                    val before = repository.snapshot()
                    val state = block(repository)
                    state to
                        if (state != before) {
                            listeners[path]?.toList().orEmpty()
                        } else {
                            emptyList()
                        }
                }
            }
        if (callbacks.isNotEmpty()) {
            // Posted after both locks are released, so callbacks never run while those locks are
            // held.
            main.post {
                callbacks.forEach { callback ->
                    // Skip listeners that were removed before the posted notification ran.
                    val active =
                        synchronized(FavoritePinPolicy.albumLock) {
                            listeners[path].orEmpty().contains(callback)
                        }
                    if (active) callback()
                }
            }
        }
        return state
    }

    fun favorite(c: Context, paths: Collection<String>, enabled: Boolean): AlbumMetadataState =
        change((c)) {
            it.favorite(paths, enabled)
        }.also { SyncInstantUpload.metadataChanged(c, paths) }

    fun pin(c: Context, paths: Collection<String>, enabled: Boolean): AlbumMetadataState =
        change((c)) { it.pin(paths, enabled) }.also {
            SyncInstantUpload.metadataChanged(c, paths)
        }

    /**
     * expectedRevision is passed on to the repository unchanged and defaults to null.
     */
    fun mark(
        c: Context,
        paths: Collection<String>,
        mark: Int,
        expectedRevision: Long? = null,
    ): AlbumMetadataState =
        change((c)) { it.mark(paths, mark, expectedRevision) }

    fun restore(
        c: Context,
        favorites: Set<String>?,
        pins: List<String>?,
        replace: Boolean,
    ): AlbumMetadataState =
        change((c)) {
            it.restore(favorites, pins, replace)
        }

    fun rebase(c: Context, old: String, new: String): AlbumMetadataState =
        change((c)) {
            it.rebase(old, new)
        }

    /**
     * Listeners are kept in a set, so adding the same listener twice keeps one entry. The returned
     * Closeable removes it and drops the path once its set is empty.
     */
    fun observe(c: Context, listener: () -> Unit): Closeable {
        val path = key((c))
        synchronized(FavoritePinPolicy.albumLock) { listeners.getOrPut(path) { linkedSetOf() }.add(listener) }
        return Closeable {
            synchronized(FavoritePinPolicy.albumLock) {
                listeners[path]?.apply { remove(listener); if (isEmpty()) listeners.remove(path) }
            }
        }
    }

    /**
     * Returns null when no store was open. Because the listeners are removed here, any
     * notifications still queued find them inactive and skip them.
     */
    fun close(c: Context): Unit? =
        synchronized(FavoritePinPolicy.albumLock) {
            val path = key(c)
            listeners.remove(path)
            owners.remove(path)?.storage?.close()
        }
}
