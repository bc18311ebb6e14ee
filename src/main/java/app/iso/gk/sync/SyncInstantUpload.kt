/*
 * Watches the local folders that have the instant option and starts a sync run for one of them
 * soon after its files change. A repeating check on a single worker thread runs every 3 seconds.
 * It first tries to start a pending follow-up for a mapping marked by afterMove or renamed.
 * Otherwise it rebuilds the set of watched directories, opens or closes one FileObserver per
 * directory, and queues an instant run for the first ready source whose peer is online. Observers
 * report changes from their own threads into the shared changes tracker. start must come first;
 * stop drops the run token and closes every watcher.
 */
package app.iso.gk.sync

import android.content.Context
import android.os.FileObserver
import android.os.SystemClock
import app.iso.gk.utils.SettingsRestoreGate
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import org.json.JSONObject

object SyncInstantUpload {
    /**
     * One watched directory of a source; relative is its path below the source root and is empty
     * for the root itself. Equality covers the whole Source, so a changed revision or options
     * makes it a different watch.
     */
    private data class Watch(
        val source: Source,
        val directory: File,
        val relative: String
    )
    /**
     * A local, non-received instant folder of one peer; revision comes from the peer's
     * folderOffers entry and is empty when there is none.
     */
    private data class Source(
        val peer: String,
        val id: String,
        val path: String,
        val remote: String,
        val revision: String,
        val options: SyncOptions
    )

    /**
     * Except changes and the volatile fields, the mutable state below is read and written only by
     * tasks on this thread, so it needs no lock.
     */
    private val worker = Executors.newSingleThreadScheduledExecutor()
    private val watchers = mutableMapOf<Watch, FolderObserver>()
    /**
     * Also written from FileObserver threads, so every access is wrapped in synchronized(changes).
     */
    private val changes = SyncInstantChanges<Source>()
    private val followUps = SyncInstantChanges<SyncRunEligibility.Key>()
    private val changedMappings = mutableSetOf<SyncRunEligibility.Key>()
    /**
     * Earliest elapsedRealtime at which a failed follow-up for a mapping may be tried again.
     */
    private val retryFollowUpAfter = mutableMapOf<SyncRunEligibility.Key, Long>()
    @Volatile
    private var run: Any? = null
    private var task: ScheduledFuture<*>? = null
    /**
     * At most one follow-up is in flight at a time; finish clears this.
     */
    private var followUpRunning = false
    @Volatile
    private var watchedDirectories: Set<String> = emptySet()
    /** The start whose first check has run; worker thread only. */
    private var checkedRun: Any? = null

    /**
     * Marks a mapping for a follow-up run and drops any pending retry delay, so it can go as soon
     * as followUps reports it ready.
     */
    fun afterMove(key: SyncRunEligibility.Key) {
        worker.execute {
            changedMappings.add(key)
            retryFollowUpAfter.remove(key)
            followUps.changed(key, SystemClock.elapsedRealtime())
        }
    }

    fun renamed(context: Context, paths: List<String>) {
        // Returns before any work when there is nothing to match or no start is active.
        if (paths.isEmpty() || run == null) return
        val app = context.applicationContext
        worker.execute {
            if (!DeviceSync.enabled(app)) return@execute
            val now = SystemClock.elapsedRealtime()
            // Only folders that are runnable with path checks, have the instant option and contain
            // one of the paths count; received folders get a follow-up, the others record a change
            // on their source.
            SyncPeers.views(DeviceSync.config(app)).forEach { peer ->
                val eligible = SyncRunnableFolders.ids(
                    peer,
                    checkPaths = true
                )
                SyncFolders.list(peer).filter { it.id in eligible }.forEach { candidate ->
                    candidate
                        .takeIf { SyncOptionsJson.effective(peer, it).instant }
                        ?.takeIf { syncLocalEditTouchesFolder(it.path, paths) }
                        ?.let { folder ->
                            if (folder.received) {
                                afterMove(SyncRunEligibility.Key(SyncPeers.selected(peer), folder.id))
                            } else {
                                val source = watchSource(peer, folder) ?: return@let
                                synchronized(changes) { changes.changed(source, now) }
                            }
                        }
                }
            }
        }
    }

