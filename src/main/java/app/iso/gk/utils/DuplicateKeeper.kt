/*
 * Picks, for each group of duplicate media entries, the copy to keep and a reason that is shown
 * for every entry in that group. rank runs on the IO dispatcher. It gathers the identities of
 * favorited and pinned media and reads the stored preferred folder. For each group it then decides
 * whether the copies are identical, builds Facts and sorts them with order. Identical groups sort
 * by protection, then preferred folder, then key. Other groups sort by pixel count, then byte
 * size, then key. The preferred folder is stored in shared preferences by prefer and read back by
 * preferred.
 */
package app.iso.gk.utils

import android.content.Context
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import app.iso.gk.viewmodel.DuplicateFinderViewModel
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

object DuplicateKeeper {

    /**
     * Every entry in a group gets the same Recommendation, naming the kept copy's key.
     */
    data class Recommendation(
        val key: String,
        val reason: String
    )

    data class Ranked(
        val groups: List<List<DuplicateFinderViewModel.Entry>>,
        val recommendations: Map<String, Recommendation>
    )

    /**
     * A pixels value of 0 means the resolution is unknown or was not compared.
     */
    data class Facts(
        val key: String,
        val pixels: Long,
        val bytes: Long,
        val protected: Boolean = false,
        val preferred: Boolean = false
    )

    /**
     * Descending booleans put true first. In the non-identical case, 12,000,000 pixels sorts
     * before 2,073,600. Equal pixel counts fall to the larger byte size, and the key makes the
     * order deterministic.
     */
    fun order(facts: List<Facts>, identical: Boolean): List<String> =
        facts.sortedWith(
            if (identical) {
                compareByDescending<Facts> { it.protected }
                    .thenByDescending { it.preferred }
                    .thenBy { it.key }
            } else {
                compareByDescending<Facts> { it.pixels }
                    .thenByDescending { it.bytes }
                    .thenBy { it.key }
            }
        ).map { it.key }

    fun preferred(context: Context): String? =
        context.getSharedPreferences("duplicate_keeper", Context.MODE_PRIVATE)
            .getString("folder", null)

    /**
     * Passing null clears the stored folder. apply writes the change asynchronously.
     */
    fun prefer(context: Context, path: String?) {
        context.getSharedPreferences("duplicate_keeper", Context.MODE_PRIVATE)
            .edit().putString("folder", path).apply()
    }

    suspend fun rank(
        context: Context,
        groups: List<List<DuplicateFinderViewModel.Entry>>,
        verifyIdentical: Boolean = false
    ): Ranked = withContext(Dispatchers.IO) {
        // Identities of favorited and pinned media.
        val db = FavoritePinPolicy.dao(context).all()
            .mapTo(HashSet()) { MediaArrivals.identity(it) }
        // Pins go into the same set, so one contains check covers both favorites and pins.
        db.addAll(PinStore.media(context))
        // Both sides are trimmed of trailing slashes, so "/DCIM/" matches "/DCIM".
        val preferred = preferred(context)?.trimEnd('/')
        val recommendations = linkedMapOf<String, Recommendation>()
        // Captured so the non-suspend helpers below can check for cancellation.
        val scanContext = coroutineContext
        val orderedGroups = groups.map { group ->
            fun preferred(entry: DuplicateFinderViewModel.Entry): Boolean =
                preferred != null && entry.media.folderPath?.trimEnd('/') == preferred

            scanContext.ensureActive()
            // Copies of different sizes cannot have equal bytes, so hashing is skipped for them.
            val sameSize = group.map { it.fingerprint.size }.distinct().size == 1
            // Same-size groups are hashed when asked to verify, or when a copy is protected or preferred.
            val checkBytes = sameSize && (verifyIdentical || group.any { entry ->
                db.contains(MediaArrivals.identity(entry.media)) || preferred(entry)
            })
            // Matching "file:" digests count as identical without reading the bytes.
            val cheapExact = group.all { it.fingerprint.digest.startsWith("file:") } &&
                group.map { it.fingerprint.digest }.distinct().size == 1
            // Because of short-circuiting, sameBytes reads files only when cheapExact is false and
            // checkBytes is true.
            val exact = cheapExact || (checkBytes && sameBytes(context, group) { scanContext.ensureActive() })
            val facts = group.map { entry ->
                Facts(
                    key = entry.fingerprint.key,
                    // Resolution is not compared between identical copies.
                    pixels = when {
                        exact -> 0L
                        // Known fingerprint dimensions avoid opening the file. Otherwise
                        // dimensions decodes them, returning 0 on failure.
                        entry.fingerprint.width > 0 && entry.fingerprint.height > 0 -> {
                            entry.fingerprint.width.toLong() * entry.fingerprint.height
                        }
                        else -> dimensions(context, entry) { scanContext.ensureActive() }
                    },
                    bytes = entry.fingerprint.size,
                    protected = db.contains(MediaArrivals.identity(entry.media)),
                    preferred = preferred(entry)
                )
            }
            val entries = group.associateBy { it.fingerprint.key }
            // Keys come from this same group, so getValue finds each one.
            val ordered = order(facts, exact).map(entries::getValue)
            val keep = facts.first { it.key == ordered.first().fingerprint.key }
            // The exact cases come first. The pixel-based reason applies only when the kept copy's
            // resolution is known.
            val reason = when {
                exact && keep.protected -> "Identical contents · favorited or pinned copy"
                exact && keep.preferred -> "Identical contents · preferred folder"
                exact -> "Identical contents · equal quality"
                keep.pixels > 0L -> "Highest available resolution · size breaks ties; quality is estimated"
                else -> "Largest file · quality unknown; review before deleting"
            }
            // A key that appears in more than one group keeps the recommendation of the last group
            // processed.
            for (entry in group) recommendations[entry.fingerprint.key] = Recommendation(keep.key, reason)
            ordered
        }
        Ranked(orderedGroups, recommendations)
    }

