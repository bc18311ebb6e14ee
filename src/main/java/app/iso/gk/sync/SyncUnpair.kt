/*
 * Handles unpairing two sync installations, both from the side that asks and from the side that
 * receives. `begin`, `removeSaved` and `forgetSaved` write a request row to the config's
 * "unpairPending" through `enqueue`, and then start `retry`. `retry` sends each due row through
 * `exchange`, either via the push relay or over a direct Wi-Fi connection, and finishes it with
 * `complete`. On the other device, `receiveMail` and `receive` check the signed request, retire
 * the pair and answer with an acknowledgement. The shared JSON config holds pending rows,
 * receipts, completion notices and server-cleanup flags, and every change to it goes through
 * `DeviceSync.store.update`; retry backoff is kept in a separate no-backup file.
 */
package app.iso.gk.sync

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AtomicFile
import app.iso.gk.utils.BackgroundWorkPriority
import app.iso.gk.utils.BackupReadOnly
import app.iso.gk.utils.DuplicateScanCompletion
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

object SyncUnpair {
    /**
     * Identity of one pair: pairId and auth both come from the shared peer key through
     * SyncUnpairKeys, and local and remote are the device ids on each end. `auth` is the HMAC key
     * for relay signatures and also the key for the Wi-Fi wire.
     */
    data class Candidate(val pairId:String, val local:String, val remote:String, val auth:ByteArray)
    /**
     * All retry passes and `removeSaved` work run one at a time on this single-thread executor.
     * `retrying` stops a second pass from starting while one is already running.
     */
    private val io=Executors.newSingleThreadScheduledExecutor(); private val retrying=AtomicBoolean(false)
    /**
     * Holds the next timed retry, and is only reassigned at the end of a pass on the io thread.
     */
    private var scheduledRetry:ScheduledFuture<*>?=null
    /**
     * Returns the child object, creating and attaching an empty one when it is missing, so later
     * puts on the result persist in cfg.
     */
    private fun objectAt(cfg:JSONObject,key:String)=cfg.optJSONObject(key)?:JSONObject().also{cfg.put(key,it)}
    private fun envelope(q:JSONObject)=SyncUnpairProtocol.envelope{q.opt(it) as? String}
    private fun json(e:SyncUnpairProtocol.Envelope,op:String)=JSONObject(with(SyncUnpairProtocol){ e.fields(op) })
    /**
     * Reports whether an unpair request is pending for this local peer. If the peer key can be
     * read, only rows with the matching pairId count. If the key is missing or unreadable,
     * `canonical` is null and any row for localId blocks.
     */
    fun blocked(cfg:JSONObject, localId:String=SyncPeers.selected(cfg)):Boolean{
        // The selected peer's data is at the top level of cfg, while other peers are nested under
        // "peers"[localId].
        val canonical=runCatching{ val raw=if(SyncPeers.selected(cfg)==localId) cfg.getJSONObject("peer").getString("key") else cfg.getJSONObject("peers").getJSONObject(localId).getJSONObject("peer").getString("key"); SyncUnpairKeys.pairId(SyncStore.decode(raw)) }.getOrNull()
        val pending=cfg.optJSONObject("unpairPending")?:return false
        return pending.keys().asSequence().any{pending.getJSONObject(it).let{row->row.optString("localId")==localId&&(canonical==null||row.optString("pairId")==canonical)}}
    }
    fun requireActive(cfg:JSONObject, localId:String=SyncPeers.selected(cfg)){check(!blocked(cfg,localId)){"Unpair pending \u00b7 this device's sync is disabled"}}
    /**
     * Throws if the peer, its key or pushDeviceId is missing. `remote` may be blank because the
     * peer's deviceId is read with optString.
     */
    private fun candidate(cfg:JSONObject):Candidate{val key=SyncStore.decode(cfg.getJSONObject("peer").getString("key")); val pair=SyncUnpairKeys.pairId(key); return Candidate(pair,cfg.getString("pushDeviceId"),cfg.getJSONObject("peer").optString("deviceId"),SyncUnpairKeys.auth(key))}
    /**
     * Joins live pairs with receipts that are still alive. `distinctBy` keeps the first entry, so
     * a live pair wins over a retired receipt that has the same pairId; peers whose candidate
     * cannot be built are skipped.
     */
    fun candidates(cfg:JSONObject, now:Long=System.currentTimeMillis()):List<Candidate>{
        val active=SyncPeers.views(cfg).mapNotNull{runCatching{candidate(it)}.getOrNull()}
        val retired=(cfg.optJSONObject("unpairReceipts")?:JSONObject()).let{r-> r.keys().asSequence().map{r.getJSONObject(it)}.filter{SyncUnpairProtocol.alive(it.getLong("removedAt"),now)}.map{Candidate(it.getString("pairId"),it.getString("local"),it.getString("remote"),SyncStore.decode(it.getString("auth")))}.toList() }
        return (active+retired).distinctBy{it.pairId}
    }
    private fun prune(cfg:JSONObject, now:Long){
        val receipts=objectAt(cfg,"unpairReceipts")
        // The keys are copied to a list first, so removing entries does not disturb the iteration
        // over the keys.
        receipts.keys().asSequence().toList().filter{!SyncUnpairProtocol.alive(receipts.getJSONObject(it).getLong("removedAt"),now)}.forEach(receipts::remove)
    }
    private fun receipt(cfg:JSONObject, c:Candidate, now:Long){
        // Adds at most one receipt per pairId, and a repeat for the same pair is a no-op. Expired
        // receipts are pruned before the cap is checked, so with 64 live receipts a new pairId
        // throws while a known one returns quietly.
        prune(cfg,now); val receipts=objectAt(cfg,"unpairReceipts"); if(receipts.has(c.pairId)) return; if(receipts.length()>=64) error("Unpair receipt limit reached; try later")
        // The auth key is kept so a repeated request can still be verified and acknowledged after
        // the peer itself has been removed.
        receipts.put(c.pairId,JSONObject().put("pairId",c.pairId).put("local",c.local).put("remote",c.remote).put("auth",SyncStore.encode(c.auth)).put("removedAt",now))
    }
    private fun completion(cfg:JSONObject, pairId:String, initiated:Boolean, name:String){
        // The first message for a pair wins; it stays undelivered until `acknowledgeCompletion`
        // marks it.
        val completions=objectAt(cfg,"unpairCompletions"); if(completions.has(pairId)) return
        completions.put(pairId,JSONObject().put("message",SyncUnpairProtocol.message(initiated,name)).put("delivered",false))
    }
    /**
     * Lists receipts that belong to this device's pushDeviceId, that are still alive, that have
     * not yet been queued for server cleanup and whose key is 64 lowercase hex characters. A blank
     * device id gives an empty list.
     */
    internal fun cleanupReceipts(cfg:JSONObject, now:Long=System.currentTimeMillis()):List<String>{
        val local=cfg.optString("pushDeviceId"); if(local.isBlank()) return emptyList()
        val receipts=cfg.optJSONObject("unpairReceipts")?:return emptyList()
        return receipts.keys().asSequence().filter{id->receipts.optJSONObject(id)?.let{it.optString("local")==local&&!it.optBoolean("serverCleanupQueued")&&SyncUnpairProtocol.alive(it.optLong("removedAt"),now)}==true&&Regex("[0-9a-f]{64}").matches(id)}.toList()
    }
    internal fun recoverServerCleanup(cfg:JSONObject, now:Long=System.currentTimeMillis()){
        // Setting serverCleanupQueued on the receipt keeps it out of later calls to
        // `cleanupReceipts`.
        cleanupReceipts(cfg,now).forEach{objectAt(cfg,"unpairServerCleanup").put(it,true); cfg.getJSONObject("unpairReceipts").getJSONObject(it).put("serverCleanupQueued",true)}
    }
    fun pendingCompletion(cfg:JSONObject):Pair<String,String>?{
        val rows=cfg.optJSONObject("unpairCompletions")?:return null
        // Returns the first undelivered notice in key order, as a pair of id and message, or null
        // when there is none.
        val id=rows.keys().asSequence().firstOrNull{!rows.getJSONObject(it).optBoolean("delivered")}
        return id?.let{it to rows.getJSONObject(it).getString("message")}
    }
    /**
     * The safe calls make an unknown id a no-op rather than an error.
     */
    fun acknowledgeCompletion(c:Context,id:String){ DeviceSync.config(c); DeviceSync.store.update{cfg->cfg.optJSONObject("unpairCompletions")?.optJSONObject(id)?.put("delivered",true)}; SyncPairing.notifyChanged() }
    /**
     * Runs on the receiving device. The identify op reports this side's device id back to the
     * initiator, who does not yet know it. The unpair op verifies the request and retires the
     * pair. In both cases the caller's Candidate must still match a live peer, with the auth bytes
     * compared by MessageDigest.isEqual.
     */
    fun receive(cfg:JSONObject, auth:Candidate, q:JSONObject, now:Long, busy:Boolean):JSONObject{
        if(q.optString("op")=="unpair.identify.v1"){
            val e=SyncUnpairProtocol.identify(envelope(q),auth.pairId,auth.local,auth.remote)
            val view=SyncPeers.views(cfg).firstOrNull{runCatching{candidate(it).pairId==auth.pairId}.getOrDefault(false)}?:error("Pair is no longer available")
            val live=candidate(view)
            require(live.local==auth.local&&MessageDigest.isEqual(live.auth,auth.auth)){"Pair identity changed"}
            // Records the initiator's device id on our peer, so a later unpair request can be
            // checked against `remote`.
            SyncPeers.update(cfg,SyncPeers.selected(view)){it.getJSONObject("peer").put("deviceId",e.senderDeviceId)}
            return json(e,"unpair.identity.v1").put("ok",true)
        }
        // Any other op is rejected, so these credentials cannot trigger anything besides identify
        // and unpair.
        require(q.getString("op")=="unpair.v1"){"Revoke credentials only authorize unpair"}
        // If the remote id was never learned, the sender's own id stands in for it during
        // validation and in the receipt.
        val e=envelope(q); val remote=auth.remote.ifBlank{e.senderDeviceId}; SyncUnpairProtocol.validate(e,auth.pairId,auth.local,remote)
        val retired=cfg.optJSONObject("unpairReceipts")?.optJSONObject(auth.pairId)
        // With no receipt yet, this is the first delivery. With a receipt, it is a repeat, which
        // is acknowledged again as long as the receipt is still alive.
        if(retired==null){
            // Refused while a transfer is running; the initiator then keeps the request pending
            // and retries.
            check(!busy){"Sync is active; unpair will retry when idle"}
            val view=SyncPeers.views(cfg).firstOrNull{runCatching{candidate(it).pairId==auth.pairId}.getOrDefault(false)}?:error("Pair is no longer available")
            val live=candidate(view)
            require(live.local==auth.local&&live.remote==auth.remote&&MessageDigest.isEqual(live.auth,auth.auth)){"Pair identity changed"}
            val id=SyncPeers.selected(view); val name=view.getJSONObject("peer").getString("name")
            // The receipt is written before the peer is removed, so a repeated request still finds
            // the pair. `initiated` is true when this side had its own request pending too, and
            // then no "other device unpaired" notice is added.
            receipt(cfg,auth.copy(remote=remote),now); val initiated=blocked(cfg,id); SyncPeers.remove(cfg,id); if(!initiated) completion(cfg,auth.pairId,false,name)
        } else check(SyncUnpairProtocol.alive(retired.getLong("removedAt"),now)){"Unpair acknowledgement expired"}
        // Both the first delivery and repeats queue the pair for server cleanup.
        objectAt(cfg,"unpairServerCleanup").put(auth.pairId,true); cfg.optJSONObject("unpairReceipts")?.optJSONObject(auth.pairId)?.put("serverCleanupQueued",true)
        return json(e,"unpair.ack.v1").put("ok",true).put("unpaired",true)
    }
    /**
     * Runs on the initiating device after an acknowledgement. The pending row must still hold the
     * same envelope. The peer is removed only if localId still maps to this pairId, so a peer
     * paired again in the meantime is kept.
     */
    internal fun complete(cfg:JSONObject, p:JSONObject, reply:JSONObject, now:Long){
        val expected=envelope(p); check(reply.optBoolean("ok")){"Unpair pending"}
        SyncUnpairProtocol.acknowledge(expected,envelope(reply),reply.getString("op"),reply.opt("ok")==true,reply.opt("unpaired")==true)
        val pending=cfg.optJSONObject("unpairPending")?.optJSONObject(expected.pairId)?:error("Unpair request changed")
        check(envelope(pending)==expected){"Unpair request changed"}
        receipt(cfg,Candidate(expected.pairId,expected.senderDeviceId,expected.receiverDeviceId,SyncStore.decode(pending.getString("auth"))),now)
        val id=pending.getString("localId")
        if(id in SyncPeers.ids(cfg)&&candidate(SyncPeers.view(cfg,id)).pairId==expected.pairId) SyncPeers.remove(cfg,id)
        cfg.getJSONObject("unpairPending").remove(expected.pairId)
        completion(cfg,expected.pairId,true,pending.getString("name"))
        objectAt(cfg,"unpairServerCleanup").put(expected.pairId,true)
    }
    internal fun enqueue(cfg:JSONObject, id:String, now:Long):Boolean{
        // Both ids must be valid and different. The remote id may still be blank, in which case
        // `retry` runs identify first.
        val view=SyncPeers.view(cfg,id); val pair=candidate(view); require(SyncPairIdentity.validId(pair.local)&&(pair.remote.isBlank()||SyncPairIdentity.validId(pair.remote))&&pair.remote!=pair.local){"Verified device identities required"}
        // Checks receipt capacity now, so the receipt that `complete` writes later does not hit
        // the 64 cap unexpectedly.
        prune(cfg,now); val receipts=objectAt(cfg,"unpairReceipts"); check(receipts.has(pair.pairId)||receipts.length()<64){"Unpair receipt limit reached; try later"}
        val pending=objectAt(cfg,"unpairPending")
        // Creates a row only once per pairId, with a random requestId, so calling again keeps the
        // original request. The peer copy drops "key", so the pending row does not duplicate the
        // shared key; only the derived auth is stored.
        if(!pending.has(pair.pairId)) pending.put(pair.pairId,json(SyncUnpairProtocol.Envelope(UUID.randomUUID().toString(),pair.pairId,pair.local,pair.remote),"unpair.v1").put("localId",id).put("auth",SyncStore.encode(pair.auth)).put("peer",JSONObject(view.getJSONObject("peer").toString()).apply{remove("key")}).put("name",view.getJSONObject("peer").getString("name")).put("created",now).put("next",0L).put("attempts",0))
        // Returns true when the remote id is unknown and an identify exchange is still needed.
        return pair.remote.isBlank()
    }
    internal fun forgetSaved(cfg:JSONObject, id:String, now:Long):String{
        // Retires the pair locally at once but leaves the pending row in place, so `retry` still
        // notifies the other device later.
        val pair=candidate(SyncPeers.view(cfg,id)); enqueue(cfg,id,now); receipt(cfg,pair,now); SyncPeers.remove(cfg,id); objectAt(cfg,"unpairServerCleanup").put(pair.pairId,true); return pair.pairId
    }
    fun removeSaved(c:Context,id:String){
        if(!BackupReadOnly.allow(c)) return
        // This check runs on the caller's thread and only blocks when the active transfer is with
        // this very peer.
        val app=c.applicationContext; DeviceSync.init(app); check(!DeviceSync.isTransferring||SyncActivity.current.peerId!=id){"Stop this device's active sync before removing its pairing"}
        // Success and failure are both reported on the main thread; a failure shows its exception
        // message or a generic retry text.
        io.execute { BackgroundWorkPriority.checkpoint(0); val failure=runCatching { DeviceSync.store.update{forgetSaved(it,id,System.currentTimeMillis())}; SyncRunQueue.cancelPeer(id); SyncPairing.notifyChanged(); SyncPush.flushRevocations(app); retry(app) }.exceptionOrNull(); Handler(Looper.getMainLooper()).post{ if(failure==null)DuplicateScanCompletion.success("Saved pairing removed here. Files are retained; the other installation will be notified when reachable.","Device pairing removed") else DuplicateScanCompletion.success(failure.message?:"Please try again.","Could not remove saved pairing") } }
    }
    fun begin(c:Context,id:String){
        if(!BackupReadOnly.allow(c)) return
        // `deferred` is set inside the store update and is reported only as diagnostics.
        DeviceSync.init(c); check(!DeviceSync.isTransferring){"Wait until the current sync finishes before unpairing"}; SyncPush.deviceId(c); var deferred=false; DeviceSync.store.update{deferred=enqueue(it,id,System.currentTimeMillis())}
        SyncDiagnostics.event("unpair.requested", mapOf("peer" to SyncDiagnostics.ref(id), "identityPending" to deferred))
        SyncRunQueue.cancelPeer(id); SyncPairing.notifyChanged(); retry(c)
    }
    fun retry(c:Context){
        if(!retrying.compareAndSet(false,true)) return
        io.execute{
            try {
                // A snapshot of the pending rows: later changes to `p` here stay local unless they
                // are written back through `store.update`.
                val pending=DeviceSync.config(c).optJSONObject("unpairPending")?:JSONObject()
                // Backoff state per requestId, kept apart from the synced config.
                val timerFile=AtomicFile(File(c.noBackupFilesDir,"unpair-retry-timers.json"))
                // A missing or corrupt timer file starts empty; each pending row then falls back
                // to its own next=0 and attempts=0.
                val timers=runCatching{JSONObject(timerFile.readFully().decodeToString())}.getOrDefault(JSONObject())
                val liveRequests=pending.keys().asSequence().map{pending.getJSONObject(it).getString("requestId")}.toSet()
                // Timers for requests that are no longer pending are dropped, and the file is
                // rewritten only when something was removed.
                val staleRequests=timers.keys().asSequence().filterNot(liveRequests::contains).toList()
                staleRequests.forEach{timers.remove(it)}; if(staleRequests.isNotEmpty()) saveRetryTimers(timerFile,timers)
                var next=Long.MAX_VALUE
                for(key in pending.keys().asSequence().toList()){
                    val p=pending.getJSONObject(key); val now=System.currentTimeMillis(); val requestId=p.getString("requestId"); val timer=timers.optJSONObject(requestId)?:p
                    // An expired request is skipped without rescheduling, but it stays in
                    // "unpairPending".
                    if(!SyncUnpairProtocol.alive(p.getLong("created"),now)) continue
                    if(now<timer.optLong("next")){next=minOf(next,timer.getLong("next")); continue}
                    // While this peer is transferring, the request is checked again in 5000 ms
                    // instead of being counted as a failure.
                    if(DeviceSync.isTransferring&&SyncActivity.current.peerId==p.optString("localId")){next=minOf(next,now+5_000L); continue}
                    try {
                        if(p.optString("receiverDeviceId").isBlank()){
                            val reply=exchange(c,p,"unpair.identify.v1"); check(reply.optBoolean("ok")){reply.optString("error","Update obvoTo on the paired device to finish unpairing")}
                            val expected=envelope(p); val received=envelope(reply); SyncUnpairProtocol.identified(expected,received,reply.getString("op"))
                            // Re-reads the live row and aborts if its envelope changed. It then
                            // stores the learned receiver id on both the peer and the pending row.
                            DeviceSync.store.update{cfgNow->val live=cfgNow.optJSONObject("unpairPending")?.optJSONObject(key)?:error("Unpair request changed"); check(envelope(live)==expected){"Unpair request changed"}; if(live.getString("localId") in SyncPeers.ids(cfgNow)) { check(candidate(SyncPeers.view(cfgNow,live.getString("localId"))).pairId==expected.pairId){"Pair identity changed"}; SyncPeers.update(cfgNow,live.getString("localId")){it.getJSONObject("peer").put("deviceId",received.receiverDeviceId)} }; live.put("receiverDeviceId",received.receiverDeviceId)}
                            // Updating the local snapshot lets the following unpair.v1 envelope
                            // carry the receiver id without reloading the config.
                            p.put("receiverDeviceId",received.receiverDeviceId)
                        }
                        val expected=envelope(p); val reply=exchange(c,p); check(reply.optBoolean("ok")){reply.optString("error","Unpair pending")}
                        // The reply's envelope, op and flags are checked before anything is
                        // changed; `complete` repeats this check inside the store update.
                        SyncUnpairProtocol.acknowledge(expected,envelope(reply),reply.getString("op"),reply.opt("ok")==true,reply.opt("unpaired")==true)
                        DeviceSync.store.update{complete(it,p,reply,System.currentTimeMillis())}; SyncPush.flushRevocations(c)
                        SyncPairing.notifyChanged(); SyncDiagnostics.event("unpair.completed", mapOf("peer" to SyncDiagnostics.ref(key)))
                        // On success the backoff entry is cleared, so the request leaves no stale
                        // timer behind.
                        if(timers.remove(requestId)!=null) saveRetryTimers(timerFile,timers)
                    } catch(t:Exception){
                        // `afterFailure` turns the previous attempt count into a new count and a
                        // due time. For example, with attempts 0 it computes attempt 1 and its
                        // `at`, which can also become this pass's `next`.
                        val retry=SyncUnpairProtocol.afterFailure(timer.optInt("attempts"),System.currentTimeMillis()); next=minOf(next,retry.at)
                        timers.put(requestId,JSONObject().put("attempts",retry.attempts).put("next",retry.at)); saveRetryTimers(timerFile,timers)
                        SyncDiagnostics.event("unpair.pending", mapOf("peer" to SyncDiagnostics.ref(key), "reason" to t.javaClass.simpleName))
                        SyncPairing.notifyChanged()
                    }
                }
                // Replaces any earlier schedule with one at the earliest due time, at least 1 ms
                // away. When no row is waiting, nothing is scheduled.
                scheduledRetry?.cancel(false); scheduledRetry=if(next==Long.MAX_VALUE) null else io.schedule(Runnable{retry(c.applicationContext)},(next-System.currentTimeMillis()).coerceAtLeast(1),TimeUnit.MILLISECONDS)
            } finally { retrying.set(false) }
        }
    }
    private fun saveRetryTimers(file:AtomicFile, timers:JSONObject){
        var output:FileOutputStream?=null
        // AtomicFile writes to a backup and then renames it. On IOException `failWrite` keeps the
        // old file, and the failure is only logged.
        try{ output=file.startWrite(); output.write(timers.toString().encodeToByteArray()); file.finishWrite(output) }
        catch(error:IOException){ output?.let{file.failWrite(it)}; SyncDiagnostics.event("unpair.retry_timer_save_failed", mapOf("reason" to error.javaClass.simpleName)) }
    }
    fun receiveMail(c:Context){
        // Asks the relay only about pairs we can still verify: live peers and receipts that are
        // still alive.
        val candidates=candidates(DeviceSync.config(c)).associateBy{it.pairId}; if(candidates.isEmpty()) return
        val rows=SyncPush.api(c,"/removals/inbox",JSONObject().put("pairs",JSONArray(candidates.keys.toList()))).getJSONArray("removals")
        for(i in 0 until rows.length()){
            // Rows for unknown pairs are ignored.
            val q=rows.getJSONObject(i); val pair=candidates[q.optString("pairId")]?:continue
            // The envelope is filled with this device as receiver and op unpair.v1, so the
            // signature check covers these values.
            q.put("receiverDeviceId",pair.local).put("op","unpair.v1")
            val e=envelope(q)
            // Each row stands alone: a failed check or apply is logged and the loop moves on, so
            // the relay receives no acknowledgement for it.
            runCatching{
                val signature=SyncUnpairProtocol.signature(e,"unpair.v1",pair.auth,SyncUnpairKeys::hmac); require(signature==q.optString("signature"))
                DeviceSync.store.update{receive(it,pair,q,System.currentTimeMillis(),DeviceSync.isTransferring)}; SyncPairing.notifyChanged()
                val ack=SyncUnpairProtocol.signature(e,"unpair.ack.v1",pair.auth,SyncUnpairKeys::hmac)
                // The receipt proves this device holds the auth key, which the initiator checks in
                // `exchange`.
                SyncPush.api(c,"/removals/${e.senderDeviceId}/${e.requestId}/receipt",JSONObject().put("signature",ack))
            }.onFailure{SyncDiagnostics.event("unpair.mail_deferred", error = it)}
        }
    }
    /**
     * Tries the relay first, then a direct Wi-Fi connection. The relay is only used for unpair.v1
     * once the receiver is known and push is authorized. A relay error or an empty receipt falls
     * through to Wi-Fi.
     */
    private fun exchange(c:Context,p:JSONObject,operation:String="unpair.v1"):JSONObject{
        val peer=p.getJSONObject("peer"); val local=SyncTransport.address(c,SyncTransport.Mode.WIFI)
        // 47839 is used when the peer has no saved port.
        val port=peer.optInt("port",47839)
        // Blank when the receiver is unknown; otherwise a diagnostics reference that is passed to
        // LAN discovery.
        val remoteId=p.optString("receiverDeviceId").takeIf(String::isNotBlank)?.let(SyncDiagnostics::ref).orEmpty()
        val e=envelope(p)
        if(operation=="unpair.v1"&&e.receiverDeviceId.isNotBlank()&&SyncPush.authorized(c)){
            val auth=SyncStore.decode(p.getString("auth")); val signed=json(e,operation).put("signature",SyncUnpairProtocol.signature(e,operation,auth,SyncUnpairKeys::hmac))
            val ack=runCatching{SyncPush.api(c,"/removals",signed)}.getOrNull()?.optString("receipt").orEmpty()
            if(ack.isNotEmpty()){
                check(ack==SyncUnpairProtocol.signature(e,"unpair.ack.v1",auth,SyncUnpairKeys::hmac)){"Unpair receipt did not match"}
                // A matching receipt stands in for a direct reply, so the caller handles both
                // paths the same way.
                return json(e,"unpair.ack.v1").put("ok",true).put("unpaired",true)
            }
        }
        val ownPort=DeviceSync.PORT
        val advertised=peer.optJSONObject("endpoints")?.optString("WIFI")
        val saved=peer.optString("host").takeIf{peer.optString("transport")=="WIFI"}
        if(local==null||!SyncNetworkEndpoint.advertisedHost(local,"WIFI")) error("Unpair pending \u00b7 reconnect both devices on Wi-Fi")
        // Skip our own listener; the saved address is tried before LAN discovery.
        val endpoint=sequenceOf(advertised,saved).filterNotNull().firstOrNull{!(it==local&&port==ownPort)&&SyncNetworkEndpoint.advertisedHost(it,"WIFI")}?.takeIf{SyncNetworkEndpoint.validPort(port)}?.let{SyncConnectionRoute.Endpoint(it,port)}
        val mode="WIFI"
        when(mode){
            "BLUETOOTH" -> throw IllegalStateException("Unpair pending \u00b7 open obvoTo on the paired device")
            "INTERNET" -> error("Unpair uses the local Wi-Fi network")
        }
        var last:Exception?=null
        val tried=LinkedHashSet<SyncConnectionRoute.Endpoint>()
        // The first pass tries only the saved endpoint. The second starts LAN discovery for up to
        // 3000 ms and leaves out routes that were already tried.
        for(live in if(mode=="WIFI") listOf(false,true) else listOf(false)){
            val routes=if(live){
                val seen=tried.toSet()
                SyncLanDiscovery.start(c)
                SyncLanDiscovery.pairedEndpoints(3_000L,remoteId,port,local,seen,{})
                    .filter{!(it.host==local&&it.port==ownPort)&&SyncNetworkEndpoint.advertisedHost(it.host,"WIFI")&&SyncNetworkEndpoint.validPort(it.port)}
            } else listOfNotNull(endpoint)
            for(route in routes){
                // Each route is attempted at most once across both passes.
                if(!tried.add(route)) continue
                try{ SyncTransport.connect(c,JSONObject().put("transport","WIFI").put("host",route.host),route.port,5_000).use{socket->
                    SyncWire(socket,SyncStore.decode(p.getString("auth")),false,5_000).use{wire->wire.send(json(envelope(p),operation).toString().encodeToByteArray()); return JSONObject(wire.receive().decodeToString()) }
                }}catch(error:Exception){ if(error is CancellationException||error is SyncTransferCompatibilityException) throw error; last=error }
            }
        }
        // Throws the last connection error, or a generic pending message when no route was tried
        // at all.
        throw last ?: IllegalStateException("Unpair pending \u00b7 open obvoTo on the paired device")
    }
}