    // Favorites and pinned folders react to any metadata change; other
    // folders only when one of the paths lies inside them.
    fun metadataChanged(context: Context, paths: Collection<String>) {
        val app = context.applicationContext
        // Only peers with the favorites category enabled are considered here.
        worker.execute { if (run == null || !DeviceSync.enabled(app)) return@execute
            val now = SystemClock.elapsedRealtime()
            SyncPeers.views(DeviceSync.config(app))
                .filter { SyncCategories.enabled(it, "favorites") }
                .forEach { peer ->
                val eligible = SyncRunnableFolders.ids(peer).toSet()
                SyncFolders.list(peer).filter { it.id in eligible }.forEach { folder ->
                    watchSource(peer, folder)?.takeIf {
                            folder.tool in setOf("favorites", "pinned") ||
                                syncLocalEditTouchesFolder(it.path, paths)
                        }
                        ?.let { source ->
                            synchronized(changes) { changes.changed(source, now) }
                        }
                }
            }
        }
    }

    @Synchronized
    fun start(context: Context) {
        // A second start while the schedule exists does nothing.
        if (task != null) return
        val app = context.applicationContext
        val active = Any()
        run = active
        // Fixed delay of 3 seconds with the first check at once; failures are logged inside the
        // task so an exception does not end the repeating schedule.
        task = worker.scheduleWithFixedDelay({
            if (run !== active) return@scheduleWithFixedDelay
            runCatching { check(app, active) }.onFailure {
                SyncDiagnostics.event("instant.watch_failed", error = it)
            }
        }, 0, 3, TimeUnit.SECONDS)
    }

    @Synchronized
    fun stop() {
        // Clearing the token first makes ticks and tasks already queued return without effect.
        run = null
        task?.cancel(false)
        task = null
        // Cleanup runs on the worker, after any task already queued there; followUps and
        // changedMappings are kept.
        worker.execute {
            watchers.values.forEach(FolderObserver::close)
            watchers.clear()
            watchedDirectories = emptySet()
            synchronized(changes) { changes.retain(emptySet()) }
        }
    }

    /**
     * Returns null for received folders and for folders without the instant option.
     */
    private fun watchSource(peer: JSONObject, folder: SyncFolders.Folder): Source? {
        val options = SyncOptionsJson.effective(peer, folder)
        return folder
            .takeIf { !it.received && options.instant }
            ?.let {
                val offer = peer.optJSONObject("folderOffers")
                    ?.optJSONObject(it.id)
                Source(
                    SyncPeers.selected(peer), it.id, it.path, it.remoteId,
                    offer?.optString("revision").orEmpty(), options
                )
            }
    }