    // Compares the SHA-256 of every copy. Cancellation is rethrown; any other
    // failure counts as not identical.
    private fun sameBytes(
        context: Context,
        group: List<DuplicateFinderViewModel.Entry>,
        check: () -> Unit
    ): Boolean {
        // The first copy's digest becomes the reference, and each later copy must match it.
        var first: String? = null
        for (entry in group) {
            check()
            val hex = try {
                val digest = MessageDigest.getInstance("SHA-256")
                // A missing uri or stream ends the whole comparison as not identical.
                val uri = entry.media.uri ?: return false
                val stream = context.contentResolver.openInputStream(uri) ?: return false
                stream.use { input ->
                    val buffer = ByteArray(65_536)
                    while (true) {
                        // Cancellation is checked before each 64 KiB read, so hashing a large file
                        // can stop early.
                        check()
                        val read = input.read(buffer)
                        if (read < 0) break
                        digest.update(buffer, 0, read)
                    }
                }
                // Lowercase hex, compared only as strings between copies.
                digest.digest().joinToString("") { "%02x".format(it) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                return false
            }
            if (first == null) {
                first = hex
            } else if (first != hex) {
                return false
            }
        }
        return true
    }

    // Pixel count from image bounds or video metadata; 0 when unknown or on failure.
    // Cancellation is rethrown.
    private fun dimensions(context: Context, entry: DuplicateFinderViewModel.Entry, check: () -> Unit): Long =
        try {
            check()
            // The block's result is converted to Long, and any failure inside it becomes 0 below.
            DecoderResources.decode(checkCancelled = check) {
                val uri = entry.media.uri ?: return@decode 0L
                when {
                    entry.media.isImage -> {
                        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                        context.contentResolver.openInputStream(uri)?.use { hydrateUri ->
                            // Reads only the bounds; no bitmap is allocated.
                            BitmapFactory.decodeStream(hydrateUri, null, options)
                        }
                        // BitmapFactory leaves the bounds unset when it cannot decode, so a
                        // non-positive bound gives 0. For example, 4032 by 3024 gives 12,192,768.
                        if (options.outWidth > 0 && options.outHeight > 0) {
                            options.outWidth.toLong() * options.outHeight
                        } else 0L
                    }
                    entry.media.isVideo ->
                        MediaMetadataRetriever().run {
                            try {
                                // release runs in finally even when setDataSource throws.
                                setDataSource(context, uri)
                                val width = extractMetadata(
                                    MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH
                                )?.toLongOrNull() ?: 0L
                                val height = extractMetadata(
                                    MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT
                                )?.toLongOrNull() ?: 0L
                                // A missing width or height makes the product 0, which counts as
                                // unknown resolution.
                                width * height
                            } finally {
                                release()
                            }
                        }
                    else -> 0L
                }
            }.toLong()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A failed lookup gives 0 pixels, so that copy sorts after any copy whose resolution
            // is known.
            0L
        }
}
