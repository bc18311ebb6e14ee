/*
 * Turns sync run events into banners shown through DuplicateScanCompletion. started only picks a
 * title from the quick flag. completed either reports that the run needs attention and returns
 * early, or builds a distinct list of folder pages and a click handler that opens the chosen page
 * under localRoot, pointing at the file when it sits directly in that page.
 */
package app.iso.gk.sync

import android.content.Context
import app.iso.gk.utils.DuplicateScanCompletion
import app.iso.gk.utils.TransferLocation
import java.io.File

internal object SyncRunBanners {
    fun started(folder: String, device: String, quick: Boolean = false) = DuplicateScanCompletion.success(
        folder,
        if (quick) "Quick Share started" else "Sync started",
        device
    )

    fun completed(
        folder: String,
        device: String,
        report: SyncPeerRunReport,
        notice: SyncCategoryNotice,
        peerId: String,
        localRoot: String,
        file: String = ""
    ) {
        // A run that needs attention never gets the completion banner: blocked categories go to
        // the notice, and anything else becomes an action banner whose button starts
        // notice.openIntent.
        if (report.needsAttention) {
            val context: Context = DeviceSync.appContext()
            if (report.categoriesBlocked) notice.show(context, peerId, folder, DeviceSync.deviceName(context), device, report)
            else {
                // Collect the reasons the run needs attention, one per line.
                val detail = if (report.needsAttention) buildList {
                    if (report.categoriesBlocked) add("")
                    if (report.skippedRisk > 0L) add(report.skippedDetail)
                    if (report.deferredDirectories > 0) add(report.deferredDetail)
                }.joinToString("\n") else report.verifiedDetail
                DuplicateScanCompletion.successAction(
                    detail,
                    "Sync needs attention",
                    "Open sync"
                ) { context.startActivity(notice.openIntent(context, peerId)) }
            }
            // Returning here keeps the success banner from appearing after an attention notice.
            return
        }
        // Only valid completed folders become pages; fall back to the synced folder.
        val pages = (report.completedFolders.filter(SyncPlan::validPath)
            .ifEmpty { listOf(folder) })
            .distinct()
        // A page equal to the last segment of localRoot stands for the root itself. With localRoot
        // "/x/Photos", page "Photos" opens "/x/Photos" and page "A" opens "/x/Photos/A". With file
        // "A/b.jpg", page "A" is passed "b.jpg" and any other page is passed "".
        val open = { index: Int ->
            val local = pages[index]
            val page = if (local == File(localRoot).name) "" else local
            TransferLocation.open(
                DeviceSync.appContext(),
                File(localRoot, page).path,
                file.takeIf { it.substringBeforeLast('/', "") == page }?.substringAfterLast('/').orEmpty()
            )
        }
        // The View action and its handler are only supplied when localRoot is not blank.
        DuplicateScanCompletion.transferComplete(
            "Sync complete",
            report.verifiedDetail,
            pages,
            if (localRoot.isNotBlank()) "View" else null,
            null,
            device,
            if (localRoot.isNotBlank()) open else null
        )
    }
}