    private fun check(context: Context, active: Any) {
        // A tick that starts a follow-up skips the watcher pass and the instant run.
        if (scheduleFollowUp(context, active)) return
        val wanted = mutableSetOf<Watch>()
        if (DeviceSync.folderAccessAllowed && DeviceSync.enabled(context)) {
            SyncPeers.views(DeviceSync.config(context)).forEach { peer ->
                val eligible = SyncRunnableFolders.ids(peer).toSet()
                SyncFolders.list(peer).filter { it.id in eligible }
                    .forEach { folder ->
                        watchSource(peer, folder)
                            ?.let { visit(it, wanted, File(it.path), "") }
                    }
            }
        }
        // Because Watch includes its Source, a changed revision or options closes the old
        // observer, and the pass below opens a new one.
        watchers.keys.filterNot(wanted::contains).forEach {
            watchers.remove(it)?.close()
        }
        watchedDirectories = wanted.mapTo(mutableSetOf<String>()) { it.directory.path }
        wanted.forEach { watch ->
            if (watch !in watchers) FolderObserver(watch).also {
                it.startWatching()
                watchers[watch] = it
                // A folder first watched after the start's first check (newly accepted, or its pair changed) may already
                // hold files added before its watcher existed: they count as a change, so they go over too.
                if (checkedRun === active && watch.relative.isEmpty()) synchronized(changes) { changes.changed(watch.source, SystemClock.elapsedRealtime()) }
            }
        }
        // Set after the first pass, so watchers opened on a start's first check do not count their
        // existing files as a change.
        checkedRun = active
        val sources = wanted.mapTo(mutableSetOf<Source>()) { it.source }
        val online = SyncPairing.online.value.orEmpty()
        val ready = synchronized(changes) {
            // Forgets changes of sources that are no longer watched; while a transfer or queue is
            // active this returns from check with changes kept for a later tick.
            changes.retain(sources)
            if (DeviceSync.isTransferring || SyncRunQueue.active) return
            val now = SystemClock.elapsedRealtime()
            // Only the first ready source whose peer is online is taken, so at most one instant
            // run is queued per tick.
            sources.firstNotNullOfOrNull { source ->
                if (online[source.peer] != true) return@firstNotNullOfOrNull null
                changes.ready(source, now)?.let { source to it }
            }
        } ?: return
        // The start happens in a separate task, which checks the token, the restore gate, access,
        // the queue, transfers and the peer's online state again.
        worker.execute {
            if (run == active && !SettingsRestoreGate.active.get() &&
                DeviceSync.folderAccessAllowed &&
                !SyncRunQueue.active && !DeviceSync.isTransferring &&
                SyncPairing.online.value?.get(ready.first.peer) == true
            ) {
                val current = synchronized(changes) {
                    changes.ready(ready.first, SystemClock.elapsedRealtime())
                }
                // Skip when the change was consumed or replaced meanwhile.
                if (current !== ready.second) return@execute
                // The predicate lets the queue confirm the folder still maps to the same source.
                // The change is consumed only if startInstant returns normally; on an exception it
                // stays and is tried on a later tick.
                runCatching {
                    SyncRunQueue.startInstant(context, ready.first.peer, ready.first.id) { cfg, folder ->
                        watchSource(cfg, folder) == ready.first
                    }
                    synchronized(changes) { changes.consume(ready.first, ready.second) }
                }.onFailure {
                    SyncDiagnostics.event("instant.queue_deferred", error = it)
                }
            }
        }
    }

    /**
     * Recursively adds a Watch for each included directory; for example root /a with subfolder b/c
     * gives relatives "", "b" and "b/c". A directory that is not its own canonical path is
     * skipped, and so is everything below it.
     */
    private fun visit(source: Source, wanted: MutableSet<Watch>, dir: File, relative: String) {
        // Symlinked directories are not followed.
        if (!dir.isDirectory || dir.canonicalPath != dir.absolutePath ||
            !SyncInstantChanges.includesDirectory(relative, source.options)
        ) return
        wanted.add(Watch(source, dir, relative))
        if (!source.options.excludeSubfolders) {
            dir.listFiles()?.filter(File::isDirectory)?.forEach {
                visit(source, wanted, it, childPath(relative, it.name))
            }
        }
    }

