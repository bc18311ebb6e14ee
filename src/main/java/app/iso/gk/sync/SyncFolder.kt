/*
 * Keeps a two-way sync endpoint confined to one chosen folder. Every relative path goes through
 * file() and ConfinedFileAccess before any read, write, hash or removal. Scanning builds
 * per-folder manifests of SHA-256 hashes. Incoming data is appended to staged files by offset and
 * append, and commit then verifies it and publishes it by moving, or by copying under a
 * crash-recovery receipt when moving is not possible. Replacing or removing files needs
 * requirePublication(true). Each public operation calls guard() so the caller can stop work
 * between steps.
 */
package app.iso.gk.sync

import android.content.Context
import android.os.SystemClock
import android.system.Os
import android.system.OsConstants
import android.util.AtomicFile
import app.iso.gk.model.Album
import app.iso.gk.notes.ToolSyncData
import app.iso.gk.utils.AlbumFavorites
import app.iso.gk.utils.BackgroundWorkPriority
import app.iso.gk.utils.CreatedAlbums
import app.iso.gk.utils.FileBrowser
import app.iso.gk.utils.HistoryRecycleUndo
import app.iso.gk.utils.RecycleAlbums
import app.iso.gk.utils.RecyclePathPolicy
import app.iso.gk.utils.SettingsSharedPrefs
import app.iso.gk.utils.recycleConfinedMedia
import java.io.Closeable
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.Arrays
import java.util.UUID
import org.json.JSONObject

/**
 * Upper bound in bytes on a single chunk accepted by append and read: 512 × 1024 = 524,288.
 */
private const val MAX_COPY_CHUNK_BYTES = 512 * 1024
/**
 * Cap applied both to the whole manifest walk and to a single folder batch.
 */
private const val MAX_FILES = 50_000

/**
 * Sync endpoint confined to one selected folder. Relative paths are validated and canonicalized
 * before every operation.
 */
