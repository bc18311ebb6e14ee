/*
 * Permanently removes recycle-bin groups and items while counting progress. Empty groups are
 * handled first, then items, and every entry increments processed once whether it succeeds or
 * fails, so callers can compare it with the total.
 */
package app.iso.gk.ui.album

import android.content.Context
import android.net.Uri

import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.AppDiagnostics
import app.iso.gk.utils.confirmRecycleProviderDeletion
import app.iso.gk.utils.deleteFromRecycleBin
import app.iso.gk.utils.RecycleAlbums

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow

internal suspend fun CoroutineScope.permanentlyDeleteRecycleItems(
    emptyGroups: List<String>,
    deletedGroups: Ref.IntRef,
    processed: MutableStateFlow<Int>,
    items: List<MediaItemObj>,
    deleted: MutableList<MediaItemObj>,
    ctx: Context?,
    approvedUris: Set<Uri>
) {
    for (group in emptyGroups) {
        // A failure is reported and counted as not removed, so one bad group never stops the loop.
        val removed = runCatching { RecycleAlbums.removeEmpty(ctx!!, group, false) }
            .onFailure { AppDiagnostics.report("RecycleBin.deleteFolder", it) }
            .getOrDefault(false)
        if (removed) deletedGroups.element++
        processed.value++
    }
    for (item in items) {
        // Cancellation is checked only between items, not during group removal.
        ensureActive()
        val permanentlyDeleted = runCatching {
            // Items whose URI is in approvedUris go through provider confirmation; all others are
            // deleted from the recycle bin directly.
            if (item.uri in approvedUris) {
                confirmRecycleProviderDeletion(ctx!!, item)
            } else {
                deleteFromRecycleBin(ctx!!, item)
            }
        }
            .onFailure { AppDiagnostics.report("RecycleBin.delete", it) }
            .getOrDefault(false)
        if (permanentlyDeleted) deleted += item
        processed.value++
    }
}
