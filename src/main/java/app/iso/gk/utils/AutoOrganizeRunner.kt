/*
 * Runs one pass of the auto-organize rules and moves the files they match. For each scan root, it
 * reads candidates from MediaStore, plus a folder walk when an all-files rule applies. Each file
 * goes to the first rule that matches it, and it is held back until its size and timestamp are
 * unchanged across two passes. Each rule's progress is kept in a local map, published as it
 * changes, and finally written to history, status and the debug log. The `observed` map carries
 * state between passes, and a companion mutex keeps passes from overlapping.
 */
package app.iso.gk.utils

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import app.iso.gk.model.MediaItemObj
import app.iso.gk.release.ReleaseCapabilities
import app.iso.gk.viewmodel.MoveMediaViewModel
import app.obvoto.shared.controls.DialogPlugin
import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.BasicFileAttributes
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.withLock

class AutoOrganizeRunner(private val context: Context, private val mover: MoveMediaViewModel) {
    /**
     * Size and modification time of each key from the previous pass; keys not processed in the
     * latest completed pass are dropped, so a file must be seen twice before it can move.
     */
    private val observed = mutableMapOf<String, Pair<Long, Long>>()
    /**
     * Any change in size or modification time gives a new key, e.g. "/x/a.jpg:2048:500" becomes
     * "/x/a.jpg:4096:510" after more data is written.
     */
    private fun key(m: MediaItemObj) = "${m.folderPath}/${m.nameRaw}:${m.size}:${m.dateModified}"

    /**
     * Holds the companion lock, so calls from any instance run one at a time; a non-null
     * manualRuleId limits the pass to that rule and returns the number of files moved.
     */
    suspend fun tick(manualRuleId: String? = null): Int = lock.withLock {
        withContext(WorkCoordinator.prioritized(Dispatchers.IO)) { check(manualRuleId) }
    }

