/*
 * Carries one folder's file list between two sync peers as a stream of message maps. The serving
 * side checks that no folder batch is open and scans the folder. It then records the folder on the
 * batch and sends the entries in pages of 400, followed by a done message. If a file changes
 * during the scan, it answers unstableDirectory instead. The receiving side sends one request and
 * loops over replies, passing progress messages to a callback and entry pages into a manifest that
 * validates each entry, until done or unstable arrives.
 */
package app.iso.gk.sync

internal class SyncBatchManifest(private val directory: String) {
  /**
   * Keyed by path so duplicates can be refused; the linked map keeps entries in the order they
   * were received.
   */
  private val collected = linkedMapOf<String, SyncPlan.Entry>()

  val entries: Map<String, SyncPlan.Entry> get() = collected

  companion object {
    private const val pageSize = 400
    private const val maxEntries = 50_000
    private val sha256 = Regex("[0-9a-f]{64}")

    internal fun request(directory: String, label: String): Map<String, Any> =
      mapOf("op" to "batchList", "directory" to directory, "label" to label)

    internal fun progressFields(count: Int, total: Int, bytes: Long, totalBytes: Long): Map<String, Any> =
      mapOf("preparing" to true, "count" to count, "total" to total, "bytes" to bytes,
        "totalBytes" to totalBytes)

    internal fun sendEntries(entries: Collection<SyncPlan.Entry>, send: (Map<String, Any>) -> Unit) {
      entries.chunked(pageSize).forEach { page ->
        send(
          mapOf(
            "entries" to
              page.map { mapOf("path" to it.path, "size" to it.size, "hash" to it.hash) },
          ),
        )
      }
    }

    internal fun serveDirectory(
      directory: String,
      batch: SyncReceivingBatch,
      scan: () -> Collection<SyncPlan.Entry>,
      send: (Map<String, Any>) -> Unit,
      blockedCategories: () -> Any,
    ): Map<String, Any> {
      val entries = try {
        // batch.directory is assigned only after scan returns, so a rejected or interrupted scan
        // leaves the batch free for another folder.
        check(batch.directory == null) { "Complete the previous Sync folder batch first" }
        require(SyncDirectoryBatches.valid(directory)) { "Invalid Sync folder batch" }
        val scanned = scan()
        batch.directory = directory
        scanned
      } catch (_: SyncBatchFileChanged) {
        return mapOf("unstableDirectory" to true)
      }
      // All entry pages go out before the done map is returned, and the receiver treats done as
      // the end of the stream.
      sendEntries(entries, send)
      return mapOf("done" to true, "blockedCategories" to blockedCategories())
    }

    internal fun <Page> receiveEntries(
      directory: String,
      label: String,
      sendRequest: (Map<String, Any>) -> Unit,
      receive: () -> Page,
      flag: (Page, String) -> Boolean,
      number: (Page, String) -> Long,
      readEntries: (Page, (SyncPlan.Entry) -> Unit) -> Unit,
      onProgress: (Page, Preparation) -> Unit,
      onFinished: (Page) -> Unit,
    ): Map<String, SyncPlan.Entry> {
      val manifest = SyncBatchManifest(directory)
      sendRequest(request(directory, label))
      while (true) {
        val page = receive()
        // Checked before done, so an unstable reply raises the same exception the serving side
        // turned into this flag.
        if (flag(page, "unstableDirectory")) throw SyncBatchFileChanged()
        if (flag(page, "done")) {
          onFinished(page)
          return manifest.entries
        }
        // A page with none of the three flags is read as an entry page.
        if (flag(page, "preparing")) {
          onProgress(page, preparation(number(page, "count"), number(page, "total"),
            number(page, "bytes"), number(page, "totalBytes")))
        } else readEntries(page, manifest::add)
      }
    }

    fun preparation(count: Long, total: Long, bytes: Long, totalBytes: Long): Preparation {
      // The bounds keep both counts within Int range for toInt below; for example, count 3 with
      // total 2, or total 50,001, is refused.
      require(count in 0..total && total <= maxEntries && bytes >= 0 && totalBytes >= 0) {
        "Invalid Sync folder preparation progress"
      }
      return Preparation(count.toInt(), total.toInt(), bytes, totalBytes)
    }

    internal fun reportPreparation(
      label: String,
      sample: Preparation,
      receiver: Boolean,
      file: String? = null,
      showBytes: Boolean = false,
      folderBatch: SyncFolderBatchProgress? = null,
      publish: (String, Preparation) -> Unit,
      exchange: (Map<String, Any?>) -> Unit,
    ) {
      val side = if (receiver) "receiver" else "sender"
      // For example, label Photos, sender, 3 of 10 gives "Photos · Preparing sender · 3 / 10
      // files".
      val detail = "$label · Preparing $side · ${sample.count} / ${sample.total} files"
        .let {
          if (showBytes) "$it · ${sample.bytes} / ${sample.totalBytes} bytes" else it
        }
      publish(detail, sample)
      // The receiver only publishes locally; only the sender forwards a prepare message, with
      // folder batch fields and the file name merged in when given.
      if (receiver) return
      exchange(
        mapOf("op" to "prepare", "detail" to detail, "total" to sample.total,
          "completed" to sample.count, "totalBytes" to sample.totalBytes,
          "completedBytes" to sample.bytes) +
          (folderBatch?.fields() ?: emptyMap<String, Any>()) + file?.let {
            mapOf("file" to it)
          }.orEmpty(),
      )
    }
  }

  fun add(entry: SyncPlan.Entry) {
    // Checks run in order: shape, duplicate path, then the cap, so the 50,001st valid entry is
    // refused without being stored.
    require(SyncDirectoryBatches.direct(entry.path, directory) &&
      entry.size >= 0 && sha256.matches(entry.hash)) { "Invalid entry in Sync folder batch" }
    require(entry.path !in collected) { "Duplicate path in Sync folder batch" }
    require(collected.size < maxEntries) { "Too many files in one folder batch" }
    collected[entry.path] = entry
  }

  internal data class Preparation(
    val count: Int,
    val total: Int,
    val bytes: Long,
    val totalBytes: Long,
  )

  internal class PreparationUpdates {
    private var last = 0L

    fun due(nowMillis: Long, count: Int, total: Int): Boolean {
      // Throttles to one update per 500 ms, but a final update with count equal to total always
      // passes. For example, with last at 1000, a call at 1300 for 5 of 10 returns false and
      // leaves last at 1000.
      if (count != total && nowMillis - last < 500L) return false
      last = nowMillis
      return true
    }
  }
}
