/*
 * Runs one NFC pairing session at a time for an activity, either receiving an invitation with
 * reader mode or sharing one through host card emulation. `receive` reads the invitation over
 * IsoDep on the single `io` thread, and `invite` builds the payload on that thread before arming
 * the session. Results return to the main looper through `main`. Each session captures
 * `generation` as a token, and `stop` increments it, so callbacks, posts and timers from an
 * earlier session see a mismatched token and do nothing. `stop` also undoes reader mode, the
 * preferred service and the paused QuickTapNfc pairing, and `close` adds shutting down the
 * executor.
 */
package app.iso.gk.sync

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.cardemulation.CardEmulation
import android.nfc.tech.IsoDep
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/** Runs NFC pairing: reader mode to receive invitations and host card emulation to share them. */
internal class SyncNfcPairing(
    private val activity: Activity,
    private val status: (String) -> Unit,
    private val received: (String) -> Unit
) {
    private val main = Handler(Looper.getMainLooper())
    private val io: ExecutorService = Executors.newSingleThreadExecutor()
    private val adapter: NfcAdapter? = NfcAdapter.getDefaultAdapter(activity)
    /**
     * This id is passed to SyncNfcSession both when arming and when clearing.
     */
    private val id = UUID.randomUUID().toString()
    /**
     * Lets only one tag read run at a time; it is set by compareAndSet when a tag arrives and
     * reset when a read fails.
     */
    private val reading = AtomicBoolean(false)
    private val service = ComponentName(activity, SyncNfcService::class.java)
    @Volatile
    private var generation = 0
    /**
     * Records whether setPreferredService succeeded, so that stop unsets the service only in that
     * case.
     */
    private var preferred = false

    @Volatile
    var active = false
        private set

    @Volatile
    var cloud = false
        private set

    val supported: Boolean
        get() = adapter != null && activity.packageManager.hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION)

    val enabled: Boolean
        get() = adapter?.isEnabled == true

    fun settings() {
        runCatching { activity.startActivity(Intent(Settings.ACTION_NFC_SETTINGS)) }
            .onFailure { status("Open Android Settings to enable NFC.") }
    }

    fun receive() {
        // A session that is already running is left as it is instead of being restarted.
        if (active) return
        if (!supported) return status("NFC pairing is unavailable here. Use Code instead.")
        if (!enabled) return status("Turn on NFC on both phones, then return here.")
        // QuickTapNfc pairing stays paused until stop resumes it.
        QuickTapNfc.pausePairing(activity)
        active = true
        cloud = false
        reading.set(false)
        status(
            "Waiting for Cloud. On the other phone choose Cloud, then touch the backs of " +
                "the phones together. Both phones must accept the matching code."
        )
        val token = generation
        runCatching {
            adapter!!.enableReaderMode(
                activity,
                { tag ->
                    if (!active || cloud || token != generation || !reading.compareAndSet(false, true)) return@enableReaderMode
                    runCatching {
                        io.execute {
                            val result = runCatching {
                                val iso = IsoDep.get(tag) ?: error("This device cannot exchange pairing invitations")
                                iso.use {
                                    // Each transceive with the tag gets a five-second timeout.
                                    it.timeout = 5_000
                                    it.connect()
                                    SyncNfcProtocol.read { command -> it.transceive(command) }
                                }
                            }
                            result.onSuccess { invitation ->
                                main.post {
                                    // This is checked again on the main thread because stop may
                                    // have run while the read was in progress.
                                    if (token == generation && active) {
                                        // Stopping first disables reader mode and advances the
                                        // generation before the invitation is passed on.
                                        stop()
                                        status("Invitation received. Compare the code and accept on both phones.")
                                        received(invitation)
                                    }
                                }
                            }.onFailure { error ->
                                main.post {
                                    if (token == generation && active) {
                                        // The session stays active with reading cleared, so the
                                        // next tap can retry.
                                        reading.set(false)
                                        status(error.message ?: "Tap interrupted. Hold the backs together and try again.")
                                    }
                                }
                            }
                        }
                    }.onFailure { reading.set(false) }
                },
                NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK,
                null
            )
        }.onFailure {
            // stop undoes the active flag and the paused QuickTapNfc pairing that were set above.
            stop()
            status("Android could not enable NFC for this profile. Use Code instead.")
        }
    }

    fun invite() {
        // When NFC is missing or off, receive reports the matching status instead.
        if (!supported || !enabled) return receive()
        // This clears any earlier session and advances the generation, so the token captured below
        // is new.
        stop()
        QuickTapNfc.pausePairing(activity)
        active = true
        cloud = true
        val token = generation
        status("Preparing Cloud invitation…")
        io.execute {
            val prepared = runCatching {
                val payload = DeviceSync.invitation(activity.applicationContext)
                SyncPairing.copied(activity.applicationContext)
                payload
            }
            prepared.onSuccess { payload ->
                main.post {
                    if (token != generation || !active) return@post
                    val ready = runCatching {
                        CardEmulation.getInstance(adapter).setPreferredService(activity, service)
                    }.getOrDefault(false)
                    if (!ready) {
                        stop()
                        status("Android did not enable NFC sharing for this profile. Use Code instead.")
                        return@post
                    }
                    preferred = true
                    SyncNfcSession.arm(id, payload)
                    status(
                        "Cloud ready for 60 seconds. Touch phone backs together. Pairing " +
                            "still requires Accept on both phones."
                    )
                    // Expiry trace: if invite captured token 3 and a later stop raised generation
                    // to 4, this timer sees 4 != 3 and does nothing.
                    main.postDelayed(
                        {
                            if (token == generation && active) {
                                stop()
                                status("NFC invitation expired. Choose Cloud to try again.")
                            }
                        },
                        60_000
                    )
                }
            }.onFailure { error ->
                main.post {
                    if (token == generation) {
                        stop()
                        status(error.message ?: "Could not prepare NFC pairing")
                    }
                }
            }
        }
    }

    fun stop() {
        generation += 1
        active = false
        cloud = false
        reading.set(false)
        SyncNfcSession.clear(id)
        runCatching { adapter?.disableReaderMode(activity) }
        if (preferred) {
            runCatching { CardEmulation.getInstance(adapter).unsetPreferredService(activity) }
            preferred = false
        }
        QuickTapNfc.resumePairing(activity)
    }

    fun close() {
        stop()
        io.shutdownNow()
    }
}
