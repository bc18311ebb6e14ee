/*
 * Computes one file's similarity print for the duplicate scan, reusing a cached print when one
 * matches the file's revision. Metadata-only mode skips the cache and builds a name/size print.
 * Otherwise a cache miss calls fingerprint, and an inconclusive result can fall back to a
 * metadata-marked name/size print when metadata rules apply. Fresh content prints are written back
 * to the cache. The result pairs the print, null when inconclusive, with whether it came from the
 * cache.
 */
package app.iso.gk.viewmodel

import android.os.SystemClock
import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.DuplicateDiagnostics
import app.iso.gk.utils.DuplicateFingerprintCache
import app.iso.gk.utils.DuplicateScanMemoryBudget
import app.iso.gk.utils.VideoSimilarity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun DuplicateFinderViewModel.fingerprintMediaFile(
    media: MediaItemObj,
    cache: DuplicateFingerprintCache,
    memoryBudget: DuplicateScanMemoryBudget
): Pair<VideoSimilarity.Print?, Boolean> {
    currentCoroutineContext().ensureActive()
    val fileStart = SystemClock.elapsedRealtime()
    debug(
        "file.start",
        "id=${media.id} uri=${DuplicateDiagnostics.token(media.uri.toString())} " +
            "type=${media.mediaType} bytes=${media.size}"
    )
    return try {
        // In metadata-only mode both revision and prior stay null, so the cache is neither read
        // nor written.
        val revision = if (scanOptions.metadataOnly) null else cache.revision(media)
        val prior = if (scanOptions.metadataOnly) null else cache.get(media, revision)
        val print = when {
            scanOptions.metadataOnly -> nameSizePrint(media)
            prior == null -> fingerprint(
                media = media,
                scanContext = currentCoroutineContext(),
                memoryBudget = memoryBudget
            )
            else -> prior
        } ?: if (scanOptions.usesMetadataRules) {
            // Fall back to a name/size print marked as metadata-only
            nameSizePrint(media).copy(digest = "metadata:")
        } else {
            null
        }
        currentCoroutineContext().ensureActive()
        // Only freshly computed content prints are stored. Cache hits, metadata fallbacks and
        // files removed during the work are left out.
        if (print != null && prior == null && scanOptions.needsContent &&
            !print.digest.startsWith("metadata:") && !wasRemoved(media.id)
        ) {
            cache.put(media, revision, print)
        }
        debug(
            "file.complete",
            "id=${media.id} cache=${prior != null} revisionKnown=${revision != null} " +
                "conclusive=${print != null} elapsedMs=${SystemClock.elapsedRealtime() - fileStart}"
        )
        print to (prior != null)
    } catch (error: CancellationException) {
        debug("file.canceled", "id=${media.id}")
        throw error
    } catch (error: DuplicateScanMemoryBudget.Exhausted) {
        // Budget exhaustion reaches the caller instead of being turned into an inconclusive null
        // result by the generic handler below.
        throw error
    } catch (error: Exception) {
        debug("file.error", "id=${media.id}", error)
        null to false
    }
}
