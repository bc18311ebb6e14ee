/*
 * Runs a sync folder by folder. The companion's run walks the folder tree through a discovery
 * queue, creates missing folders on each side, and sorts the folders. It then asks runDirectory
 * for a SyncDirectoryRun for each folder; prepare builds such a run from the listings, the
 * baseline and the reviewed plan. execute performs the run's batches, writing progress into the
 * shared SyncRunTotals and the mutable SyncBatchRun, and defers any path whose destination
 * changed. Once execution has settled, checkpoint and persistCheckpoint turn the verified entries
 * into baseline removals and updates, and folders left with deferred paths get one retry pass.
 */
package app.iso.gk.sync

/**
 * One folder's local and filtered remote listings, its approved decision, the number of proposed
 * actions the review dropped, and the batch state that execute mutates. The started flag means
 * each instance can execute only once.
 */
internal data class SyncDirectoryRun(
  val local: Map<String, SyncPlan.Entry>,
  val remote: Map<String, SyncPlan.Entry>,
  val decision: SyncRiskPolicy.ApprovedActions,
  val skippedCount: Int,
  val execution: SyncBatchRun
) {
  /**
   * The overall total and byte figures are fixed once before the loop, while completed and
   * completedBytes are read fresh from totals for every Counters. For example, 10 completed
   * earlier plus 5 here gives a total of 15 throughout.
   */
  inline fun <T> execute(
    totals: SyncRunTotals,
    label: String,
    folder: String,
    onPrepared: (SyncFileActions.Counters) -> Unit = {},
    onStart: (Int, Int, SyncBatches.Batch) -> Unit = { _, _, _ -> },
    onEnd: (Int, Int) -> Unit = { _, _ -> },
    perform: (Int, SyncPlan.Action, SyncFileActions.Counters) -> T,
    onVerified: (Int, SyncPlan.Action, T, SyncFileActions.Counters) -> Unit
  ) {
    totals.recordSkipped(skippedCount)
    val total = totals.completed + execution.total
    val bytes = totals.bytes + execution.totalBytes
    onPrepared(
      SyncFileActions.Counters(
        batch = label,
        total = total,
        totalBytes = bytes,
        completed = totals.completed,
        completedBytes = totals.bytes
      )
    )
    // Throws IllegalStateException on reuse. started is set before any action runs, so a run that
    // fails partway still counts as started.
    check(!execution.started) { "Sync batch has already started" }
    execution.started = true
    execution.batches.forEachIndexed { index, batch ->
      val ordinal = index + 1
      onStart(ordinal, execution.batches.size, batch)
      // Once a non-removal is deferred, later removals in the same batch are held back as well
      var holdRemovals = false
      for (action in batch.actions) {
        // The hold applies only to removals. For example, in a batch of an upload of a followed by
        // a removal of b, a deferred upload makes b deferred without ever calling perform.
        val held = holdRemovals && SyncBatches.isRemoval(action)
        // An action also waits if its source or target was already deferred, including by an
        // earlier batch, so no later action touches a path that is still pending.
        if (!held && action.source !in execution.deferredPaths && action.target !in execution.deferredPaths) {
          // Only SyncDestinationChanged is caught here. Any other exception escapes execute and
          // leaves the counters partly updated.
          val value = try {
            perform(
              ordinal,
              action,
              SyncFileActions.Counters(
                batch = label,
                total = total,
                totalBytes = bytes,
                completed = totals.completed,
                completedBytes = totals.bytes
              )
            )
          } catch (_: SyncDestinationChanged) {
            execution.deferredPaths.add(action.source)
            execution.deferredPaths.add(action.target)
            if (!SyncBatches.isRemoval(action)) {
              holdRemovals = true
            }
            execution.deferredActions = execution.deferredActions + 1
            continue
          }
          // Bookkeeping happens only after perform returns. onVerified then sees counters whose
          // completed figure already includes this action.
          execution.verified.record(action)
          execution.completed = execution.completed + 1
          execution.completedBytes = execution.completedBytes + action.size
          totals.recordVerified(action, folder)
          onVerified(
            ordinal,
            action,
            value,
            SyncFileActions.Counters(
              batch = label,
              total = total,
              totalBytes = bytes,
              completed = totals.completed,
              completedBytes = totals.bytes
            )
          )
        } else {
          execution.deferredPaths.add(action.source)
          execution.deferredPaths.add(action.target)
          if (!SyncBatches.isRemoval(action)) {
            holdRemovals = true
          }
          execution.deferredActions = execution.deferredActions + 1
        }
      }
      // onEnd fires for every batch, even one whose actions were all deferred.
      onEnd(ordinal, execution.batches.size)
    }
  }

  fun checkpoint(
    directory: String,
    previousPaths: Sequence<String>,
    includes: (String) -> Boolean
  ): SyncDirectoryBatches.CheckpointChanges {
    // The precondition is that every action was either verified or deferred.
    check(execution.settled) { "Folder batch is incomplete" }
    return SyncDirectoryBatches.checkpointChanges(
      previousPaths = previousPaths,
      directory = directory,
      local = execution.verified.local,
      remote = execution.verified.remote,
      skipped = decision.skippedPaths + execution.deferredPaths,
      includedForRemoval = includes
    )
  }

  inline fun persistCheckpoint(
    directory: String,
    expected: SyncQueuedRun.Policy,
    current: SyncQueuedRun.Policy?,
    previousPaths: Sequence<String>,
    noinline includes: (String) -> Boolean,
    remove: (String) -> Unit,
    put: (String, Map<String, String>) -> Unit
  ) {
    // The policy is checked first, so a mismatch throws before any removal or update is written.
    SyncQueuedRun.requireCurrentPolicy(expected, current)
    val changes = checkpoint(directory, previousPaths, includes)
    // All removals are issued before any updates.
    changes.removals.forEach(remove)
    // Each entry is stored under the keys l and r, and a null side is written as an empty value.
    changes.updates.forEach { (path, entry) ->
      put(path, mapOf("l" to (entry.local ?: ""), "r" to (entry.remote ?: "")))
    }
  }

  companion object {
    inline fun run(
      mode: SyncPlan.Mode,
      options: SyncOptions,
      totals: SyncRunTotals,
      guard: () -> Unit,
      exchange: (Map<String, Any?>) -> Unit,
      checkLocal: (SyncPublicationRequirement) -> Unit,
      discover: (String) -> Pair<SyncDirectoryInventory, SyncDirectoryInventory>,
      runDirectory: (SyncDirectoryQueue.Batch, Int) -> SyncDirectoryRun,
      cleanLocal: (String) -> Unit,
      persistVerified: (String, SyncDirectoryRun) -> Unit,
      blockedCategories: () -> Any,
      onDeferred: (String) -> Unit = {},
      onDiscovering: (SyncDirectoryQueue.Batch, Int) -> Unit = { _, _ -> },
      createLocalDirectory: (String) -> Unit = {},
      createRemoteDirectory: (String) -> Unit = {}
    ) {
      guard()
      // Deleting empty folders or mirroring downloads needs atomic local publication up front,
      // before any folder is touched.
      if (options.deleteEmpty || mode == SyncPlan.Mode.MIRROR_DOWNLOAD) {
        checkLocal(SyncPublicationRequirement.ATOMIC)
      }
      if (options.deleteEmpty || mode == SyncPlan.Mode.MIRROR_UPLOAD) {
        exchange(SyncPublicationRequirement.ATOMIC.requestFields())
      }
      // begin is sent with zero totals because nothing has been discovered yet.
      exchange(mapOf("op" to "begin", "total" to 0, "totalBytes" to 0L))
      val discovery = SyncDirectoryQueue(options, SyncDirectoryBatches::valid)
      val plannedFolders = mutableListOf<Pair<String, Int>>()
      val localFolderCreations = mutableListOf<String>()
      val remoteFolderCreations = mutableListOf<String>()
      while (discovery.hasNext()) {
        guard()
        val directory = discovery.next()
        onDiscovering(directory, discovery.discoveredCount)
        val (local, remote) = discover(directory.path)
        // Children from both sides feed the queue, so a folder present on only one side is still
        // visited. The queue applies SyncDirectoryBatches::valid.
        discovery.discover(local.children.asSequence())
        discovery.discover(remote.children.asSequence())
        // Records the larger of the two file counts; for example, 3 local files and 7 remote files
        // gives 7.
        plannedFolders += directory.path to maxOf(local.files, remote.files)
        val creations = SyncDirectoryCreation.plan(mode, options, local.children, remote.children)
        localFolderCreations += creations.local
        remoteFolderCreations += creations.remote
      }
      // All folder creation happens after discovery is complete, local before remote, and before
      // any file batch runs.
      localFolderCreations.forEach {
        guard()
        createLocalDirectory(it)
      }
      remoteFolderCreations.forEach {
        guard()
        createRemoteDirectory(it)
      }
      // Sorts by path, with the file count breaking ties.
      plannedFolders.sortWith(compareBy({ it.first }, { it.second }))
      val deferredPasses = mutableListOf<Int>()
      // The first pass covers every folder, the second retries folders that still had deferred paths
      for (pass in 0 until 2) {
        // Pass 0 covers every folder index. Pass 1 covers only the indices that pass 0 left with
        // deferred paths.
        val sequence: Iterable<Int> = if (pass == 0) plannedFolders.indices else deferredPasses
        for (index in sequence) {
          val (folder, _) = plannedFolders[index]
          guard()
          // The ordinal is the folder's 1-based position in the sorted list, so a retried folder
          // keeps the same number.
          val ordinal = index + 1
          val result = try {
            runDirectory(SyncDirectoryQueue.Batch(folder, ordinal), plannedFolders.size)
          } catch (_: SyncDirectoryManifestUnavailable) {
            totals.recordDeferredDirectory()
            onDeferred(folder)
            continue
          }.also { check(it.execution.settled) { "Folder batch is incomplete" } }
          // Cleanup, batchEnd and persisting follow in this order, each behind a guard. Persisting
          // happens even when some paths were deferred, so verified work is kept.
          guard()
          cleanLocal(folder)
          guard()
          exchange(mapOf("op" to "batchEnd", "directory" to folder))
          guard()
          persistVerified(folder, result)
          if (result.execution.deferredPaths.isNotEmpty()) {
            // Paths still deferred after the retry make the folder count as a deferred directory.
            if (pass == 0) deferredPasses += index
            else {
              totals.recordDeferredDirectory()
              onDeferred(folder)
            }
          }
        }
      }
      guard()
      exchange(totals.finishFields() + ("blockedCategories" to blockedCategories()))
    }

    inline fun <Reply> prepare(
      directory: String,
      mode: SyncPlan.Mode,
      options: SyncOptions,
      exchange: (Map<String, Any?>) -> Reply,
      readLocal: () -> Map<String, SyncPlan.Entry>,
      readRemote: () -> Map<String, SyncPlan.Entry>,
      loadBaseline: () -> Map<String, SyncPlan.Seen>,
      includesRemote: (String) -> Boolean,
      includesBaseline: (String) -> Boolean,
      review: (List<SyncPlan.Action>) -> SyncRiskPolicy.ApprovedActions,
      checkLocal: (SyncPublicationRequirement) -> Unit
    ): SyncDirectoryRun {
      // A file change while the listings are read becomes SyncDirectoryManifestUnavailable, which
      // run catches to defer the whole folder.
      val (local, remote) = try {
        readLocal() to readRemote()
      } catch (source: SyncBatchFileChanged) {
        throw SyncDirectoryManifestUnavailable(source)
      }
      // Only the remote listing is filtered; local is used as read.
      val visibleRemote = remote.filterKeys { includesRemote(it) }
      // Keeps only baseline entries that sit directly in this directory and pass includesBaseline.
      val baseline = loadBaseline().filterKeys {
        SyncDirectoryBatches.direct(it, directory) && includesBaseline(it)
      }
      val proposed = SyncPlan.build(local, visibleRemote, baseline, mode)
      val decision = review(proposed)
      // Requirements come from the approved actions, not the proposed ones, so skipped actions
      // demand nothing.
      val requirements = publicationRequirements(decision.actions, options.deleteEmpty)
      if (requirements.first != SyncPublicationRequirement.NONE) {
        checkLocal(requirements.first)
      }
      if (requirements.second != SyncPublicationRequirement.NONE) {
        exchange(requirements.second.requestFields())
      }
      return SyncDirectoryRun(
        local = local,
        remote = visibleRemote,
        decision = decision,
        skippedCount = proposed.size - decision.actions.size,
        execution = SyncBatchRun(decision.actions, local, visibleRemote)
      )
    }

    /**
     * maxOf keeps the greater requirement under the type's ordering. For example, one plain upload
     * (CREATE) plus a remote action with an expected value (ATOMIC) yields NONE for local and
     * ATOMIC for remote.
     */
    fun publicationRequirements(
      actions: List<SyncPlan.Action>,
      deleteEmpty: Boolean
    ): Pair<SyncPublicationRequirement, SyncPublicationRequirement> {
      // With deleteEmpty set, both sides need ATOMIC even when the action list is empty.
      if (deleteEmpty) {
        return SyncPublicationRequirement.ATOMIC to SyncPublicationRequirement.ATOMIC
      }
      var local = SyncPublicationRequirement.NONE
      var remote = SyncPublicationRequirement.NONE
      actions.forEach { action ->
        val required = if (SyncBatches.isRemoval(action) || action.expected != null) {
          SyncPublicationRequirement.ATOMIC
        } else SyncPublicationRequirement.CREATE
        when (action.kind) {
          SyncPlan.Kind.DOWNLOAD, SyncPlan.Kind.COPY_LOCAL, SyncPlan.Kind.RECYCLE_LOCAL ->
            local = maxOf(local, required)
          SyncPlan.Kind.UPLOAD, SyncPlan.Kind.COPY_REMOTE, SyncPlan.Kind.RECYCLE_REMOTE ->
            remote = maxOf(remote, required)
        }
      }
      return local to remote
    }
  }
}
