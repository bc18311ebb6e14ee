/*
 * Flags sync actions whose source or target has an executable or script-like extension, asks for
 * approval of them, and filters the plan by the answers. incoming splits risky actions into those
 * bound for the peer and those arriving locally. Both review functions ask the peer first, then
 * the local user, and collect every rejected action for resolve, which drops them through allowed.
 */
package app.iso.gk.sync

import app.iso.gk.sync.SyncPlan.Action
import app.iso.gk.sync.SyncPlan.Kind
import java.util.Locale

object SyncRiskPolicy {
    private val extensions = setOf("apk", "apks", "xapk", "aab", "exe", "msi", "msix", "appx", "com", "scr", "dll", "jar", "dex", "so", "dylib", "app", "dmg", "pkg", "deb", "rpm", "appimage", "sh", "bash", "zsh", "fish", "bat", "cmd", "ps1", "psm1", "vbs", "vbe", "js", "jse", "mjs", "cjs", "py", "pyw", "rb", "pl", "php", "lua", "scpt", "command", "workflow", "desktop", "lnk", "url", "reg", "hta", "html", "htm", "svg")

    /**
     * Only the last path segment is examined, so a dot in a folder name is ignored:
     * "dir/Setup.EXE" yields "exe" and is risky, while "README" yields an empty extension and is
     * not.
     */
    fun risky(path: String) = path.substringAfterLast('/').substringAfterLast('.', "").lowercase(Locale.ROOT) in extensions

    /**
     * With local true it keeps downloads and local copies, which write onto this device; with
     * local false it keeps uploads and remote copies, which write onto the peer.
     */
    fun incoming(actions: List<Action>, local: Boolean) = actions.filter { action ->
        val localKinds = if (local) setOf(Kind.DOWNLOAD, Kind.COPY_LOCAL) else setOf(Kind.UPLOAD, Kind.COPY_REMOTE)
        action.kind in localKinds && (risky(action.source) || risky(action.target))
    }

    fun allowed(actions: List<Action>, denied: List<Action>): List<Action> {
        if (denied.isEmpty()) return actions
        // Any action touching a path of a denied action is dropped, so denying a download of a.apk
        // also blocks an upload from a.apk; once anything is denied, every removal is dropped too.
        val blocked = denied.flatMap { listOf(it.source, it.target) }.toSet()
        return actions.filter {
            !SyncBatches.isRemoval(it) && it.source !in blocked && it.target !in blocked
        }
    }

    data class ApprovedActions(val actions: List<Action>, val skippedPaths: Set<String>, val deniedCount: Int = 0)

    fun resolve(actions: List<Action>, denied: List<Action>): ApprovedActions {
        if (denied.isEmpty()) return ApprovedActions(actions, emptySet())
        val approved = allowed(actions, denied)
        val approvedSet = approved.toHashSet()
        /**
         * Skipped paths are the sources and targets of every action that allowed left out;
         * deniedCount counts denied actions, not batches.
         */
        return ApprovedActions(approved, actions.asSequence().filterNot(approvedSet::contains).flatMap { sequenceOf(it.source, it.target) }.toSet(), denied.size)
    }

    /** Asks the peer to approve risky files bound for it and the local user to approve risky incoming files, then resolves the actions without the denied ones. */
    fun <LocalRequest, Reply> reviewOverWire(
        actions: List<Action>,
        requireApproval: () -> Unit,
        exchange: (Map<String, Any?>) -> Reply,
        readText: (Reply, String) -> String,
        openLocal: (SyncRiskBatch) -> LocalRequest,
        localStatus: (LocalRequest) -> String,
        closeLocal: (LocalRequest) -> Unit,
        nowMillis: () -> Long,
        guard: () -> Unit,
        showWaiting: (Boolean) -> Unit,
        pause: () -> Unit,
    ): ApprovedActions {
        val remote = incoming(actions, local = false)
        val local = incoming(actions, local = true)
        // When nothing is risky, there is no approval prompt and every action is kept.
        if (remote.isEmpty() && local.isEmpty()) return resolve(actions, emptyList())
        requireApproval()
        val denied = mutableListOf<Action>()
        if (remote.isNotEmpty()) {
            val batch = SyncRiskBatch.forActions(remote)
            val id = readText(exchange(batch.offerFields()), "request")
            // The peer gets 11 × 60,000 = 660,000 ms to answer, and guard runs before each
            // deadline check.
            val deadline = nowMillis() + 11 * 60_000
            var decision = "pending"
            while (decision == "pending") {
                guard(); if (nowMillis() >= deadline) throw IllegalStateException("File approval timed out")
                val waiting = true; showWaiting(waiting); if (!waiting) exchange(SyncRiskBatch.waitFields)
                pause(); decision = readText(exchange(SyncRiskBatch.statusFields(id)), "decision")
            }
            // Any decision other than accepted denies the whole remote batch.
            if (decision != "accepted") denied += remote
        }
        if (local.isNotEmpty()) {
            val request = openLocal(SyncRiskBatch.forActions(local))
            // closeLocal runs in the finally block, so the request is closed even when guard
            // throws.
            try {
                var decision = localStatus(request)
                while (decision == "pending") {
                    guard()
                    // Each round sends the wait fields to the peer; this loop has no deadline and
                    // ends only on a non-pending status or a throw from guard.
                    val waiting = false; showWaiting(waiting); if (!waiting) exchange(SyncRiskBatch.waitFields)
                    pause(); decision = localStatus(request)
                }
                if (decision != "accepted") denied += local
            } finally { closeLocal(request) }
        }
        return resolve(actions, denied)
    }

    /**
     * Same flow as reviewOverWire, but the peer is reached through callbacks, and waitForResponse
     * is told whether the remote side is being awaited.
     */
    fun <LocalRequest> reviewBatch(
        actions: List<Action>,
        requireApproval: () -> Unit,
        offerRemote: (SyncRiskBatch) -> String,
        remoteStatus: (String) -> String,
        openLocal: (SyncRiskBatch) -> LocalRequest,
        localStatus: (LocalRequest) -> String,
        closeLocal: (LocalRequest) -> Unit,
        nowMillis: () -> Long,
        guard: () -> Unit,
        waitForResponse: (Boolean) -> Unit,
    ): ApprovedActions {
        val remote = incoming(actions, local = false)
        val local = incoming(actions, local = true)
        if (remote.isEmpty() && local.isEmpty()) return resolve(actions, emptyList())
        requireApproval()
        val denied = mutableListOf<Action>()
        if (remote.isNotEmpty()) {
            val request = offerRemote(SyncRiskBatch.forActions(remote)); val deadline = nowMillis() + 11 * 60_000; var status = "pending"
            while (status == "pending") { guard(); if (nowMillis() >= deadline) throw IllegalStateException("File approval timed out"); waitForResponse(true); status = remoteStatus(request) }
            if (status != "accepted") denied += remote
        }
        if (local.isNotEmpty()) {
            val request = openLocal(SyncRiskBatch.forActions(local))
            try { var status = localStatus(request); while (status == "pending") { guard(); waitForResponse(false); status = localStatus(request) }; if (status != "accepted") denied += local } finally { closeLocal(request) }
        }
        return resolve(actions, denied)
    }
}
