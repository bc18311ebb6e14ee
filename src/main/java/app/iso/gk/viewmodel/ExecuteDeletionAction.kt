package app.iso.gk.viewmodel

import android.app.Application
import android.content.Context
import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.DuplicateActivityHistory
import app.iso.gk.utils.LibraryDebugLog
import app.iso.gk.utils.RecycleBinUtil
import app.iso.gk.utils.RecycleOperationPendingException
import app.iso.gk.utils.TransferProgress
import app.iso.gk.utils.currentMediaLocation
import app.iso.gk.utils.deleteFromRecycleBin
import app.iso.gk.utils.moveMediaToRecycleBin
import java.io.File
import java.io.FileNotFoundException
import kotlin.coroutines.cancellation.CancellationException
import kotlin.jvm.internal.Ref

/**
 * Applies the chosen deletions for a set of duplicate groups: the entries whose keys are in
 * `chosen` are kept and every other entry is recycled or permanently deleted. The caller owns
 * `removed`, `recycledKeys`, `changedMedia`, `failed` and `reasons`, which are updated in place so
 * progress and results are visible outside. `current` and `total` are only read to build progress
 * figures.
 */
internal class ExecuteDeletionAction(
    private val groups: List<List<DuplicateFinderViewModel.Entry>>,
    private val progressId: Long,
    private val viewModel: DuplicateFinderViewModel,
    private val removed: MutableSet<String>,
    private val recycledKeys: MutableList<String>,
    private val changedMedia: MutableList<MediaItemObj>,
    private val current: DuplicateFinderViewModel.State,
    private val outcome: String,
    private val total: Int,
    private val failed: Ref.IntRef,
    private val chosen: Set<String>,
    private val reasons: LinkedHashMap<String, Int>,
) {
    /**
     * Works through groups in order and checks the stop flag before each group, after rebinding,
     * before each victim and before each mutation. Returning early leaves completed deletions in
     * place and does not count the skipped files as failed.
     */
    suspend fun run() {
        for (g in groups) {
            if (viewModel.executeDeletionStopping(progressId)) return

            // Resolve each row to the file currently at its recorded location;
            // it may have been deleted, replaced or moved since the scan.
            // Everything after this works with `g`.
            val bindingErrors = LinkedHashMap<String, String>()
            // Rebinding never drops a row: when the lookup throws or returns null, the original
            // entry is kept and a binding error is stored under its key, so `validationFailure`
            // returns that message before touching storage.
            val g = g.map { entry ->
                val current = try {
                    currentMediaLocation(viewModel.getApplication<Application>(), entry.media)
                } catch (_: Exception) {
                    null
                }
                if (current == null) {
                    bindingErrors[entry.fingerprint.key] =
                        "File is missing or unreadable"
                    entry
                } else {
                    // A row that crossed the Recycle Bin boundary still takes its new location,
                    // but the stored error blocks it, because the recycle and permanent-delete
                    // branches below are chosen from the bound media.
                    if (RecycleBinUtil.isRecycleBinMedia(current) !=
                        RecycleBinUtil.isRecycleBinMedia(entry.media)) {
                        bindingErrors[entry.fingerprint.key] =
                            "File entered or left the Recycle Bin since this scan. Scan again."
                    }
                    entry.copy(media = current)
                }
            }
            // Rebinding can be slow for large groups, so the stop flag is checked again before any
            // validation starts.
            if (viewModel.executeDeletionStopping(progressId)) return

            TransferProgress.verifying(progressId)
            viewModel.reportDeletionProgress(
                current = current,
                removed = removed,
                failed = failed,
                total = total,
                phase = "Checking kept copies…"
            )
            // A keeper is itself a file on disk — revalidate it the same way
            // as a victim. If the kept copy has vanished or changed, NOTHING
            // in this group may be deleted.
            val keeperProblem = g.filter { it.fingerprint.key in chosen }
                .firstNotNullOfOrNull {
                    // Evaluated once per group. It stops at the first failing keeper, so only that
                    // keeper's reason is reported. A group with no keepers yields null here and is
                    // caught by the `hasKeeper` check instead.
                    viewModel.validationFailure(bindingErrors, it)
                }
            viewModel.debug(
                "delete.keeper_check",
                "failure=${keeperProblem ?: "none"}"
            )
            // Victims are processed in group order. Each one goes through reporting, validation,
            // mutation and then a final progress update.
            for (e in g.filter { it.fingerprint.key !in chosen }) {
                if (viewModel.executeDeletionStopping(progressId)) return
                // The label falls back from the folder path to the folder name and then to a fixed
                // text. It is used only in the progress phase.
                val where = e.media.folderPath?.takeIf { it.isNotBlank() }
                    ?: e.media.folderName?.takeIf { it.isNotBlank() }
                    ?: "File location unavailable"
                // Media already in the Recycle Bin is deleted permanently rather than recycled,
                // and the target is relabelled to match.
                val recycleOperation = RecycleBinUtil.isRecycleBinMedia(e.media)
                val dir = if (e.media.isAudio) RecycleBinUtil.audioRecycleDirectory()
                    else RecycleBinUtil.getRecycleBinDirectory()
                TransferProgress.file(progressId, e.media, dir.path)
                if (recycleOperation) {
                    TransferProgress.target(progressId, "Permanent deletion")
                }
                TransferProgress.verifying(progressId)
                viewModel.reportDeletionProgress(
                    current = current,
                    removed = removed,
                    failed = failed,
                    total = total,
                    phase = "Checking — $where\n${e.media.nameRaw ?: e.media.name}"
                )
                // A victim needs a keeper of the same kind. For example, a kept image does not
                // cover a video in the same group.
                val hasKeeper = g.any {
                    it.fingerprint.key in chosen &&
                        viewModel.kind(it) == viewModel.kind(e)
                }
                // Checks run in a fixed order: missing keeper, then keeper failure, then the
                // victim's own validation. The victim is revalidated, which may require decoding,
                // only after both keeper checks pass.
                val failureReason = when {
                    !hasKeeper ->
                        "No kept copy of the same file type"
                    keeperProblem != null ->
                        "Kept copy: $keeperProblem"
                    else -> viewModel.validationFailure(bindingErrors, e)
                }
                // This is the last stop check before storage is changed. Stopping here records no
                // failure for this file.
                if (viewModel.executeDeletionStopping(progressId)) return
                if (failureReason != null) {
                    viewModel.recordDeletionFailure(failed, reasons, e, failureReason)
                } else {
                    try {
                        TransferProgress.start(progressId)
                        viewModel.debug("delete.file.start", "id=${e.media.id}")
                        // Filled only by the callback from `moveMediaToRecycleBin`. It stays empty
                        // for permanent deletes.
                        var recycleKey = ""
                        val permanentCopy = RecycleBinUtil.isRecycleBinMedia(e.media)
                        // A permanent delete has no recycle key; record it under the
                        // location it was recycled from, when that is known.
                        val recycleArchivePath = viewModel.getApplication<Application>()
                            .getSharedPreferences("recycle_origins", Context.MODE_PRIVATE)
                            .getString(e.media.uri.toString(), null)
                            ?: viewModel.getApplication<Application>()
                                .getSharedPreferences("recycle_origins", Context.MODE_PRIVATE)
                                .getString(File(e.media.folderPath ?: "", e.media.nameRaw ?: e.media.name).absolutePath, null)
                        // Only a permanent delete with a known origin is rewritten. For example,
                        // an origin of "/storage/emulated/0/DCIM/a.jpg" gives folderPath
                        // "/storage/emulated/0/DCIM" and name "a.jpg".
                        val historyMedia = if (permanentCopy && recycleArchivePath != null) {
                            e.media.copy(
                                folderPath = java.io.File(recycleArchivePath).parent,
                                name = java.io.File(recycleArchivePath).name
                            )
                        } else e.media
                        val success = if (RecycleBinUtil.isRecycleBinMedia(e.media)) {
                            deleteFromRecycleBin(viewModel.getApplication<Application>(), e.media)
                        } else {
                            moveMediaToRecycleBin(
                                viewModel.getApplication<Application>(),
                                e.media,
                                source = "duplicates"
                            ) { recycleKey = it }
                        }
                        // A false result counts as a failure and leaves `removed` unchanged, so
                        // `fileDone` reports this file as not done.
                        if (!success) {
                            viewModel.recordDeletionFailure(
                                failed,
                                reasons,
                                e,
                                "Storage rejected the deletion"
                            )
                        } else {
                            // The key is added before the history is written, so a history error
                            // cannot undo the success count.
                            removed.add(e.fingerprint.key)
                            // History is written against the first keeper of the same kind. runCatching means a
                            // history error can't turn a completed delete into a failure.
                            g.firstOrNull {
                                it.fingerprint.key in chosen &&
                                    viewModel.kind(it) == viewModel.kind(e)
                            }?.let { keeper ->
                                runCatching { DuplicateActivityHistory.recordPair(viewModel.getApplication<Application>(), viewModel.scanLabel, keeper.media, historyMedia, permanentCopy, recycleKey) }
                            }
                            // Only recycle moves that produced a key are added to `recycledKeys`.
                            // Permanent deletes are never added.
                            if (!permanentCopy && recycleKey.isNotBlank()) {
                                recycledKeys.add(recycleKey)
                            }
                            // Stores the media as bound before deletion, not `historyMedia`.
                            changedMedia.add(e.media)
                            viewModel.debug("delete.file.complete", "id=${e.media.id}")
                        }
                    } catch (_: SecurityException) {
                        viewModel.recordDeletionFailure(
                            failed,
                            reasons,
                            e,
                            "Permission needed to delete this file"
                        )
                    } catch (e: CancellationException) {
                        // Cancellation is rethrown so that it ends the coroutine. Without this,
                        // the generic `Exception` handler below would count it as a per-file
                        // failure.
                        throw e
                    } catch (error: RecycleOperationPendingException) {
                        // The file operation is complete but its metadata is
                        // still pending, so the media has changed anyway.
                        changedMedia.add(e.media)
                        // The media is marked as changed but is not added to `removed`, so it is
                        // counted as failed and `fileDone` reports false.
                        viewModel.recordDeletionFailure(
                            failed,
                            reasons,
                            e,
                            error.message ?: "File operation completed; metadata recovery pending"
                        )
                    } catch (error: Exception) {
                        // Count the failure and continue with the next file.
                        viewModel.recordDeletionFailure(
                            failed,
                            reasons,
                            e,
                            "Delete failed (${error::class.java.simpleName})"
                        )
                    }
                }
                // Success is read from membership in `removed`, which is why every failure path
                // leaves that set unchanged.
                TransferProgress.fileDone(
                    progressId,
                    e.media,
                    removed.contains(e.fingerprint.key)
                )
                // For example, total 10, current.deleted 2, removed 3, current.deleteFailed 1 and
                // failed 1 give "5 <outcome> · 3 pending".
                viewModel.reportDeletionProgress(
                    current = current,
                    removed = removed,
                    failed = failed,
                    total = total,
                    phase = "${current.deleted + removed.size} $outcome · " +
                        "${total - current.deleted - removed.size - current.deleteFailed - failed.element} pending"
                )
            }
        }
    }
}

