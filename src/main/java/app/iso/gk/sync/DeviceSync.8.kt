package app.iso.gk.sync

import android.content.Context

object DeviceSync {
    internal lateinit var store: SyncStore

    // Fails the run once it has been stopped; files already written stay in place.
    private fun checkRunActive(sync: DeviceSync, shouldStart: () -> Boolean) {
        sync.guard()
        check(shouldStart()) { "Sync stopped. Completed files are retained." }
    }

    private fun categoryGuard(
        sync: DeviceSync,
        senderValidation: SyncRevisionGate,
        shouldStart: () -> Boolean,
        plan: Prepared,
        c: Context
    ) {
        // The stop check also runs inside the duplicate-scan wait.
        sync.awaitDuplicateScan {
            checkRunActive(sync, shouldStart)
        }
        // Checked again once the scan returns, since the run may have been stopped while waiting.
        checkRunActive(sync, shouldStart)
        // Compares the policy captured in the plan with one rebuilt from the stored peer, gated on
        // the store's current revision.
        senderValidation.check(sync.store.revision()) {
            SyncQueuedRun.requireCurrentPolicy(
                plan.policy,
                currentSendPolicy(sync.store.readPeer(plan.peer.getString("id")), c, plan.folderId)
            )
        }
    }

    private fun includeCategory(
        categoryNotice: SyncCategoryNotice,
        localCategories: SyncContentCategories.Selection,
        remoteCategories: SyncContentCategories.Selection,
        folder: SyncFolders.Folder,
        sharedFileTypes: Boolean,
        path: String
    ) = categoryNotice.includes(localCategories, remoteCategories, folder.tool, path, sharedFileTypes)
}
