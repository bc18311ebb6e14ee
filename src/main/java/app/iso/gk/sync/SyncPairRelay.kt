/*
 * Runs device pairing over a relay WebSocket service. An invite JSON holding an id, a key and
 * expiry data is registered with the relay using an HMAC proof of its key. A daemon thread then
 * keeps opening listening sockets and passes each to SyncPairing.handle. It does so while the
 * invite is still enabled, unexpired, copied and the current pairInvite in DeviceSync config.
 * Shared sets track the invite ids being served and the open sockets, so a newer invite or stop()
 * can close them. watch records which invite is being served and until when.
 */
package app.iso.gk.sync

import android.content.Context
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

object SyncPairRelay {
    /**
     * Read and written from the executor, the serving thread and callers, so it is volatile.
     */
    @Volatile private var watch: Watch? = null
    /**
     * A single thread runs registration and copy requests one at a time, in submission order.
     */
    private val tasks = Executors.newSingleThreadExecutor()
    /**
     * Pings every 20 seconds keep idle relay sockets open; redirects are not followed.
     */
    private val client = OkHttpClient.Builder()
        .pingInterval(20, TimeUnit.SECONDS)
        .followRedirects(false)
        .build()
    /**
     * Ids that already have a serving thread; a failed add stops a second thread for the same
     * invite.
     */
    private val listening = Collections.synchronizedSet(mutableSetOf<String>())
    private val sockets = Collections.synchronizedSet(mutableSetOf<Socket>())
    /**
     * The current socket for each invite id, so a newly created invite can close sockets left from
     * older ones.
     */
    private val invitationSockets = ConcurrentHashMap<String, Socket>()

    /**
     * A Watch(id, 0), set before the invite is copied, reports false here.
     */
    fun watching(): Boolean = watch?.let { System.currentTimeMillis() < it.until } == true

    // HMAC of a fixed label under the invite key; shows the relay that the caller holds the key.
    private fun proof(invite: JSONObject): String = Mac.getInstance("HmacSHA256").run {
        init(SecretKeySpec(SyncStore.decode(invite.getString("key")), "HmacSHA256"))
        SyncStore.encode(doFinal("obvoto-invitation-relay-v1".toByteArray()))
    }

    /**
     * Marks the invite copied on the relay as well if the local invite already carries the copied
     * flag.
     */
    private fun register(c: Context, invite: JSONObject) {
        val id = invite.getString("id")
        SyncPush.api(c, "/invitations", JSONObject().put("id", id).put("proof", proof(invite)))
        if (invite.optBoolean("copied")) SyncPush.api(c, "/invitations/$id/copy", JSONObject())
    }

    /**
     * With requireRegistration the relay calls run on the caller's thread and their exceptions
     * reach the caller; otherwise they run on the executor and failures are only logged.
     */
    fun created(c: Context, invite: JSONObject, requireRegistration: Boolean = false) {
        if (requireRegistration) register(c, invite)
        tasks.execute { try {
            val id = invite.getString("id")
            // Only one invite is served at a time, so sockets of every other id are closed.
            invitationSockets.filterKeys { it != id }.values.forEach(Socket::close)
            // Keeps an existing watch for the same id; a new id starts with until 0, so watching()
            // stays false until the copy is seen.
            if (watch?.id != id) watch = Watch(id, 0)
            if (!requireRegistration) register(c, invite)
            if (!listening.add(id)) return@execute
            // Serves relay connections while the invite is still current; waits until it has been copied.
            val thread = Thread({ try { while (DeviceSync.enabled(c) && System.currentTimeMillis() < invite.getLong("expires") && DeviceSync.config(c).optJSONObject("pairInvite")?.optString("id") == invite.getString("id")) {
                // Polls every 250 ms until the stored invite is flagged copied.
                if (DeviceSync.config(c).optJSONObject("pairInvite")?.optBoolean("copied") != true) { Thread.sleep(250); continue }
                // Takes the expiry from config; a missing value gives 0, which makes watching()
                // false.
                watch = Watch(invite.getString("id"), DeviceSync.config(c).optJSONObject("pairInvite")?.optLong("expires") ?: 0)
                var socket: Socket? = null
                // The socket is tracked before handling, so stop() or a newer invite can close it
                // during the exchange.
                try { socket = Socket(c, invite, true); sockets += socket; invitationSockets[invite.getString("id")] = socket; socket.use { SyncPairing.handle(c, it) } }
                catch (t: Throwable) { SyncDiagnostics.event("pair.server_wait", error = t); Thread.sleep(1_000) }
                finally { if (socket != null) { sockets -= socket; invitationSockets.remove(invite.getString("id"), socket) } }
            } } finally { listening -= invite.getString("id"); if (watch?.id == invite.getString("id")) watch = null } }, "obvoto-server-pairing")
            // A daemon thread does not hold up JVM exit.
            thread.isDaemon = true
            thread.start()
        } catch (t: Throwable) { SyncDiagnostics.event("pair.server_registration_failed", error = t) } }
    }