/**
 * Revalidates the live file immediately before mutation. Returns the reason
 * the file must not be touched, or null when it still matches the scan.
 */
private fun DuplicateFinderViewModel.validationFailure(
    bindingErrors: Map<String, String>,
    e: DuplicateFinderViewModel.Entry,
): String? {
    // A binding error from rebinding is returned before any storage access.
    bindingErrors[e.fingerprint.key]?.let { return it }
    return try {
        val uri = e.media.uri ?: return "File location unavailable"
        // The live length is read through the content resolver. A null descriptor is reported as a
        // missing file.
        val size = getApplication<Application>().contentResolver
            .openAssetFileDescriptor(uri, "r")?.use { it.length }
            ?: return "File is missing or unreadable"
        // A size change is rejected outright, before any name or content check.
        if (size != e.media.size) return "File size changed since scan"
        // Size can stay constant across a same-length replacement, so also
        // compare names whenever the scan involves metadata.
        if (scanOptions.metadataOnly || scanOptions.combined) {
            // For file URIs the name comes from the path. For other URIs it comes from the
            // DISPLAY_NAME column, and a null cursor or empty result gives a null name that fails
            // the comparison below.
            val name = if (uri.scheme == "file") {
                File(uri.path.orEmpty()).name
            } else {
                getApplication<Application>().contentResolver
                    .query(uri, arrayOf(android.provider.OpenableColumns.DISPLAY_NAME), null, null, null)
                    ?.use { cursor ->
                        if (cursor.moveToFirst()) cursor.getString(0) else null
                    }
            }
            if (name != e.media.nameRaw) return "File name changed since scan"
            // Metadata-only scans, and combined-scan entries with a metadata digest, are accepted
            // once size and name match. Content is not decoded for them.
            if (scanOptions.metadataOnly || e.fingerprint.digest.startsWith("metadata:")) return null
        }
        // The fingerprint is recomputed from the live media and compared with the stored one. A
        // decode failure blocks the deletion.
        val current = fingerprint(e.media) ?: return "Could not decode media for safety check"
        if (current != e.fingerprint) {
            // The log records the dimensions, the duration and whether the hashes and colors
            // match, so the changed field can be traced.
            LibraryDebugLog.mark(
                getApplication<Application>(),
                "duplicate.revalidation.changed",
                "id=${e.media.id} dimensions=${current.width}x${current.height} " +
                    "duration=${current.duration} hashesEqual=${current.hashes == e.fingerprint.hashes} " +
                    "colorsEqual=${current.colors == e.fingerprint.colors}"
            )
            "Media changed since scan"
        } else null
    } catch (_: SecurityException) {
        "File access denied"
    } catch (_: FileNotFoundException) {
        "File is missing or unreadable"
    } catch (e: CancellationException) {
        // Cancellation is rethrown, while every other exception becomes a refusal string. The
        // caller therefore records a per-file failure instead of aborting the whole run.
        throw e
    } catch (error: Exception) {
        "Cannot verify media (${error::class.java.simpleName})"
    }
}