class SyncFolder(
  private val context: Context,
  path: String,
  private val guard: () -> Unit,
  private val options: SyncOptions = SyncOptions(),
  private val includes: (String) -> Boolean = { true },
) : Closeable, SyncActionStorage {
  // Cached probe result: null until requirePublication first probes, then true if staged files can
  // be moved into place. Commit publishes by moving only when this is true.
  private var atomicPublication: Boolean? = null
  // True once any pending receipt has been checked. publishNewByCopy sets it back to false while
  // its own receipt exists, so a failure partway makes the next call re-read that receipt.
  private var publicationRecovered = false
  // Path mapped to (hash, size, third stat field) as seen at scan or commit time. scanBatch clears
  // it, so it only holds the latest batch plus files committed since.
  private val markTargets = linkedMapOf<String, Triple<String, Long, Long>>()
  // selectedRoot keeps the path as given. root resolves links, and hash() accepts files expressed
  // under either one.
  private val selectedRoot: File = File(path).absoluteFile
  val root: File = selectedRoot.canonicalFile

  init {
    // Refuses roots that RecyclePathPolicy treats as recycle storage.
    require(!RecyclePathPolicy.contains(root.path)) { "Choose a normal folder, not Recycle Bin" }
    require(root.isDirectory && root.canRead() && root.canWrite()) {
      "Choose an accessible folder"
    }
    // A null parent rejects the filesystem root, and the literal comparison rejects the primary
    // shared storage root itself.
    require(root.parentFile != null && root.path != "/storage/emulated/0") {
      "Choose a dedicated subfolder, not the storage root"
    }
  }

  // All file system calls below go through this object with paths relative to root, with ""
  // meaning root itself.
  private val access = ConfinedFileAccess(root)
  private val publicationReceipt: AtomicFile by lazy {
    // One receipt per sync root, keyed by the hash of its path.
    val digest = MessageDigest.getInstance("SHA-256")
      .digest(root.path.toByteArray())
      .joinToString("") { "%02x".format(it) }
    // Kept in the app's no-backup directory rather than under root, so the receipt is never part
    // of a scanned folder.
    AtomicFile(
      File(context.noBackupFilesDir, "sync-publication-" + digest + ".json"),
    )
  }

  // Records the hash just computed together with the file's current stat. It fails if the file is
  // gone, because the caller has just hashed or published it.
  private fun rememberMark(path: String, hash: String) {
    val info = access.stat(path) ?: error("Sync file disappeared")
    markTargets[path] = Triple(hash, info[1], info[2])
  }

  /** Returns the remembered entry only while the file still matches its recorded hash and stat. */
  fun markEntry(path: String): SyncPlan.Entry? = markTargets[path]
    ?.takeIf { (hash, _, _) -> verifiedMarkTarget(path, hash) }
    ?.let { (hash, size, _) -> SyncPlan.Entry(path, size, hash) }

  // Does not rehash. It passes only when the path was remembered with the same hash and the file
  // is still a regular file (type 1) whose size and third stat field have not changed since.
  fun verifiedMarkTarget(path: String, hash: String): Boolean {
    val old = markTargets[path] ?: return false
    val info = access.stat(path) ?: return false
    return info[0] == 1L && old.first == hash && old.second == info[1] && old.third == info[2]
  }

  // Resolves a receipt left by an interrupted publishNewByCopy. An absent destination drops the
  // receipt. A destination that matches the recorded size and hash also drops it. Any other
  // destination fails, and the receipt is kept, so every later call keeps failing until someone
  // looks at the file.
  private fun recoverPublication() {
    if (publicationRecovered) return
    val receipt = try {
      JSONObject(publicationReceipt.readFully().decodeToString())
    } catch (missing: FileNotFoundException) {
      // A receipt that exists but cannot be read is not treated as absent.
      if (publicationReceipt.baseFile.exists()) throw missing
      publicationRecovered = true
      return
    }
    val path = receipt.getString("path")
    // Validates the receipt's path before stat, so a receipt cannot point outside root.
    file(path)
    val found = access.stat(path)
    val verifiedPublish = found?.let {
      it[0] == 1L && it[1] == receipt.getLong("size") && hash(File(root, path)) == receipt.getString("hash")
    } == true
    // Example: receipt size 10 with a 10-byte file and the same hash passes; a 9-byte file or a
    // directory at that path throws.
    check(found == null || verifiedPublish) {
      "A previous receive left an unverified file in this folder. Review it before retrying; the staged copy was kept."
    }
    publicationReceipt.delete()
    publicationRecovered = true
  }

  fun requirePublication(atomicRequired: Boolean = false) {
    recoverPublication()
    // Probed at most once per instance; later calls reuse the cached answer.
    val atomic = atomicPublication ?: probePublication().also { atomicPublication = it }
    // Callers that replace or remove existing files pass true: recycle, cleanupEmptyBatch, and
    // commit when an old hash is given.
    if (atomicRequired) check(atomic) {
      "This storage can receive new files. It cannot safely replace or remove files for Sync. Choose another folder for Mirror, or use Backup · add only with Delete empty subfolders turned off."
    }
  }

  /** Tests whether a staged file can be moved into place; falls back to exclusive creation otherwise. */
  private fun probePublication(): Boolean {
    // A random name keeps concurrent probes apart, and the .obvoto-sync prefix keeps probe files
    // out of manifests.
    val target = ".obvoto-sync-check-" + UUID.randomUUID()
    val source = ".obvoto-sync-partial/" + target
    var hasSource = false
    var hasTarget = false
    // The two flags track which probe files actually exist, so finally removes exactly those. The
    // nested finally still tries to remove the target if removing the source throws.
    return try {
      guard()
      access.createExclusive(source) { hasSource = true }
      // When this returns true the source has become the target, hence the flag swap below.
      val atomic = access.tryPublish(source, target)
      if (atomic) {
        hasSource = false
        hasTarget = true
      } else {
        // Move failed, so the probe still proves that a new file can be created exclusively. The
        // probe then returns false, and commit falls back to copying.
        access.createExclusive(target) { hasTarget = true }
      }
      atomic
    } catch (error: IOException) {
      // Any I/O failure during the probe is rethrown as one user-facing message with the cause
      // attached.
      throw IOException(
        "This folder cannot safely receive files. Check its storage access or choose another Sync destination.",
        error,
      )
    } finally {
      try {
        if (hasSource) access.remove(source)
      } finally {
        if (hasTarget) access.remove(target)
      }
    }
  }

  /** Publishes by copying when the staged file cannot be moved; a receipt allows recovery after a crash. */
  private fun publishNewByCopy(staged: String, path: String, hash: String, size: Long) {
    // Checks free space before anything is written, so a full disk leaves only the staged copy.
    check(size <= root.usableSpace) {
      "Not enough space to publish this file. The staged copy was kept."
    }
    // The receipt is written and read back before the destination exists. A crash during the copy
    // therefore leaves a record that recoverPublication checks on the next call.
    val receipt = JSONObject()
      .put("path", path).put("hash", hash).put("size", size).toString().toByteArray()
    val out = publicationReceipt.startWrite()
    try {
      out.write(receipt)
      publicationReceipt.finishWrite(out)
    } catch (error: Exception) {
      publicationReceipt.failWrite(out)
      throw error
    }
    check(publicationReceipt.readFully().contentEquals(receipt)) {
      "Could not verify the receive recovery record"
    }
    publicationRecovered = false
    // Exclusive creation fails if the path already exists, so this route only ever adds new files.
    access.createExclusive(path) { output ->
      access.opened(staged) { input ->
        require(size >= 0L) { "Invalid Sync resume offset" }
        var copied = 0L
        while (copied < size) {
          guard()
          // Reads 64 KiB windows. Example: size 150,000 gives 65,536, 65,536, then 18,928 bytes.
          val bytes = ConfinedFileNative.read(input, copied, minOf(64L * 1024, size - copied).toInt())
          check(bytes.isNotEmpty()) { "Source changed or stopped sending before the file was complete" }
          require(bytes.size <= 64 * 1024 && bytes.size <= size - copied) {
            "Sync chunk exceeds the agreed file size or chunk limit"
          }
          ConfinedFileNative.write(output, copied, bytes)
          copied += bytes.size
        }
      }
      ConfinedFileNative.sync(output)
      val written = ConfinedFileNative.info(output)
      // After syncing, the written size and the descriptor's hash must match, and stat on the path
      // must equal the descriptor's info, which ties the verified descriptor to the file now at
      // that path.
      check(written[1] == size && digestDescriptor(output) == hash && Arrays.equals(written, access.stat(path))) {
        "The received file could not be verified at its destination; the staged copy was kept."
      }
    }
    // The staged file goes only after verification, and the receipt only after that. A crash in
    // between leaves a receipt that recovery can confirm.
    access.remove(staged)
    publicationReceipt.delete()
    publicationRecovered = true
  }

  // Turns a relative sync path into a File under root. The canonical/absolute equality rejects
  // symlinks and dot segments. The separator-suffixed prefix rejects siblings: with root /x/Sync,
  // /x/Sync2/a fails.
  fun file(path: String): File {
    require(SyncPlan.validPath(path)) { "Invalid relative path" }
    val file = File(root, path)
    require(file.canonicalPath == file.absolutePath && file.canonicalPath.startsWith(root.path + File.separator)) {
      "Links and paths outside the Sync folder are not allowed"
    }
    return file
  }

  // Relativizes against root when the file is already under the canonical root, otherwise against
  // the folder as selected. It then revalidates through file() and requires the canonical result
  // to be exactly that target.
  fun hash(file: File, progress: (Long) -> Unit = {}): String {
    val base = if (file.absolutePath.startsWith(root.path + File.separator)) {
      root
    } else {
      selectedRoot
    }
    val target = this.file(file.absoluteFile.relativeTo(base).invariantSeparatorsPath)
    require(file.canonicalPath == target.path) { "Hash target is outside the approved Sync folder" }
    return digestFile(target, progress)
  }

  @Throws(IOException::class)
  private fun digestFile(target: File, progress: (Long) -> Unit = {}): String {
    // Repeats the containment check for direct callers before opening the file relative to root.
    require(target.canonicalPath == target.absolutePath && target.path.startsWith(root.path + File.separator)) {
      "Hash target is outside the approved Sync folder"
    }
    val relative = target.relativeTo(root).invariantSeparatorsPath
    return access.opened(relative) { digestDescriptor(it, progress) }
  }

  // Reads 128 KiB windows from the open descriptor and reports cumulative bytes to progress. An
  // early empty read means the file shrank, which is reported as a batch change.
  private fun digestDescriptor(fd: Int, progress: (Long) -> Unit = {}): String {
    var read = 0L
    val md = MessageDigest.getInstance("SHA-256")
    val size = ConfinedFileNative.size(fd)
    while (read < size) {
      guard()
      BackgroundWorkPriority.checkpoint(128 * 1024)
      val bytes = ConfinedFileNative.read(fd, read, minOf(128L * 1024, size - read).toInt())
      if (bytes.isEmpty()) throw SyncBatchFileChanged()
      md.update(bytes)
      read += bytes.size
      progress(read)
    }
    // A size change while hashing invalidates the batch.
    if (ConfinedFileNative.size(fd) != size) throw SyncBatchFileChanged()
    // Produces 64 lowercase hex characters, the form staging() requires.
    return md.digest().joinToString("") { "%02x".format(it) }
  }

  @Throws(IOException::class)
  fun manifest(): Map<String, SyncPlan.Entry> {
    // Walks depth first: each folder's own files first, then its subfolders in sorted order.
    // Per-file progress is discarded, and the file cap is checked after every batch.
    val started = SystemClock.elapsedRealtime()
    SyncDiagnostics.event(
      "manifest.start",
      mapOf("root" to SyncDiagnostics.ref(root.path), "freeBytes" to root.usableSpace),
    )
    val result = linkedMapOf<String, SyncPlan.Entry>()
    fun walk(path: String) {
      result += batchManifest(path) { _, _, _, _ -> }
      require(result.size <= MAX_FILES) { "This preview supports up to 50,000 files per folder" }
      childBatches(path).forEach(::walk)
    }
    walk("")
    SyncDiagnostics.event(
      "manifest.done",
      mapOf("files" to result.size, "elapsedMs" to SystemClock.elapsedRealtime() - started),
    )
    return result
  }

  // Root children carry no leading slash, e.g. ("", "a") gives "a" and ("a", "b") gives "a/b".
  private fun childPath(parent: String, name: String): String =
    if (parent.isEmpty()) name else "$parent/$name"

  // Sync's own scratch files and .nomedia are never synced; hidden names only when excluded.
  private fun visible(name: String): Boolean =
    !name.startsWith(".obvoto-sync") &&
      name != ".nomedia" &&
      (!options.excludeHidden || !name.startsWith("."))

  // Validates the path, creates the directory through the confined access, then reports it to
  // indexing.
  fun ensureDirectory(path: String) {
    guard()
    file(path)
    access.ensureDirectory(path)
    indexChanged(File(root, path).path)
  }

  // Passing countFiles = false means excludeSubfolders yields no children, so manifest scans only
  // the root folder.
  fun childBatches(path: String): List<String> = inventory(path, false).children

  // Lists visible subfolders accepted by includesDirectory, and optionally counts included regular
  // files. A missing folder gives an empty inventory. Entries whose stat is neither type 1 nor
  // type 2, or that vanish, are skipped.
  fun inventory(path: String, countFiles: Boolean): SyncDirectoryInventory {
    guard()
    if (path.isNotEmpty()) file(path)
    val info = access.stat(path) ?: return SyncDirectoryInventory()
    require(info[0] == 2L) { "Sync folder changed into a file" }
    // The existence and type checks above still run before this early return.
    if (options.excludeSubfolders && !countFiles) return SyncDirectoryInventory()
    val children = mutableListOf<String>()
    var files = 0
    access.list(path).forEach { name ->
        if (!visible(name)) return@forEach
        val relative = childPath(path, name)
        when (access.stat(relative)?.get(0)) {
          2L -> if (options.includesDirectory(relative)) children += relative
          1L -> if (
            countFiles && options.includes(relative) && includes(relative)
          ) files++
        }
      }
    return SyncDirectoryInventory(children.sorted(), files)
  }

  // Only SyncBatchFileChanged triggers a rescan. Other exceptions propagate on the first attempt,
  // and the third change is rethrown.
  @Throws(IOException::class)
  fun batchManifest(
    path: String,
    fileChanged: (String) -> Unit = {},
    progress: (done: Int, files: Int, bytes: Long, total: Long) -> Unit,
  ): Map<String, SyncPlan.Entry> {
    // A folder whose files change while being scanned is scanned again, up to three times.
    for (attempt in 1..3) {
      try {
        return scanBatch(path, fileChanged, progress)
      } catch (changed: SyncBatchFileChanged) {
        if (attempt == 3) throw changed
        SyncDiagnostics.event(
          "batch.scan_retry",
          mapOf("directory" to SyncDiagnostics.ref(path), "attempt" to attempt),
        )
      }
    }
    error("Sync preparation did not finish")
  }

  @Throws(IOException::class)
  private fun scanBatch(
    path: String,
    fileChanged: (String) -> Unit,
    progress: (done: Int, files: Int, bytes: Long, total: Long) -> Unit,
  ): Map<String, SyncPlan.Entry> {
    // A pending receipt is resolved before listing, and old marks are dropped so that only files
    // hashed in this scan are remembered.
    recoverPublication()
    markTargets.clear()
    guard()
    if (path.isNotEmpty()) file(path)
    val info = access.stat(path) ?: run {
      progress(0, 0, 0, 0)
      return emptyMap()
    }
    require(info[0] == 2L) { "Sync folder changed into a file" }
    // Keeps visible, included regular files and sorts them, so hashing and progress follow a
    // stable order.
    val files = access.list(path).filter { visible(it) }
      .map { childPath(path, it) }
      .filter {
        val stat = access.stat(it)
        stat?.get(0) == 1L && options.includes(it) && includes(it)
      }
      .sorted()
    require(files.size <= MAX_FILES) { "Too many files in one folder batch" }
    // Stats are taken up front. A file that vanishes between listing and this step counts as a
    // change.
    val sizes = files.associateWith { access.stat(it) ?: throw SyncBatchFileChanged() }
    // Example: files of 10 and 30 bytes report (0,2,0,40), then (1,2,10+n,40) while hashing the
    // second, then (2,2,40,40).
    val total = sizes.values.sumOf { it[1] }
    var before = 0L
    val result = linkedMapOf<String, SyncPlan.Entry>()
    progress(0, files.size, 0, total)
    files.forEachIndexed { done, relative ->
      guard()
      file(relative)
      val expectedStat = sizes.getValue(relative)
      fileChanged(relative)
      val hash = try {
        hash(File(root, relative)) { progress(done, files.size, before + it, total) }
      } catch (error: IOException) {
        if (!Arrays.equals(expectedStat, access.stat(relative))) throw SyncBatchFileChanged()
        // Only a proven change restarts the batch; other read failures propagate.
        throw error
      }
      // A stat that differs after a successful hash means the file changed while it was being
      // read.
      if (!Arrays.equals(expectedStat, access.stat(relative))) throw SyncBatchFileChanged()
      rememberMark(relative, hash)
      // The entry size comes from the pre-hash snapshot, which the check above has just confirmed.
      result[relative] = SyncPlan.Entry(relative, expectedStat[1], hash)
      before += expectedStat[1]
      progress(done + 1, files.size, before, total)
    }
    return result
  }

  /** Staged copy of [path] with [hash], kept in the private partial folder under the root. */
  private fun staging(path: String, hash: String): File {
    file(path)
    // The staged name joins a digest of the target path with the content hash. The same target and
    // content resume the same file, and different content starts a new one.
    require(Regex("[0-9a-f]{64}").matches(hash))
    val id = MessageDigest.getInstance("SHA-256")
      .digest(path.toByteArray())
      .joinToString("") { "%02x".format(it) }
    return File(root, ".obvoto-sync-partial/$id-$hash.part")
  }

  private fun relative(file: File): String = file.relativeTo(root).invariantSeparatorsPath

  // Compares the destination with the manifest's expected hash. Both absent is fine. A present
  // regular file with the same hash is fine. Appearing, disappearing or differing fails, with a
  // typed exception when called just before publishing.
  private fun expected(path: String, value: String?, beforePublish: Boolean = false) {
    file(path)
    val info = access.stat(path)
    val mismatch = when {
      value == null && info != null -> "destination appeared"
      value != null && info == null -> "destination disappeared"
      value == null || info != null && info[0] == 1L && hash(File(root, path)) == value -> return
      else -> "destination differs from manifest"
    }
    if (beforePublish) throw SyncDestinationChanged(mismatch)
    error("Destination changed; refresh the sync preview")
  }

  // Returns how many staged bytes already exist, so a transfer can resume. Example: size 1,000
  // with 400 staged returns 400. A staged file of 1,200 is deleted and 0 returned, and a missing
  // one gives 0.
  override fun offset(path: String, hash: String, size: Long): Long {
    requirePublication()
    file(path)
    require(size >= 0)
    val temp = relative(staging(path, hash))
    val length = access.stat(temp)?.get(1) ?: 0L
    if (length > size) {
      access.remove(temp)
      return 0
    }
    return length
  }

  override fun append(path: String, hash: String, offset: Long, bytes: ByteArray, size: Long) {
    guard()
    requirePublication()
    BackgroundWorkPriority.checkpoint(bytes.size)
    file(path)
    // Example: offset 900 and size 1,000 allow at most 100 bytes; an offset beyond size is
    // rejected.
    require(bytes.size <= MAX_COPY_CHUNK_BYTES && offset >= 0 && size >= 0 && offset <= size && bytes.size <= size - offset)
    val temp = relative(staging(path, hash))
    // Keeps a 1 MiB margin (1 shl 20 = 1,048,576 bytes) beyond the chunk being written.
    require(root.usableSpace > bytes.size + (1 shl 20)) { "Not enough storage" }
    access.opened(temp, true) { fd ->
      require(ConfinedFileNative.size(fd) == offset)
      ConfinedFileNative.write(fd, offset, bytes)
      // Sync to disk only where SyncFileChunks asks for a checkpoint; commit syncs again before verifying.
      if (SyncFileChunks.needsDiskCheckpoint(offset, bytes.size, size)) {
        ConfinedFileNative.sync(fd)
      }
    }
    SyncDiagnostics.bytes(path, offset + bytes.size, size, root.usableSpace)
  }

  // Serves a chunk of an existing file. At offset equal to size it requests zero bytes, which copy
  // treats as the source stopping early.
  override fun read(path: String, offset: Long, chunkBytes: Int): ByteArray {
    guard()
    BackgroundWorkPriority.checkpoint(chunkBytes)
    require(chunkBytes in 1..MAX_COPY_CHUNK_BYTES)
    file(path)
    return access.opened(path) { fd ->
      val size = ConfinedFileNative.size(fd)
      require(offset >= 0 && offset <= size)
      ConfinedFileNative.read(fd, offset, minOf(chunkBytes.toLong(), size - offset).toInt())
    }
  }

  // Removes a destination file only after its open descriptor hashes to expected, either
  // permanently or into the recycle bin. The recycle route moves the file where possible, and
  // otherwise copies it with verification before removing the original.
  fun recycle(path: String, expected: String) {
    requirePublication(true)
    SyncDiagnostics.event(
      "recycle.start",
      mapOf("path" to SyncDiagnostics.ref(path), "freeBytes" to root.usableSpace),
    )
    guard()
    file(path)
    access.opened(path) { fd ->
      check(digestDescriptor(fd) == expected) { "Destination changed; refresh the sync preview" }
      if (options.permanent) {
        access.remove(path)
      } else {
        val item = FileBrowser.media(context, File(root, path))
        recycleConfinedMedia(
          context,
          item,
          "sync",
          fd,
          { cleanAndroidPath, bind ->
            if (!access.moveTo(path, cleanAndroidPath)) {
              // Open the destination exclusively and hand that exact descriptor to bind.
              val outputDescriptor = Os.open(
                cleanAndroidPath.path,
                OsConstants.O_CREAT or OsConstants.O_EXCL or
                  OsConstants.O_WRONLY or OsConstants.O_NOFOLLOW,
                OsConstants.S_IRUSR or OsConstants.S_IWUSR,
              )
              FileOutputStream(outputDescriptor).use { outputStream ->
                bind(outputDescriptor)
                val output = outputStream.channel
                val size = ConfinedFileNative.size(fd)
                val digest = MessageDigest.getInstance("SHA-256")
                var read = 0L
                while (read < size) {
                  guard()
                  BackgroundWorkPriority.checkpoint(128 * 1024)
                  val bytes = ConfinedFileNative.read(fd, read, minOf(128L * 1024, size - read).toInt())
                  check(bytes.isNotEmpty())
                  digest.update(bytes)
                  ByteBuffer.wrap(bytes).let { window ->
                    while (window.hasRemaining()) output.write(window)
                  }
                  read += bytes.size
                }
                // The copy must hash to expected and be forced to disk before the source may be
                // removed.
                check(digest.digest().joinToString("") { "%02x".format(it) } == expected) {
                  "Recycle copy did not verify; original retained"
                }
                output.force(true)
              }
              // Recheck the source through its open descriptor before removing it.
              check(digestDescriptor(fd) == expected) { "Source changed while recycling; original retained" }
              access.remove(path)
            }
            // Reports success after either the move or the verified copy and removal.
            true
          },
          { cleanAndroidPath ->
            HistoryRecycleUndo.record(
              context,
              File(root, path).path,
              expected,
              cleanAndroidPath,
            )
          },
        ) || error("Could not remove the original; sync stopped")
      }
    }
    indexChanged(File(root, path).path)
  }

  /** Removes the batch folder and then its now-empty parents; returns how many were removed. */
  fun cleanupEmptyBatch(path: String): Int {
    // Nothing is removed when empty-folder deletion is off, when only the root is synced, or for
    // the root itself.
    if (!options.deleteEmpty || options.excludeSubfolders || path.isEmpty()) return 0
    require(SyncPlan.validPath(path)) { "Invalid Sync folder batch" }
    if (!options.includesDirectory(path)) return 0
    var removed = 0
    var current = path
    while (current.isNotEmpty()) {
      val relative = current
      guard()
      requirePublication(true)
      val directory = file(relative)
      val info = access.stat(relative)
      // Stops at the first missing folder, non-directory or non-empty folder, because parents
      // above it cannot be empty either.
      if (info == null || info[0] != 2L || access.list(relative).isNotEmpty()) break
      if (options.permanent) {
        // Permanent removal also clears favourite and pinned-album state for that folder path.
        CreatedAlbums.withDirectoryCleanup(context, listOf(directory.path)) {
          access.remove(relative, true)
          AlbumFavorites.set(context, listOf(directory.path), false)
          SettingsSharedPrefs.unpinAlbumKeys(setOf(directory.path), context)
        }
      } else {
        // The album id is the path's hashCode.
        val album = Album(
          directory.name, directory.path.hashCode().toLong(), emptyList(), directory.path,
        )
        val token = RecycleAlbums.create(context, album, "sync")
        RecycleAlbums.finish(context, token, album, true) {
          access.remove(relative, true)
          true
        }
        // If the folder survived recycling, it must have gained entries; otherwise the failure is
        // reported.
        if (access.stat(relative) != null) {
          check(access.list(relative).isNotEmpty()) { "Could not recycle empty sync folder" }
          // Something was added to the folder meanwhile, so it stays.
          break
        }
      }
      SyncDiagnostics.event(
        "directory.removed",
        mapOf(
          "path" to SyncDiagnostics.ref(directory.path),
          "permanent" to options.permanent,
        ),
      )
      indexChanged(directory.path)
      removed++
      current = relative.substringBeforeLast('/', "")
    }
    return removed
  }

  // Order matters: verify the staged file (sync, size, hash) or delete it, confirm the destination
  // still matches old, recycle old, then publish, remember the mark and update indexing.
  fun commit(path: String, hash: String, size: Long, old: String?) {
    SyncDiagnostics.event(
      "verify.start",
      mapOf(
        "path" to SyncDiagnostics.ref(path),
        "size" to size,
        "freeBytes" to root.usableSpace,
      ),
    )
    guard()
    // Only a replacement needs atomic publication; a new file may be published by copying.
    requirePublication(old != null)
    val staged = relative(staging(path, hash))
    if (!run {
      val verified = access.stat(staged) != null && access.opened(staged, true) { fd ->
        ConfinedFileNative.sync(fd)
        ConfinedFileNative.size(fd) == size && digestDescriptor(fd) == hash
      }
      verified
    }) {
      if (access.stat(staged) != null) access.remove(staged)
      error("Transfer verification failed; retry starts this file again")
    }
    expected(path, old, beforePublish = true)
    val dest = file(path)
    // The old file is cleared first so the path is free for the move.
    if (old != null) recycle(path, old)
    // A replacement only gets here after atomic publication was confirmed, so replacements always
    // take the move branch.
    if (atomicPublication == true) {
      access.move(staged, path)
    } else {
      publishNewByCopy(staged, path, hash, size)
    }
    SyncDiagnostics.event(
      "verify.committed",
      mapOf(
        "path" to SyncDiagnostics.ref(path),
        "size" to size,
        "freeBytes" to root.usableSpace,
      ),
    )
    // Lets markEntry report the committed file without a rescan.
    rememberMark(path, hash)
    indexChanged(dest.path)
  }

  // Index updates apply only to roots that are not identified as another tool's sync folder.
  private fun indexChanged(path: String) {
    if (ToolSyncData.identify(context, root.path) == null) {
      SyncIndexUpdates.changed(context, path)
    }
  }

  // Sends index updates collected from earlier changes.
  fun flushIndexing() = SyncIndexUpdates.flush()
  // Closes the confined access used by every file operation here.
  override fun close() = access.close()

  // Copies a file within this folder through the same staging path as a transfer: check the source
  // hash, resume from the staged offset, append chunks, then commit.
  fun copy(
    source: String, target: String, hash: String, size: Long, old: String?,
  ) {
    check(hash(file(source)) == hash) { "Source changed" }
    var copied = offset(target, hash, size)
    require(size >= 0L && copied in 0..size) { "Invalid Sync resume offset" }
    while (copied < size) {
      guard()
      val bytes = read(source, copied)
      check(bytes.isNotEmpty()) { "Source changed or stopped sending before the file was complete" }
      require(bytes.size <= 64 * 1024 && bytes.size <= size - copied) {
        "Sync chunk exceeds the agreed file size or chunk limit"
      }
      append(target, hash, copied, bytes, size)
      copied += bytes.size
    }
    // With size 0 the loop never runs and append never creates the staged file, so it is created
    // here for commit to verify.
    if (size == 0L) touchEmpty(target, hash)
    commit(target, hash, size, old)
  }

  // Data for action.target has already been staged through append, so this only ensures an empty
  // staged file exists, then commits against the expected old hash.
  override fun publish(action: SyncPlan.Action) {
    if (action.size == 0L) {
      touchEmpty(action.target, action.hash)
    }
    commit(action.target, action.hash, action.size, action.expected)
  }

  // No expected old hash is passed, so the target must not exist when committed.
  override fun copyConflict(action: SyncPlan.Action) {
    copy(action.source, action.target, action.hash, action.size, null)
  }

  override fun recycleAction(action: SyncPlan.Action) {
    recycle(action.source, action.hash)
  }

  // Opens the staged file with the same flag append relies on to create it, then syncs it.
  fun touchEmpty(path: String, hash: String) {
    access.opened(relative(staging(path, hash)), true) { ConfinedFileNative.sync(it) }
  }
}

/**
 * Reads an entry from JSON. A missing path, size or hash key throws JSONException.
 */
internal fun JSONObject.entry() = SyncPlan.Entry(
    getString("path"),
    getLong("size"),
    getString("hash")
)
