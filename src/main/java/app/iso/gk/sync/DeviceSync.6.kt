package app.iso.gk.sync

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

object DeviceSync {
    /**
     * One thread, so queued previews and runs execute strictly in submission order.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private val busy = AtomicBoolean(false)
    @Volatile private var stopped = false
    internal lateinit var store: SyncStore
    private var prepared: Prepared? = null

    // Checks the chosen folder and keeps the plan that the next run will use.
    fun preview(
        c: Context,
        peerId: String,
        folderId: String? = null,
        shouldStart: () -> Boolean = { true },
        done: (List<SyncPlan.Action>?, String?) -> Unit,
    ) {
        worker.execute {
            try {
                // Checked on the worker, so it reflects the state when the task actually runs.
                if (!shouldStart()) return@execute
                guard(); val cfg=store.readPeer(peerId); val folder=SyncFolders.list(cfg).firstOrNull{folderId==null||it.id==folderId}
                    ?: throw IllegalStateException("Add a sync folder first")
                if(!folder.enabled) error("This folder sync is off")
                if(!SyncCategories.folderEnabled(cfg,folder.tool)) error("This sync category is off for this device")
                if(folder.received) error("Start this sync from the Cloud device")
                val offer=cfg.optJSONObject("folderOffers")?.optJSONObject(folder.id)
                // With no offer recorded, no acceptance is needed.
                if(offer!=null&&offer.optString("status")!="accepted") error("Waiting for the other device to choose a destination")
                val root=folder.path
                // Configs without "folders" use the top-level mode, defaulting to TWO_WAY; an
                // unknown name throws and is reported as a failure.
                val mode=SyncPlan.Mode.valueOf(if(cfg.has("folders"))folder.mode else cfg.optString("mode","TWO_WAY"))
                // Copied through toString so the added route key is not written into cfg.
                val peer=JSONObject(cfg.getJSONObject("peer").toString())
                peer.put("_folderTransport",SyncTransport.folderRoute(c,peer,folder))
                val destinationId=folder.remoteId
                if(cfg.has("folders")&&destinationId.isBlank()) require(false){"Choose a destination folder for ${folder.name} first"}
                SyncActivity.update(SyncActivity.State(true,false,"Checking both folders…",folderId=folder.id,peerId=peerId,folderName=folder.name))
                tell("Checking both folders…")
                val opts=SyncOptionsJson.effective(cfg,folder)
                val transferPolicy=transferPolicy(folder,c,cfg)
                prepared=Prepared(emptyList(),peer,root,mode,opts,folder.id,destinationId,emptyMap(),emptyMap(),transferPolicy)
                val plan=emptyList<SyncPlan.Action>()
                tell("Ready to prepare folder batches")
                main.post { done(plan,null) }
            } catch(t: Throwable) {
                SyncDiagnostics.event("preview.failed",throwable=t)
                Log.w("DeviceSync","Folder comparison failed: ${t.javaClass.simpleName}")
                tell(t.message ?: "Preview failed"); SyncActivity.end(t.message ?: "Preview failed"); main.post { done(null,t.message ?: "Preview failed") }
            } finally { busy.set(false); SyncActivity.end() }
        }
    }
    fun run(c: Context, shouldStart: () -> Boolean = { true }, onFinished: ((Boolean) -> Unit)? = null) = runWithOutcome(c, shouldStart) { success, _ -> onFinished?.invoke(success) }

    internal fun runWithOutcome(
        c: Context,
        shouldStart: () -> Boolean,
        expectedPolicy: SyncQueuedRun.Policy? = null,
        onFinished: (Boolean, Throwable?) -> Unit,
    ) {
        // Called on the main thread, the run moves to the worker, and start failures are reported
        // back on the main thread through onFinished.
        if(Looper.myLooper()==Looper.getMainLooper()) { worker.execute { runCatching { runWithOutcome(c,shouldStart,expectedPolicy,onFinished) }.onFailure { error -> SyncDiagnostics.event("run.start_failed",throwable=error); main.post { tell(error.message ?: "Sync could not start"); SyncActivity.end(error.message ?: "Sync could not start"); onFinished(false,error) } } }; return }
        if(!shouldStart()) return
        if(!folderAccessAllowed) error("Free sync supports one device and one folder pair. Upgrade to Pro for more.")
        init(c)
        // The preview is consumed here, so each preview allows exactly one run and a second run
        // fails until preview is called again.
        val plan=prepared?:error("Preview the changes first"); prepared=null; stopped=false; guard()
        // The folder is re-read because the config may have changed since the preview; a removed
        // folder id aborts the run.
        val cfg=store.readPeer(plan.peer.getString("id")); val folder=SyncFolders.list(cfg).firstOrNull{it.id==plan.folderId}?:error("Folder mapping changed; preview again")
        if(!folder.enabled) error("This folder sync is off"); if(!SyncCategories.folderEnabled(cfg,folder.tool)) error("This sync category is off for this device"); if(folder.received) error("Start this sync from the Cloud device")
        expectedPolicy?.let { SyncQueuedRun.requireCurrentPolicy(it,plan.policy) }
        // The transfer policy captured at preview must still match the current one, or the run
        // stops.
        SyncQueuedRun.requireCurrentPolicy(plan.policy,currentSendPolicy(cfg,c,plan.folderId))
        // The transfer claim is taken before the try so that any setup failure below releases it.
        claimTransfer(plan.peer.getString("id"),"Sync already running",plan.folderId)
        try {
            SyncSchedule.markAttempt(c,plan.peer.getString("id"),plan.folderId); val runId=UUID.randomUUID().toString(); SyncDiagnostics.event("run.start",mapOf("run" to runId,"mode" to plan.mode.name,"actions" to plan.actions.size,"peer" to SyncDiagnostics.ref(plan.peer.getString("id"))))
            SyncActivity.update(SyncActivity.State(true,false,"Starting sync",0,plan.actions.size,plan.folderId,0L,plan.actions.sumOf{it.size},peerId=plan.peer.getString("id"),folderName=folder.name))
            // The foreground service is started unless a scheduled job is running while the
            // service is not.
            if(!SyncScheduleJobService.running || SyncService.running) ContextCompat.startForegroundService(c, Intent(c, SyncService::class.java).putExtra("outgoing",true))
        } catch(error: Throwable) { releaseTransfer(); throw error }
        worker.execute { runWithOutcomeStart(plan, folder, shouldStart, c, onFinished) }
    }
}