    /**
     * Returns true only when it queued a follow-up. A mapping must belong to a known, online peer
     * and be past its retry time (now 9000 against a retry time of 10000 skips it). It also needs
     * a ready change in followUps and a folder that is still listed and runnable.
     */
    private fun scheduleFollowUp(context: Context, active: Any): Boolean {
        if (followUpRunning || changedMappings.isEmpty() || !DeviceSync.enabled(context) ||
            !DeviceSync.folderAccessAllowed || DeviceSync.isTransferring ||
            SyncRunQueue.active
        ) return false
        val now = SystemClock.elapsedRealtime()
        val online = SyncPairing.online.value.orEmpty()
        val config = DeviceSync.config(context)
        val peers = SyncPeers.ids(config)
        val ready = changedMappings.firstNotNullOfOrNull { key ->
            if (online[key.peerId] != true || key.peerId !in peers ||
                now < (retryFollowUpAfter[key] ?: 0L)
            ) return@firstNotNullOfOrNull null
            val change = followUps.ready(key, now) ?: return@firstNotNullOfOrNull null
            val peer = SyncPeers.view(config, key.peerId)
            val folder = SyncFolders.list(peer).firstOrNull { it.id == key.mappingId }
                ?: return@firstNotNullOfOrNull null
            if (key.mappingId !in SyncRunnableFolders.ids(
                    peer,
                    listOf(folder.id)
                )
            ) return@firstNotNullOfOrNull null
            Triple(key, change, folder)
        } ?: return false
        val (key, change, folder) = ready
        // Set before queuing, so the next tick cannot start a second follow-up.
        followUpRunning = true
        worker.execute {
            if (run == active && !DeviceSync.isTransferring &&
                !SyncRunQueue.active && DeviceSync.enabled(context)
            ) runCatching {
                // Received folders ask the peer to run remotely; the others start a local queue
                // run; both report through finish.
                if (folder.received) {
                    DeviceSync.requestRemoteRun(
                        context,
                        key.peerId,
                        listOf(runRequestTarget(folder))
                    ) { error ->
                        finish(key, change, context, error == null)
                    }
                } else {
                    SyncRunQueue.start(context, key.peerId, listOf(key.mappingId)) {
                        finish(key, change, context, it)
                    }
                }
            }.onFailure {
                SyncDiagnostics.event("instant.follow_up_deferred", error = it)
                finish(key, change, context, false)
            } else {
                // When the token or state changed meanwhile, this counts as a failure, so the
                // retry delay applies.
                finish(key, change, context, false)
            }
        }
        return true
    }

    /**
     * Runs on the worker; success removes the mapping only when consume accepts this change.
     * Otherwise a newer change for that mapping is still tracked and the mapping stays for another
     * follow-up; failure delays retries by SyncRetry.delay.
     */
    private fun finish(
        key: SyncRunEligibility.Key, change: SyncInstantChanges.Change,
        context: Context, success: Boolean
    ) {
        worker.execute {
            followUpRunning = false
            if (success) {
                if (followUps.consume(key, change)) changedMappings.remove(key)
                retryFollowUpAfter.remove(key)
            } else {
                retryFollowUpAfter[key] =
                    SystemClock.elapsedRealtime() + SyncRetry.delay(context)
            }
        }
    }

    /**
     * Joins relative paths: "" and "x" give "x", "a" and "x" give "a/x".
     */
    private fun childPath(parent: String, name: String) =
        if (parent.isEmpty()) name else "$parent/$name"

    /**
     * One observer per Watch; onEvent runs on the FileObserver thread, not on the worker.
     */
    private class FolderObserver(private val watch: Watch) : FileObserver(
        watch.directory.path,
        CREATE or CLOSE_WRITE or MOVED_FROM or MOVED_TO or DELETE
    ) {
        @Volatile
        private var alive = true

        fun close() {
            // Cleared before stopWatching so events delivered late are ignored.
            alive = false
            stopWatching()
        }

        override fun onEvent(event: Int, path: String?) {
            if (!alive || path == null) return
            val relative = childPath(watch.relative, path)
            // Events that SyncDirectoryBatches.direct rejects for this watch's relative path are
            // ignored.
            if (!SyncDirectoryBatches.direct(relative, watch.relative)) return
            val child = File(watch.directory, path)
            // A written file is never a directory; deleted entries are
            // recognised through the known watched directories.
            val directory = event and CLOSE_WRITE == 0 &&
                (child.path in watchedDirectories || child.isDirectory)
            val included = if (directory) {
                SyncInstantChanges.includesDirectory(relative, watch.source.options)
            } else {
                SyncInstantChanges.includesFile(relative, watch.source.options)
            }
            // alive is checked again inside the lock, so an event that raced with stop cannot
            // record a change after stop has emptied changes.
            if (included) synchronized(changes) {
                if (alive) changes.changed(watch.source, SystemClock.elapsedRealtime())
            }
        }
    }
}