    private suspend fun check(manualRuleId: String?): Int {
        if (!AutoOrganizeStore.enabled(context) || SettingsRestoreGate.active.get()) return 0
        // Automatic passes need the release capability; manual passes go ahead without it.
        if (manualRuleId == null && !ReleaseCapabilities.automaticOrganizerAllowed) return 0
        val eligible = AutoOrganizeStore.runnableRules(context).filter { manualRuleId == null || it.id == manualRuleId }
        // Without all-files access, nothing is scanned and each eligible rule gets a message
        // instead.
        if (!hasAllFilesAccess()) {
            eligible.forEach { AutoOrganizeActivity.progress(it.id, AutoOrganizeActivity.Progress(phase = "All files access needed", active = false)) }
            eligible.forEach { AutoOrganizeStore.status(context, it.id, "All files access needed. Open Auto-organize to grant access, then try again.") }
            return 0
        }
        // A manual pass copies the chosen rule with enabled set; the stored rule is not changed.
        val rules = if (manualRuleId == null) eligible else eligible.map { it.copy(enabled = true) }
        val status = rules.associate { it.id to AutoOrganizeActivity.Progress() }.toMutableMap()
        if (manualRuleId != null) rules.forEach { AutoOrganizeActivity.progress(it.id, status.getValue(it.id)) }

        // Stores the new progress of a rule and publishes it when it is worth showing.
        fun update(id: String, change: (AutoOrganizeActivity.Progress) -> AutoOrganizeActivity.Progress) {
            val value = change(status.getValue(id))
            status[id] = value
            // Automatic passes publish only rules that found files or hit an error, so idle rules
            // stay quiet.
            if (manualRuleId != null || value.found > 0 || value.error.isNotEmpty()) AutoOrganizeActivity.progress(id, value)
        }

        // Stays false if the loop leaves through an exception, including cancellation, which
        // selects the "Stopped" phase below.
        var finished = false
        val runStart = SystemClock.elapsedRealtime()
        var total = 0
        val confirmedMoves = AutoOrganizeStore.movedKeys(context).toMutableSet()
        // Seconds, to compare with dateModified, which is also in seconds.
        val now = System.currentTimeMillis() / 1000
        // Shared by all scan roots, so a file reached from overlapping roots is counted and
        // handled once.
        val processed = mutableSetOf<String>()
        if (rules.isNotEmpty()) DuplicateScanCompletion.success("${rules.size} rules", DialogPlugin.ORGANIZE.startedTitle())
        AutoOrganizeActivity.running(rules.isNotEmpty())
        try {
            for (src in AutoOrganizeRule.scanRoots(rules)) {
                if (!AutoOrganizeStore.enabled(context) || SettingsRestoreGate.active.get()) break
                // A failed query marks every rule on this source as errored and goes on to the
                // next root; cancellation is rethrown so it still stops the pass.
                val candidates = try {
                    query(src, rules)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    rules.filter { it.source == src }.forEach { r ->
                        update(r.id) { it.copy(error = "Cannot read source. Check media and folder access.") }
                        AutoOrganizeStore.status(context, r.id, "Cannot read source. Check media and folder access.")
                    }
                    continue
                }
                // Counting pass: each candidate adds one to its first matching rule; types 1 and 3
                // are image and video.
                val found = mutableMapOf<String, Int>()
                candidates.forEach { m ->
                    val r = rules.firstOrNull {
                        (it.allFiles || m.mediaType in listOf(1, 3)) && it.matches(m.folderPath.orEmpty(), m.nameRaw.orEmpty(), m.dateAdded)
                    } ?: return@forEach
                    if (key(m) !in processed) found[r.id] = (found[r.id] ?: 0) + 1
                }
                found.forEach { (id, n) ->
                    update(id) { it.copy(found = it.found + n) }
                }
                // Keeps rules in the order their first file was met.
                val groups = LinkedHashMap<AutoOrganizeRule, MutableList<MediaItemObj>>()
                for (m in candidates) {
                    BackgroundWorkPriority.checkpoint()
                    if (!AutoOrganizeStore.enabled(context)) break
                    currentCoroutineContext().ensureActive()
                    val r = rules.firstOrNull {
                        (it.allFiles || m.mediaType in listOf(1, 3)) && it.matches(m.folderPath.orEmpty(), m.nameRaw.orEmpty(), m.dateAdded)
                    } ?: continue
                    val k = key(m)
                    // add returns false when another root already handled this file.
                    if (!processed.add(k)) continue
                    // put stores the current size and time and returns what the previous pass saw,
                    // or null on first sighting.
                    val previous = observed.put(k, m.size to m.dateModified)
                    if (MoveQueue.isReserved(m.id)) {
                        update(r.id) { it.copy(waiting = it.waiting + 1, phase = "Waiting for another file operation", active = false, waitReason = "Waiting for another file operation") }
                        continue
                    }
                    if (manualRuleId == null && AutoOrganizeConflictSkips.contains(context, r, m)) {
                        update(r.id) { it.copy(skipped = it.skipped + 1) }
                        continue
                    }
                    // Already-moved keys are skipped, as are zero-size files unless the rule takes
                    // all files.
                    if (k in confirmedMoves || AutoOrganizeStore.wasMoved(context, k) || m.size <= 0L && !r.allFiles) {
                        update(r.id) { it.copy(skipped = it.skipped + 1) }
                        continue
                    }
                    // A file is moved only once its size and timestamp are unchanged since the previous check.
                    if (now - m.dateModified < 3L || previous != (m.size to m.dateModified)) {
                        // Example: with dateModified 100 and now 102, the gap of 2 is under 3 and
                        // the file waits; on first sighting previous is null, so it also waits,
                        // and it moves on a later pass if the pair is unchanged.
                        update(r.id) { it.copy(waiting = it.waiting + 1, phase = "Waiting for files to finish writing", active = false, waitReason = "Waiting for files to finish writing") }
                        AutoOrganizeStore.status(context, r.id, "Checking that ${m.nameRaw} has finished writing…")
                        continue
                    }
                    // Re-checked per file, since the capability can change mid-pass; break ends
                    // this root's loop.
                    if (manualRuleId == null && !ReleaseCapabilities.automaticOrganizerAllowed) break
                    // Rules edited since this check started are left alone.
                    if (AutoOrganizeStore.rules(context).any { it == eligible.firstOrNull { o -> o.id == r.id } }) {
                        groups.getOrPut(r) { mutableListOf() }.add(m)
                    }
                }
                // Each rule's files move in one call. `before` is captured first because the
                // callback's counts are added to it, so they are running totals for this call.
                groups.forEach { (r, items) ->
                    val before = status.getValue(r.id)
                    val result = mover.moveOrganizerMatches(
                        items, r.destination, foreground = manualRuleId != null,
                        {
                            // True only while the organizer is on, automatic runs are still
                            // allowed, and the rule matches the one this pass started with.
                            AutoOrganizeStore.enabled(context) &&
                                (manualRuleId != null || ReleaseCapabilities.automaticOrganizerAllowed) &&
                                AutoOrganizeStore.rules(context).any { it == eligible.firstOrNull { o -> o.id == r.id } }
                        },
                        sourceAllowed = { m -> r.matches(m.folderPath.orEmpty(), m.nameRaw.orEmpty(), m.dateAdded) },
                        currentFile = { path, destination -> update(r.id) { it.copy(currentFile = path, destination = destination) } },
                    ) { count, skipped, phase ->
                        update(r.id) { it.copy(moved = before.moved + count, skipped = before.skipped + skipped, phase = phase) }
                    }
                    AutoOrganizeConflictSkips.record(context, r, result.conflictSkipped)
                    total += result.moved
                    // Failed counts files neither moved nor skipped, floored at 0; e.g. 10 items,
                    // 7 moved and 2 skipped give 1 failed.
                    update(r.id) { it.copy(failed = it.failed + if (!result.canceled) maxOf(items.size - result.moved - result.skipped, 0) else 0) }
                    // Throwing leaves finished false, so every rule ends as "Stopped".
                    if (result.canceled) throw CancellationException("Auto-organize move canceled")
                }
            }
            finished = true
        } finally {
            status.keys.forEach { id ->
                update(id) {
                    it.copy(
                        phase = when {
                            !finished -> "Stopped · completed moves retained"
                            it.error.isNotEmpty() -> it.error
                            it.failed > 0 -> "Needs attention · ${it.failed} could not move"
                            it.waiting > 0 -> it.waitReason
                            it.found == 0 -> "No matching files found in this check"
                            it.moved + it.skipped < it.found -> "Stopped before all files were processed"
                            else -> "Check finished"
                        },
                        active = false,
                    )
                }
            }
            status.forEach { (id, progress) ->
                if (manualRuleId == null && progress.found == 0 && progress.error.isEmpty()) return@forEach
                // The label is joined directly before the found count, with no separator.
                val label = rules.firstOrNull { it.id == id }?.let { if (it.allFiles) "All files" else it.keyword }
                AutoOrganizeHistory.record(context, progress.phase, "${label.orEmpty()}${progress.found} found · ${progress.moved} moved · ${progress.waiting} waiting · ${progress.failed} failed")
                AutoOrganizeStore.status(context, id, "${progress.found} found · ${progress.moved} moved · ${progress.waiting} waiting · ${progress.failed} failed · ${progress.phase}")
                LibraryDebugLog.mark(context, "organizer.check", "rule=$id found=${progress.found} moved=${progress.moved} waiting=${progress.waiting} failed=${progress.failed} skipped=${progress.skipped} elapsedMs=${SystemClock.elapsedRealtime() - runStart}")
            }
            // The completion notice needs a finished pass with a moved file or a manual run, and
            // every rule clean and fully processed.
            if (finished && rules.isNotEmpty() && (total > 0 || manualRuleId != null) && status.values.all { it.error.isEmpty() && it.failed == 0 && it.waiting == 0 && it.moved + it.skipped >= it.found })
                DuplicateScanCompletion.success("$total files moved", "Auto-organize complete")
            AutoOrganizeActivity.running(false)
        }
        // Not reached when the pass throws, so observed then keeps its older entries.
        observed.keys.retainAll(processed)
        return total
    }

