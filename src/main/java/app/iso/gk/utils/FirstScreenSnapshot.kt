/*
 * Shows a saved first page of list items while the real data is still loading, and saves each
 * later real page to disk for the next start. On creation, a coroutine tied to the fragment's view
 * lifecycle reads the stored page on the IO dispatcher. It renders that page only if nothing is
 * shown yet, no live data has arrived, and the stored key still matches the current settings and
 * media access. submit() marks the data as live, renders it, and queues a trimmed copy on one
 * shared writer thread, where a generation counter drops stale queued writes. read, write and
 * clear all take the same lock on the same directory.
 */
package app.iso.gk.utils

import android.content.Context
import android.content.UriPermission
import android.os.Parcel
import android.os.Parcelable
import android.util.AtomicFile
import android.view.MotionEvent
import androidx.core.content.pm.PackageInfoCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.RecyclerView
import app.iso.gk.adapter.AlbumAdapter
import app.iso.gk.adapter.ForwardGridAdapter
import app.iso.gk.adapter.LibraryAdapter
import app.iso.gk.model.Album
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * Caches a bounded first page of items so it can be shown before the live data arrives.
 */
class FirstScreenSnapshot<T : Parcelable>(
    private val fragment: Fragment,
    val scope: String,
    private val hasItems: () -> Boolean,
    private val render: (List<T>) -> Unit,
    val albumCache: Boolean,
    val fallbackScope: String? = null,
    private val onBootstrapRead: () -> Unit = {}
) {
    private val context = fragment.requireContext().applicationContext
    // Computed once at construction for non-album scopes and used as the read key at startup;
    // album scopes build their key from a metadata revision instead.
    private val fingerprint = if (albumCache) null
    else signature(context)
    // Each cacheable submit takes the next value before queueing its write. Example: submit A
    // takes 1, then submit B takes 2 before A's task runs, so A's task sees 2 ≠ 1 and skips,
    // leaving only B's write.
    private val writeGeneration = AtomicInteger()
    // Once true, the startup preview can no longer be rendered, even if the disk read finishes
    // later.
    private var live = false
    // Holds the last album key and page that were written successfully, so an identical page is
    // not written again. It is touched only inside writer tasks.
    private var savedAlbumPage: Pair<String, List<T>>? = null

    // True only while the cached page is on screen; any submit or invalidateAccess sets it back to
    // false.
    var preview = false
        private set

    constructor(
        fragment: Fragment,
        scope: String,
        hasItems: () -> Boolean,
        render: (List<T>) -> Unit
    ) : this(fragment, scope, hasItems, render, false)

    constructor(
        fragment: Fragment,
        scope: String,
        recycler: RecyclerView,
        render: (List<T>) -> Unit
    ) : this(fragment, scope, { hasCommittedItems(recycler.adapter) }, render) {
        // Returning preview from the intercept swallows all touches on the list while the cached
        // page is shown.
        recycler.addOnItemTouchListener(object : RecyclerView.SimpleOnItemTouchListener() {
            override fun onInterceptTouchEvent(r: RecyclerView, event: MotionEvent): Boolean = preview
        })
    }

    init {
        // Uses viewLifecycleOwner, so the object must be built after the fragment's view exists;
        // the read is cancelled with the view.
        fragment.viewLifecycleOwner.lifecycleScope.launch {
            try {
                // An adapter that already holds data, for example after view recreation, is left
                // as it is and no preview is shown.
                if (hasItems()) {
                    LibraryDebugLog.mark(
                        context,
                        "startup.snapshot.keep_existing",
                        "scope=$scope"
                    )
                    return@launch
                }
                // With no access or only limited access, no file is read: initial is null and the
                // coroutine returns, running only the finally block.
                val initial = (if (!hasVisualMediaAccess(context) || hasLimitedVisualMediaAccess(context)) {
                    null
                } else withContext(Dispatchers.IO) {
                    if (albumCache) {
                        // If the revision can't be obtained, the album path gives up and no
                        // preview is shown.
                        val revision = runCatching {
                            AlbumMetadataOwner.snapshot(context).revision
                        }.getOrNull() ?: return@withContext null
                        val key = albumSignature(context, revision)
                        val primary = read<T>(
                            context,
                            scope,
                            setOf(key),
                            ALBUM_PAGE_SIZE
                        )
                        // The lookup order is the album key first, then the general signature for
                        // the same revision, then the fallback scope under the album key.
                        val latestCompatible = if (primary.isNotEmpty()) primary else read(
                            context,
                            scope,
                            setOf(signature(context, revision)),
                            ALBUM_PAGE_SIZE
                        )
                        val fallback = if (latestCompatible.isNotEmpty()) latestCompatible else fallbackScope
                            ?.let { read<T>(context, it, setOf(key), ALBUM_PAGE_SIZE) }
                            .orEmpty()
                        // The key travels with the items so it can be compared with a freshly
                        // computed key after returning to the main thread.
                        key to fallback
                    } else {
                        val key = requireNotNull(fingerprint)
                        key to read(context, scope, setOf(key), DEFAULT_PAGE_SIZE)
                    }
                })
                ?: return@launch
                // Recomputed after the read so that a change in settings, access or published
                // revision during the IO step makes the stored page count as stale.
                val currentFingerprint = if (albumCache) {
                    albumSignature(context, AlbumMetadataOwner.publishedRevision(context))
                } else {
                    signature(context)
                }
                if (!live && initial.second.isNotEmpty() && !hasItems() &&
                    currentFingerprint == initial.first
                ) {
                    // Access is checked again right before rendering, because it may have changed
                    // while the file was being read.
                    if (hasVisualMediaAccess(context) &&
                        !hasLimitedVisualMediaAccess(context)
                    ) {
                        preview = true
                        render(initial.second)
                        LibraryDebugLog.mark(
                            context,
                            "startup.snapshot.shown",
                            "scope=$scope items=${initial.second.size}"
                        )
                    }
                }
            } finally {
                // onBootstrapRead runs whether the page was kept, shown, skipped or failed, but
                // not after the view lifecycle cancelled the coroutine.
                if (isActive) onBootstrapRead()
            }
        }
    }

    // Clears the list and marks the data as live so that a late startup read can't bring back
    // items the user may no longer be allowed to see; files on disk are not touched.
    fun invalidateAccess() {
        live = true
        preview = false
        render(emptyList())
    }

     fun submit(items: List<T>, loading: Boolean, cacheable: Boolean = true): Boolean {
        // An empty list that is still loading is ignored, and false is returned. For non-album
        // scopes this holds only until live data has arrived; after that an empty loading list is
        // rendered.
        if (items.isEmpty() && loading && cacheable && (albumCache || !live))
            return false
        live = true
        preview = false
        render(items)
        if (cacheable) {
            if (albumCache) {
                // Album pages are not saved without full media access, yet the call still returns
                // true because the items were rendered.
                if (!hasVisualMediaAccess(context)) return true
                if (hasLimitedVisualMediaAccess(context)) return true
            }
            val generation = writeGeneration.incrementAndGet()
            // -1 marks the non-album case; an album revision below zero makes the queued write
            // skip.
            val revision = if (albumCache) {
                AlbumMetadataOwner.publishedRevision(context)
            } else {
                -1L
            }
            val key = if (albumCache) albumSignature(context, revision)
            else signature(context)
            // One executor thread is shared by all instances and clear(), so disk work runs in
            // submission order.
            writer.execute {
                if (generation != writeGeneration.get()) return@execute
                if (albumCache) {
                    // The key is checked against the revision published at write time, so a page
                    // built for an older revision is not stored.
                    if (revision < 0L ||
                        key != albumSignature(
                            context,
                            AlbumMetadataOwner.publishedRevision(context)
                        )
                    ) return@execute
                }
                // Album items keep at most 4 media entries each, which keeps the stored parcel
                // small.
                val page = items.take(if (albumCache) {
                    ALBUM_PAGE_SIZE
                } else {
                    DEFAULT_PAGE_SIZE
                }).map { item ->
                    if (item is Album) item.copy(mediaItems = item.mediaItems.take(4)) as T
                    else item
                }
                if (albumCache && savedAlbumPage == (key to page)) return@execute
                if (write(context, scope, key, page) && albumCache) {
                    savedAlbumPage = key to page
                }
            }
        }
        return true
    }

    companion object {
        private val storageLock = Any()
        private const val ALBUM_PAGE_SIZE = 1500
        private const val DEFAULT_PAGE_SIZE = 160
        private val writer = Executors.newSingleThreadExecutor()
        /**
         * Looks through wrapping adapters; a ConcatAdapter counts as having items if any child
         * does.
         */
        private fun hasCommittedItems(adapter: RecyclerView.Adapter<*>?): Boolean =
            when (adapter) {
                is LibraryAdapter -> adapter.currentList.isNotEmpty()
                is ForwardGridAdapter<*> -> hasCommittedItems(adapter.source)
                is AlbumAdapter -> adapter.albums.isNotEmpty()
                is ConcatAdapter -> adapter.adapters.any(::hasCommittedItems)
                else -> false
            }

        private fun digest(bytes: ByteArray): ByteArray =
            MessageDigest.getInstance("SHA-256").digest(bytes)
        /**
         * The file name is the SHA-256 hex of the scope plus ".bin", so any scope string maps to a
         * fixed-length name.
         */
        private fun file(c: Context, scope: String): File {
            val d = File(c.filesDir, "startup_snapshots").apply { mkdirs() }
            val name = digest(scope.toByteArray()).joinToString("") { "%02x".format(it) } +
                ".bin"
            return File(d, name)
        }

        /**
         * Joins every entry of six preference files, sorted by key with set values sorted, then
         * adds the revision and the media access signature and hashes the result. The app version
         * code stays in clear text as a prefix, so an update changes every key.
         */
        internal fun signature(
            c: Context,
            revision: Long = AlbumMetadataOwner.publishedRevision(c)
        ): String {
            val prefs = listOf(
                "Settings",
                "priority_sorting",
                "media_type_filters",
                "ordered_pins",
                "favorite_collections",
                "gallery_profiles"
            ).joinToString { name ->
                c.getSharedPreferences(name, Context.MODE_PRIVATE).all.toSortedMap()
                    .entries.joinToString { (key, value) ->
                        "$key=${if (value is Set<*>) value.map { it.toString() }.sorted() else value}"
                    }
            }
            val version = PackageInfoCompat.getLongVersionCode(
                c.packageManager.getPackageInfo(c.packageName, 0)
            )
            val raw = "$prefs:$revision:${visualMediaAccessSignature(c)}".toByteArray()
            return "$version:" + digest(raw).joinToString("") { "%02x".format(it) }
        }

        internal fun albumSignature(c: Context, revision: Long): String {
            val profile = GalleryProfiles.active(c)
            // Fields go in a fixed order; hidden media ids are included only when hidden media is
            // not shown.
            val value = JSONArray().apply {
                put(profile.id)
                put(JSONArray(profile.albums.sorted()))
                put(visualMediaAccessSignature(c))
                put(SettingsSharedPrefs.shouldShowHiddenMedia(c))
                put(JSONArray(SettingsSharedPrefs.getExcludedMediaIds(c).sorted()))
                if (!SettingsSharedPrefs.shouldShowHiddenMedia(c)) {
                    put(JSONArray(SettingsSharedPrefs.getHiddenMediaIds(c).sorted()))
                }
                put(JSONArray(c.contentResolver.persistedUriPermissions
                    .filter(UriPermission::isReadPermission)
                    .map { it.uri.toString() }
                    .sorted()))
                put(SettingsSharedPrefs.getSortMode(SettingsSortTarget.ALBUMS, c).name)
                put(SettingsSharedPrefs.getRecycleBinPosition(c).name)
                put(PrioritySorting.favorites(c, "albums"))
                put(PrioritySorting.pins(c, "albums"))
                put(revision)
            }.toString().toByteArray()
            // The "albums-1:" prefix keeps album keys distinct from general signatures, which
            // start with a version code.
            return "albums-1:${digest(value).joinToString("") { "%02x".format(it) }}"
        }

        internal fun <T : Parcelable> read(
            c: Context,
            scope: String,
            signatures: Set<String>,
            pageSize: Int
        ): List<T> {
            synchronized(storageLock) {
                val atomic = AtomicFile(file(c, scope))
                return try {
                    // AtomicFile owns crash recovery: an interrupted write leaves either
                    // the old complete file or the new complete file, never a torn one.
                    val bytes = atomic.openRead().use { input ->
                        require(input.available() <= 4 * 1024 * 1024 + 32)
                        input.readBytes()
                    }
                    val payload = SnapshotEnvelope.decode(bytes)
                    val p = Parcel.obtain()
                    try {
                        p.unmarshall(payload, 0, payload.size)
                        p.setDataPosition(0)
                        // A key mismatch returns an empty list but keeps the file; the finally
                        // block still recycles the parcel.
                        if (p.readString() !in signatures) return emptyList()
                        val size = p.readInt()
                        // A count above the page size, or a negative one, is treated as corrupt
                        // and reaches the catch.
                        require(size in 0..pageSize)
                        val items = ArrayList<T>(size)
                        repeat(size) {
                            @Suppress("UNCHECKED_CAST")
                            items += p.readParcelable<T>(
                                FirstScreenSnapshot::class.java.classLoader
                            )!!
                        }
                        items
                    } finally {
                        p.recycle()
                    }
                } catch (_: Throwable) {
                    // Any failure in reading or decoding deletes the file, so the next start does
                    // not try the same bytes again.
                    atomic.delete()
                    emptyList()
                }
            }
        }

        private fun <T : Parcelable> write(
            c: Context,
            scope: String,
            sig: String,
            items: List<T>
        ): Boolean {
            synchronized(storageLock) {
                val p = Parcel.obtain()
                val target = file(c, scope)
                val atomic = AtomicFile(target)
                var output: FileOutputStream? = null
                return try {
                    p.writeString(sig)
                    p.writeInt(items.size)
                    for (item in items) p.writeParcelable(item, 0)
                    val bytes = p.marshall()
                    // A parcel over 4 MiB is not written at all, and the previous file stays in
                    // place.
                    if (bytes.size > 4 * 1024 * 1024) return false
                    output = atomic.startWrite()
                    output.write(SnapshotEnvelope.encode(bytes))
                    atomic.finishWrite(output)
                    // After each successful write, only the 100 most recently modified snapshot
                    // files in the directory are kept.
                    target.parentFile?.listFiles()
                        ?.filter { it.extension == "bin" }
                        ?.sortedByDescending { it.lastModified() }
                        ?.drop(100)?.forEach(File::delete)
                    true
                } catch (_: Exception) {
                    // failWrite runs only if startWrite already returned a stream; it leaves the
                    // previous complete file in place.
                    output?.let(atomic::failWrite)
                    false
                } finally {
                    p.recycle()
                }
            }
        }

        /**
         * Queued on the writer thread so it runs after writes already queued, and suspends until
         * the directory is gone. A failed delete resumes the caller with the check's exception.
         */
        suspend fun clear(c: Context) {
            suspendCancellableCoroutine { cont ->
                writer.execute {
                    cont.resumeWith(
                        runCatching {
                            synchronized(storageLock) {
                                val directory = File(c.filesDir, "startup_snapshots")
                                check(!directory.exists() || directory.deleteRecursively()) {
                                    "Could not clear the saved screen cache"
                                }
                            }
                        }
                    )
                }
            }
        }
    }
}