    /**
     * After a restart, serving resumes only for unexpired relay invites that are copied or still
     * inside their copyUntil window.
     */
    fun resume(c: Context) {
        val invite = DeviceSync.config(c).optJSONObject("pairInvite")
        if (invite?.optBoolean("relay") == true && System.currentTimeMillis() < invite.getLong("expires") && (invite.optBoolean("copied") || System.currentTimeMillis() < invite.optLong("copyUntil"))) created(c, invite)
    }

    /**
     * Runs on the executor and returns at once; a failure is only logged.
     */
    fun copied(c: Context, id: String) = tasks.execute { runCatching { SyncPush.api(c, "/invitations/$id/copy", JSONObject()) }.onFailure { SyncDiagnostics.event("pair.server_copy_failed", error = it) } }
    fun connect(c: Context, invite: JSONObject): java.net.Socket = Socket(c, invite, false)
    /**
     * Registers and marks the invite copied on the caller's thread. It returns an untracked
     * listening socket, which stop() does not close.
     */
    internal fun quickTapListen(c: Context, invite: JSONObject): java.net.Socket {
        SyncPush.api(c, "/invitations", JSONObject().put("id", invite.getString("id")).put("proof", proof(invite)))
        SyncPush.api(c, "/invitations/${invite.getString("id")}/copy", JSONObject())
        return Socket(c, invite, true)
    }

    internal fun quickTapRemove(c: Context, invite: JSONObject) {
        SyncPush.api(c, "/invitations/${invite.getString("id")}", method = "DELETE")
    }
    /**
     * Closes a copy of the set while holding its lock, so no socket is added or removed midway.
     */
    fun stop() { watch = null; invitationSockets.clear(); synchronized(sockets) { sockets.toList().forEach(Socket::close); sockets.clear() } }

    /**
     * Byte transport over one relay WebSocket. The constructor blocks up to 15 seconds for the
     * open and throws if the socket closes or fails first.
     */
    private class Socket(c: Context, invite: JSONObject, listen: Boolean) : SyncBufferedSocket() {
        private val opened = CountDownLatch(1)
        private var webSocket: WebSocket? = null

        init {
            val request = Request.Builder()
                .url("wss://${SyncPush.serviceHost}/sync/pair-relay/${invite.getString("id")}?side=${if (listen) "listen" else "connect"}")
                .header("Authorization", "Bearer ${SyncPush.accessToken(c)}")
                .header("X-Relay-Proof", proof(invite))
                .build()
            webSocket = client.newWebSocket(request, object : WebSocketListener() {
                // Every callback counts down the latch, so the constructor stops waiting as soon
                // as any outcome arrives.
                override fun onOpen(webSocket: WebSocket, response: Response) { if (isClosed) webSocket.close(1000, "Pairing exchange ended"); opened.countDown() }
                override fun onMessage(webSocket: WebSocket, bytes: ByteString) = received(bytes.toByteArray())
                override fun onFailure(webSocket: WebSocket, throwable: Throwable, response: Response?) { close(); opened.countDown() }
                // Answers the peer's close, then closes the buffered side.
                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, "Pairing exchange ended"); close(); opened.countDown() }
                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { close(); opened.countDown() }
            })
            if (!opened.await(15, TimeUnit.SECONDS) || isClosed) {
                close()
                throw IllegalStateException("Pairing server connection unavailable")
            }
        }

        /**
         * When OkHttp refuses the frame, for example because the socket is closing, a false result
         * becomes an exception.
         */
        override fun sendBytes(bytes: ByteArray) = if (webSocket?.send(bytes.toByteString()) == true) Unit else throw IllegalStateException("Pairing connection closed")
        /**
         * Falls back to cancel when a graceful close is refused.
         */
        override fun closeTransport() { if (webSocket?.close(1000, "Pairing exchange ended") != true) webSocket?.cancel() }
    }

    /**
     * until is in epoch milliseconds; 0 means the invite has not been copied yet.
     */
    private data class Watch(val id: String, val until: Long)
}
