package app.iso.gk.utils

import com.bumptech.glide.load.Key
import com.bumptech.glide.load.engine.cache.DiskCache
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write

/** How long a failing directory is skipped before it is tried again. */
private const val FALLBACK_RETRY_MS = 5_000L

/**
 * Disk cache that stores into a chosen directory and falls back to the internal
 * directory while the chosen one is failing.
 */
class FallbackThumbnailDiskCache(
    private val internalDirectory: File,
    private val chooseDirectory: () -> File,
    private val makeCache: (File) -> DiskCache,
    private val now: () -> Long = { System.nanoTime() / 1_000_000 },
    private val knownDirectories: () -> List<File> = { emptyList() }
) : DiskCache {
    // Each directory gets one DiskCache, built on first use and kept for the lifetime of this
    // object.
    private val stores = ConcurrentHashMap<File, DiskCache>()
    private val failedUntil = ConcurrentHashMap<File, Long>()

    /* delete and clear take the write side, while get and put share the read side. */
    private val lifecycle = ReentrantReadWriteLock()

    private fun cache(directory: File) = stores.computeIfAbsent(directory, makeCache)

    // A throwing chooser or a directory still inside its failure window both resolve to the
    // internal directory.
    private fun selected(): File = runCatching { chooseDirectory() }.getOrDefault(internalDirectory)
        .takeUnless { (failedUntil[it] ?: Long.MIN_VALUE) > now() }
        ?: internalDirectory

    private fun failed(directory: File) {
        // The internal directory is never marked failing, so it always remains the last resort.
        if (directory != internalDirectory) {
            // A failure at t=1000 ms skips the directory until t=6000 ms.
            failedUntil[directory] = now() + FALLBACK_RETRY_MS
        }
    }

    private fun read(directory: File, key: Key): File? = try {
        cache(directory)[key]
    } catch (_: Exception) {
        failed(directory)
        null
    }

    override fun get(key: Key): File? {
        lifecycle.read {
            val selected = selected()
            // A miss or error in the selected directory falls through to internal, so entries
            // written during a fallback stay readable.
            return read(selected, key)
                ?: if (selected == internalDirectory) null
                else read(internalDirectory, key)
        }
    }

    override fun put(key: Key, writer: DiskCache.Writer) {
        lifecycle.read {
            val selected = selected()
            var called = false
            var stored = false
            try {
                cache(selected).put(key) { file ->
                    called = true
                    val value = writer.write(file)
                    stored = value
                    value
                }
                /* A reported write must leave a readable entry; otherwise the
                   directory is marked as failing. */
                if (stored) {
                    val selectedCache = cache(selected)
                    val visible = if (selectedCache is EncryptedThumbnailDiskCache) {
                        selectedCache.containsEncrypted(key)
                    } else selectedCache[key] != null
                    if (!visible) failed(selected)
                }
            } catch (_: Exception) {
                failed(selected)
                // Retry in internal storage only if the writer was never run.
                if (selected != internalDirectory && !called) {
                    runCatching { cache(internalDirectory).put(key, writer) }
                }
            }
        }
    }

    override fun delete(key: Key) {
        lifecycle.write {
            (stores.keys + internalDirectory + runCatching { knownDirectories() }.getOrDefault(emptyList()))
                .distinct()
                .forEach { runCatching { cache(it).delete(key) } }
        }
    }

    override fun clear() {
        lifecycle.write {
            (stores.keys + internalDirectory + runCatching { knownDirectories() }.getOrDefault(emptyList()))
                .distinct()
                .forEach { runCatching { cache(it).clear() } }
            // Ending all failure windows lets the chosen directory be tried on the next call.
            failedUntil.clear()
        }
    }
}
