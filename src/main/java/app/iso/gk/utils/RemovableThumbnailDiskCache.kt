/*
 * Stores Glide disk-cache files in one directory, each named by the SHA-256 hex digest of its key
 * plus ".0", and keeps an access-ordered size index so maintenance can delete least recently used
 * files once the total exceeds maxBytes. Get, put and delete run under the shared lifecycle read
 * lock, and clear takes the write lock. The index is rebuilt from the directory only on the first
 * maintenance run or clear. A put writes a temp file, renames it into place, records it and queues
 * trimming on the executor. All four public operations first call the availability check and throw
 * IOException when it returns false.
 */
package app.iso.gk.utils

import com.bumptech.glide.load.Key
import com.bumptech.glide.load.engine.cache.DiskCache
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.LinkedHashMap
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.withLock
import kotlin.concurrent.write

class RemovableThumbnailDiskCache(
    private val directory: File,
    private val maxBytes: Long,
    private val maintenanceExecutor: Executor = Executor { it.run() },
    private val available: () -> Boolean = { true },
) : DiskCache {

    init {
        require(maxBytes > 0)
    }

    private data class Entry(val file: File, val bytes: Long)

    // Access order makes iteration run from least to most recently used, so trim deletes from the
    // front.
    private val entries = LinkedHashMap<String, Entry>(16, .75f, true)
    private val initializeLock = Any()
    private val indexLock = Any()
    private val lifecycle = ReentrantReadWriteLock()
    private val maintenanceQueued = AtomicBoolean()
    private val maintenanceNeeded = AtomicBoolean()
    // Striped by name hash, so a put and a delete of the same key never interleave, while
    // different keys mostly avoid contending.
    private val writers = Array(32) { ReentrantLock() }
    private val entryName = Regex("[a-f0-9]{64}\\.0")
    private var bytes = 0L

    @Volatile
    private var initialized = false

    private fun name(key: Key): String {
        val digest = MessageDigest.getInstance("SHA-256")
        key.updateDiskCacheKey(digest)
        // Masking each byte to unsigned gives two lowercase hex digits per byte, 64 in all, which
        // is what entryName matches during recovery.
        return digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) } + ".0"
    }

    private fun checkAvailable() {
        if (!available()) throw IOException("Removable thumbnail storage unavailable")
    }

    private fun initialize() {
        if (initialized) return
        synchronized(initializeLock) {
            if (initialized) return
            val recovered = if (directory.exists()) {
                // A null listing throws instead of being read as empty; sorting by lastModified
                // ascending makes the oldest files the first evicted.
                directory.listFiles()
                    ?.filter { entryName.matches(it.name) && it.isFile }
                    ?.map { file -> file.lastModified() to Entry(file, file.length()) }
                    ?.sortedBy { it.first }
                    ?.map { it.second }
                    ?: throw IOException("Cannot read removable thumbnail directory")
            } else emptyList()
            synchronized(indexLock) {
                // Entries tracked before initialization are kept as the most recently used.
                val accessed = entries.values.toList()
                entries.clear()
                bytes = 0
                for (entry in recovered) {
                    entries[entry.file.name] = entry
                    bytes += entry.bytes
                }
                // Forgetting first stops a file that is both on disk and already tracked from
                // being counted twice, and reinserting moves it to the newest end.
                for (entry in accessed) {
                    forget(entry.file.name)
                    entries[entry.file.name] = entry
                    bytes += entry.bytes
                }
                initialized = true
            }
        }
    }

    private fun forget(name: String) {
        entries.remove(name)?.let { bytes -= it.bytes }
    }

    private fun remember(file: File) {
        forget(file.name)
        val length = file.length()
        entries[file.name] = Entry(file, length)
        bytes += length
    }

    private fun trim() {
        val iterator = entries.entries.iterator()
        while (bytes > maxBytes && iterator.hasNext()) {
            val entry = iterator.next().value
            // A file that cannot be deleted but still exists stays indexed and is skipped; if that
            // leaves the total over the limit, the next check throws.
            if (!entry.file.delete() && entry.file.exists()) continue
            bytes -= entry.bytes
            iterator.remove()
        }
        if (bytes > maxBytes) throw IOException("Cannot trim removable thumbnail cache")
    }

    private fun scheduleMaintenance() {
        maintenanceNeeded.set(true)
        // The needed flag is set before this check, so a task that is already running loops once
        // more instead of a second task being queued.
        if (!maintenanceQueued.compareAndSet(false, true)) return
        try {
            maintenanceExecutor.execute {
                try {
                    while (maintenanceNeeded.getAndSet(false)) {
                        lifecycle.read {
                            checkAvailable()
                            initialize()
                            synchronized(indexLock) { trim() }
                        }
                    }
                } catch (e: Exception) {
                    // A failure drops the pending request; the finally block requeues only if
                    // another caller set the flag afterwards.
                    maintenanceNeeded.set(false)
                } finally {
                    maintenanceQueued.set(false)
                    if (maintenanceNeeded.get()) scheduleMaintenance()
                }
            }
        } catch (error: Exception) {
            // If the executor rejects the task, the flag is reset so later puts can queue
            // maintenance again.
            maintenanceQueued.set(false)
            throw error
        }
    }

    override fun get(key: Key): File? = lifecycle.read {
        checkAvailable()
        val name = name(key)
        val file = File(directory, name)
        synchronized(indexLock) {
            if (!file.isFile) {
                forget(name)
                return@read null
            }
            // Untracked files are only added after initialization; before that, recovery picks
            // them up from the directory.
            if (initialized && entries[name] == null) remember(file)
        }
        // A fresh modification time makes this file sort as recent if the index is later recovered
        // from disk.
        file.setLastModified(System.currentTimeMillis())
        file
    }

    override fun put(key: Key, writer: DiskCache.Writer) {
        lifecycle.read {
            checkAvailable()
            val name = name(key)
            writers[(name.hashCode() and Int.MAX_VALUE) % writers.size].withLock {
                val file = File(directory, name)
                if (file.isFile) return
                if (!directory.isDirectory && !directory.mkdirs()) {
                    throw IOException("Cannot create removable thumbnail directory")
                }
                val temp = File.createTempFile("thumbnail-", ".tmp", directory)
                try {
                    // A false result from the writer, or output larger than maxBytes, abandons the
                    // commit; the finally block removes the temp file in every case.
                    if (!writer.write(temp)) return
                    checkAvailable()
                    if (temp.length() > maxBytes) return
                    if (!temp.renameTo(file)) throw IOException("Cannot commit removable thumbnail")
                    synchronized(indexLock) { remember(file) }
                    scheduleMaintenance()
                } finally {
                    temp.delete()
                }
            }
        }
    }

    override fun delete(key: Key) {
        lifecycle.read {
            checkAvailable()
            val name = name(key)
            writers[(name.hashCode() and Int.MAX_VALUE) % writers.size].withLock {
                synchronized(indexLock) {
                    val file = File(directory, name)
                    // A file that exists but cannot be deleted throws and keeps its index entry.
                    if (file.exists() && !file.delete()) throw IOException("Cannot remove thumbnail")
                    forget(name)
                }
            }
        }
    }

    override fun clear() {
        // The write lock waits for in-flight gets, puts, deletes and maintenance runs to finish.
        lifecycle.write {
            checkAvailable()
            initialize()
            synchronized(indexLock) {
                for (entry in entries.values.toList()) {
                    if (!entry.file.delete() && entry.file.exists()) continue
                    forget(entry.file.name)
                }
                // Files that could not be deleted stay indexed, so this throws after the other
                // files are removed.
                if (entries.isNotEmpty()) throw IOException("Cannot clear removable thumbnails")
            }
        }
    }
}