    /**
     * Returns the candidates under one scan root that at least one rule matches.
     */
    private suspend fun query(folder: String, rules: List<AutoOrganizeRule>): List<MediaItemObj> {
        val uri = MediaStore.Files.getContentUri("external")
        val projection = arrayOf(MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.DISPLAY_NAME, MediaStore.Files.FileColumns.SIZE, MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MIME_TYPE, MediaStore.Files.FileColumns.DATE_ADDED, MediaStore.Files.FileColumns.DATE_MODIFIED)
        // The backslash is escaped before % and _ so LIKE matches the folder literally; "/a_b/"
        // gives "/a\_b", searched as "/a\_b/%".
        val pattern = folder.trimEnd('/').replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")
        // Subfolders are scanned only if a rule whose source is exactly this folder includes them.
        val recursive = rules.any { it.source.trimEnd('/') == folder.trimEnd('/') && it.includeSubfolders }
        // All-files mode drops the image/video type filter and adds the folder walk below.
        val all = rules.any { it.allFiles && (it.covers(folder) || AutoOrganizeRule.within(it.source, folder)) }
        val selection = "${MediaStore.Files.FileColumns.DATA} LIKE ? ESCAPE '\\'" +
            (if (all) "" else " AND ${MediaStore.Files.FileColumns.MEDIA_TYPE} IN (${MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE},${MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO})") +
            (if (Build.VERSION.SDK_INT >= 29) " AND ${MediaStore.Files.FileColumns.IS_PENDING}=0" else "") +
            (if (Build.VERSION.SDK_INT >= 30) " AND ${MediaStore.MediaColumns.IS_TRASHED}=0" else "")
        val out = mutableListOf<MediaItemObj>()
        (context.contentResolver.query(uri, projection, selection, arrayOf("${pattern}/%"), "") ?: error("Source query unavailable")).use { c ->
            while (c.moveToNext()) {
                currentCoroutineContext().ensureActive()
                val path = c.getString(1) ?: continue
                // In all-files mode, rows whose path is missing, is a symlink or is not a regular
                // file are dropped.
                if (all && (!File(path).isFile || Files.isSymbolicLink(File(path).toPath()))) continue
                val parent = File(path).parent ?: continue
                if (RecyclePathPolicy.contains(parent)) continue
                // Non-recursive scans keep only direct children of the folder.
                if (!recursive && parent != folder.trimEnd('/')) continue
                val name = c.getString(2).orEmpty()
                // Uses the same type and rule test as check, with parent, name and date added
                // taken from the cursor.
                if (!rules.any {
                    (it.allFiles || c.getInt(4) in listOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO)) && it.matches(parent, name, c.getLong(6))
                }) continue
                // Column indexes follow the projection order: id, data, name, size, type, mime,
                // added, modified.
                out += MediaItemObj(c.getLong(0), ContentUris.withAppendedId(uri, c.getLong(0)), c.getString(2), File(parent).name, parent, c.getLong(3), c.getInt(4), c.getString(5), dateAdded = c.getLong(6), dateModified = c.getLong(7))
            }
        }
        if (all) {
            // Files the media index does not know yet are found by walking the folder.
            val seen = out.mapTo(hashSetOf()) { "${it.folderPath}/${it.nameRaw}" }
            val root = File(folder)
            // The thrown error is caught in check and reported as an unreadable source.
            if (!root.isDirectory || !root.canRead()) error("Source folder is unavailable")
            root.walkTopDown()
                .onEnter { dir ->
                    when {
                        // Recycle-bin and symlinked directories are never entered, and the root
                        // itself always is.
                        RecyclePathPolicy.contains(dir.path) || Files.isSymbolicLink(dir.toPath()) -> false
                        dir == root -> true
                        // A subfolder is entered only if some all-files rule covers it without
                        // excluding it, and it is not inside that rule's own destination when the
                        // destination lies within the source.
                        !recursive -> false
                        else -> rules.any { it.allFiles && !it.excludes(dir.path) && (it.covers(dir.path) || AutoOrganizeRule.within(it.source, dir.path)) && (!AutoOrganizeRule.within(it.destination, it.source) || !AutoOrganizeRule.within(dir.path, it.destination)) }
                    }
                }
                .onFail { _, e -> throw e }
                .forEach { file ->
                currentCoroutineContext().ensureActive()
                if (!file.isFile || Files.isSymbolicLink(file.toPath()) || file.path in seen) return@forEach
                // Converted to seconds to match the MediaStore dates.
                val modified = file.lastModified() / 1000
                // Falls back to the modification time when creation time cannot be read.
                val added = runCatching { Files.readAttributes(file.toPath(), BasicFileAttributes::class.java).creationTime().toMillis() / 1000 }.getOrDefault(modified)
                if (rules.none { it.allFiles && it.matches(file.parent.orEmpty(), file.name, added) }) return@forEach
                val content = Uri.fromFile(file)
                val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase())
                seen += file.path
                // MediaIdentity gives an id for files with no MediaStore row; the type codes 1, 2,
                // 3 and 0 follow MediaStore's image, audio, video and none.
                out += MediaItemObj(MediaIdentity.externalId(content.toString()), content, file.name, file.parentFile?.name, file.parent, file.length(),
                    when { mime?.startsWith("image/") == true -> 1; mime?.startsWith("audio/") == true -> 2; mime?.startsWith("video/") == true -> 3; else -> 0 },
                    mime, dateAdded = added, dateModified = modified)
            }
        }
        return out
    }

    /**
     * One lock for every instance, so overlapping passes cannot reserve or move the same files.
     */
    companion object { private val lock = Mutex() }
}
