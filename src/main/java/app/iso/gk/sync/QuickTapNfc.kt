/*
 * Ties NFC quick-tap sharing to the activity lifecycle: while an activity is resumed, a one-second
 * tick re-runs refresh() to decide what it should do over NFC. Refresh either publishes a content
 * or file URI as a card-emulation payload, publishes a pairing invitation, or turns on reader mode
 * to pull a payload from another device. All of this shares one set of main-thread state that
 * reset() tears down. Background work, reader callbacks, renewals and consent checks capture
 * generation and drop their result if reset() has run since. Payloads that are read go to
 * receive(), which opens the pairing screen or asks the user before accepting a transfer.
 */
package app.iso.gk.sync

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.app.KeyguardManager
import android.content.ComponentName
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.nfc.NfcAdapter
import android.nfc.cardemulation.CardEmulation
import android.nfc.tech.IsoDep
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import app.iso.gk.BuildConfig
import app.iso.gk.ui.AppUnlockActivity
import app.iso.gk.ui.MainActivity
import app.iso.gk.ui.ThemedActivity
import app.iso.gk.utils.AppLock
import app.iso.gk.utils.DuplicateScanCompletion
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.lang.ref.WeakReference
import java.util.UUID
import java.util.WeakHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

object QuickTapNfc : Application.ActivityLifecycleCallbacks {
    /**
     * Lets an activity supply the URI of its current pane; it is held weakly per activity and read
     * through paneSource().
     */
    interface PaneSource {
        fun quickTapUri(): Uri?
    }

    private val main = Handler(Looper.getMainLooper())
    /**
     * A single thread, so publisher preparation and tag reads run off the main thread one at a
     * time.
     */
    private val io = Executors.newSingleThreadExecutor()

    /**
     * Incremented by every reset(); closures compare a captured copy against it to detect stale
     * work. It is read from the reader-mode tag callback and the io thread as well as from main.
     */
    @Volatile
    private var generation = 0
    private var foreground = WeakReference<Activity?>(null)
    private var pairing = WeakReference<Activity?>(null)
    /**
     * The activity whose reader mode is currently enabled, held weakly.
     */
    private var reader: Activity?
        get() = readerReference.get()
        set(value) {
            readerReference = WeakReference(value)
        }
    /**
     * The activity that made SyncNfcService the preferred card-emulation service; reset() unsets
     * it on this activity, which may differ from the one reset() was given.
     */
    private var preferred: Activity?
        get() = preferredReference.get()
        set(value) {
            preferredReference = WeakReference(value)
        }
    private var readerReference = WeakReference<Activity?>(null)
    private var preferredReference = WeakReference<Activity?>(null)
    private var source: Uri? = null
    /**
     * The invitation last armed, so refresh() does not re-arm the same one; empty means none.
     */
    private var copiedInvite = ""
    private var preparing = false
    private var publisher: QuickTapTransfer.Publisher? = null
    private var receiveConsent: QuickTapConsent? = null
    private var receiveDialog = WeakReference<Dialog?>(null)
    private var renewal: Runnable? = null
    /**
     * Key for the SyncNfcSession entry; reset() clears the session under the old key and then
     * picks a fresh one, so later arms use a new key.
     */
    private var owner = UUID.randomUUID().toString()
    /**
     * compareAndSet in the tag callback lets only one read be in flight; main clears it once the
     * result is handled, and reset() clears it too.
     */
    private val reading = AtomicBoolean(false)

    private val paneSources = WeakHashMap<Activity, WeakReference<PaneSource>>()

    /**
     * Refreshes the foreground activity every second; when no foreground activity is left it
     * returns without reposting, which stops the loop.
     */
    private val tick = object : Runnable {
        override fun run() {
            val current = foreground.get() ?: return
            refresh(current)
            main.postDelayed(this, 1000)
        }
    }

    // Receiving is only allowed in the foreground, with app access and an unlocked device.
    private fun canReceive(activity: Activity): Boolean =
        isForeground(activity) && AppLock.canAccess(activity) &&
            (activity.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager)?.isDeviceLocked == false

    /**
     * The first lambda reports whether the consent still applies: the activity is alive, no
     * reset() has happened since creation, and canReceive() holds. The second lambda forwards the
     * decision to answer.
     */
    internal fun newReceiveConsent(activity: Activity, answer: (Boolean) -> Unit): QuickTapConsent {
        val host = WeakReference(activity)
        val token = generation
        return QuickTapConsent({
            val current = host.get()
            current != null && token == generation && canReceive(current)
        }, { answer(it) })
    }

    /**
     * The fields are cleared before decide and dismiss, so the dialog's dismiss listener finds
     * receiveConsent no longer pointing at its consent and leaves the fields alone.
     */
    private fun cancelReceiveConsent() {
        val pending = receiveConsent
        receiveConsent = null
        val dialog = receiveDialog.get()
        receiveDialog.clear()
        pending?.decide(false)
        dialog?.dismiss()
    }

    /**
     * Defaults to true when the setting was never written.
     */
    fun enabled(context: Context): Boolean =
        context.getSharedPreferences("Settings", Context.MODE_PRIVATE)
            .getBoolean("quickTapNfc", true)

    /**
     * Applies the change to the foreground activity at once instead of waiting for the next tick.
     */
    fun setEnabled(context: Context, value: Boolean) {
        context.getSharedPreferences("Settings", Context.MODE_PRIVATE)
            .edit().putBoolean("quickTapNfc", value).apply()
        foreground.get()?.let(::refresh)
    }

    /**
     * Both features are required because the code reads tags and also emulates a card.
     */
    fun supported(context: Context): Boolean =
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_NFC) &&
            context.packageManager.hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION)

    fun install(application: Application) {
        // In a debug build with the device-test system property set to "true", the callbacks are
        // never registered, so none of this runs.
        if (BuildConfig.DEBUG && System.getProperty("obvoto.deviceTest") == "true") return
        application.registerActivityLifecycleCallbacks(this)
    }

    fun paneSource(activity: Activity): Uri? = paneSources[activity]?.get()?.quickTapUri()

    fun pane(activity: Activity, source: PaneSource) {
        paneSources[activity] = WeakReference(source)
        changed(activity)
    }

    /**
     * Removes the source only if it is the same instance as id, so an outdated pane cannot remove
     * a newer registration.
     */
    fun clearPane(activity: Activity, id: Any) {
        if (paneSources[activity]?.get() === id) {
            paneSources.remove(activity)
            changed(activity)
        }
    }

    /**
     * Posted to main; it does nothing if the activity is gone or no longer in the foreground.
     */
    fun changed(activity: Activity) {
        val host = WeakReference(activity)
        main.post {
            val current = host.get()
            if (current != null && isForeground(current)) refresh(current)
        }
    }

    /**
     * refresh() skips the pairing activity, and reset() here turns off its reader mode and card
     * emulation until resumePairing() is called.
     */
    internal fun pausePairing(activity: Activity) {
        pairing = WeakReference(activity)
        reset(activity)
    }

    internal fun resumePairing(activity: Activity) {
        if (pairing.get() === activity) {
            pairing.clear()
            changed(activity)
        }
    }

    /**
     * Order matters: a pending consent is declined first, then generation is bumped so every
     * captured token goes stale before NFC modes are switched off. A publisher that was already
     * selected is only dropped, not closed.
     */
    private fun reset(activity: Activity? = foreground.get()) {
        cancelReceiveConsent()
        generation += 1
        preparing = false
        renewal?.let(main::removeCallbacks)
        renewal = null
        activity?.let { current ->
            runCatching {
                NfcAdapter.getDefaultAdapter(current)?.disableReaderMode(current)
            }
        }
        preferred?.let { current ->
            runCatching {
                CardEmulation.getInstance(NfcAdapter.getDefaultAdapter(current))
                    .unsetPreferredService(current)
            }
        }
        reader = null
        preferred = null
        reading.set(false)
        SyncNfcSession.clear(owner)
        owner = UUID.randomUUID().toString()
        publisher?.takeIf { !it.wasSelected }?.close()
        publisher = null
        source = null
        copiedInvite = ""
    }

    /**
     * Checks in priority order: bail out for a non-foreground, unlock or pairing activity; tear
     * down if access, the setting or NFC is unavailable; leave everything alone during an active
     * transfer; then use a themed source, else an invitation, else reader mode.
     */
    private fun refresh(activity: Activity) {
        if (!isForeground(activity) ||
            activity is AppUnlockActivity ||
            pairing.get() === activity
        ) return
        val adapter = NfcAdapter.getDefaultAdapter(activity)
        if (!AppLock.canAccess(activity) || !enabled(activity) ||
            !supported(activity) || adapter == null || !adapter.isEnabled
        ) {
            // Resets only when something is armed, so repeated ticks do not keep bumping
            // generation.
            if (reader != null || preferred != null) reset(activity)
            return
        }
        if (QuickTapTransfer.active) return

        val themedSource = (activity as? ThemedActivity)
            ?.quickTapSource()
            ?.takeIf { it.scheme == ContentResolver.SCHEME_CONTENT || it.scheme == "file" }
        if (themedSource != null) {
            // An unchanged source whose publisher has not been selected needs nothing. Once a peer
            // selects it, the next tick resets and prepares a fresh publisher for the same URI.
            if (source == themedSource && publisher?.wasSelected != true) return
            reset(activity)
            source = themedSource
            preparing = true
            val token = generation
            val host = WeakReference(activity)
            val context = activity.applicationContext
            io.execute {
                val prepared = runCatching { QuickTapTransfer.publisher(context, themedSource) }
                main.post {
                    val current = host.get() as? ThemedActivity
                    // Stale result: the prepared publisher is closed here because nothing else
                    // holds it.
                    if (token != generation || current == null || !isForeground(current)) {
                        prepared.getOrNull()?.close()
                        return@post
                    }
                    preparing = false
                    prepared.onSuccess { nextPublisher ->
                        publisher = nextPublisher
                        // The validity check stays true only while the same live activity still
                        // shows the same source URI.
                        arm(
                            current,
                            nextPublisher.code,
                            { nextPublisher.selected() }
                        ) {
                            val live = host.get() as? ThemedActivity
                            live != null && isForeground(live) && live.quickTapSource() == themedSource
                        }
                    }.onFailure {
                        source = null
                        SyncDiagnostics.event("quick_tap.prepare_failed", error = it)
                    }
                }
            }
            return
        }

        // Any failure to build an invitation counts as having no invitation.
        val invite = runCatching { SyncPairing.nfcInvitation(activity) }.getOrNull()
        if (invite != null) {
            if (copiedInvite == invite && preferred === activity) return
            reset(activity)
            copiedInvite = invite
            val host = WeakReference(activity)
            arm(activity, invite, onSelected = null) {
                val current = host.get()
                current != null && isForeground(current)
            }
            return
        }

        if (reader === activity) return
        reset(activity)
        reader = activity
        val token = generation
        val host = WeakReference(activity)
        runCatching {
            adapter.enableReaderMode(
                activity,
                { tag ->
                    if (token == generation && reading.compareAndSet(false, true)) {
                        io.execute {
                            val raw = runCatching {
                                // A tag without IsoDep makes checkNotNull throw, which runCatching
                                // turns into a read_failed event; each exchange may take up to
                                // 5000 ms.
                                checkNotNull(IsoDep.get(tag)).use { tech ->
                                    tech.timeout = 5000
                                    tech.connect()
                                    SyncNfcProtocol.read(tech::transceive)
                                }
                            }
                            main.post {
                                val current = host.get()
                                // On a stale result reading is not cleared here; reset() has
                                // already cleared it or will.
                                if (token != generation || current == null ||
                                    !isForeground(current)
                                ) return@post
                                reading.set(false)
                                raw.onSuccess { receive(current, it) }
                                    .onFailure {
                                        SyncDiagnostics.event("quick_tap.read_failed", error = it)
                                    }
                            }
                        }
                    }
                },
                NfcAdapter.FLAG_READER_NFC_A or
                    NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK,
                null
            )
        }.exceptionOrNull()?.let {
            // Clearing reader makes the next tick try reader mode again.
            reader = null
            SyncDiagnostics.event("quick_tap.reader_unavailable", error = it)
        }
    }

    /**
     * Nothing is armed and no renewal is scheduled unless setPreferredService returns true.
     */
    private fun arm(
        activity: Activity,
        payload: String,
        onSelected: (() -> Unit)?,
        isValid: () -> Boolean
    ) {
        val adapter = NfcAdapter.getDefaultAdapter(activity) ?: return
        if (runCatching {
                CardEmulation.getInstance(adapter).setPreferredService(
                    activity,
                    ComponentName(activity, SyncNfcService::class.java)
                )
            }.getOrNull() == true
        ) {
            preferred = activity
            SyncNfcSession.arm(owner, payload, onSelected = onSelected, isCurrent = isValid)
            val token = generation
            val host = WeakReference(activity)
            // Re-arm periodically while the same activity stays in the foreground.
            val next = Runnable {
                val current = host.get()
                if (current != null && token == generation && isForeground(current) &&
                    !QuickTapTransfer.active
                ) {
                    reset(current)
                    refresh(current)
                }
            }
            renewal = next
            // After 55 000 ms, if nothing has reset in between, the payload is torn down and
            // rebuilt by refresh(). For example, a payload armed at t=0 is reissued at about t=55
            // s while the same activity stays in front and no transfer is active.
            main.postDelayed(next, 55_000)
        }
    }

    internal fun receive(activity: Activity, raw: String) {
        runCatching {
            check(AppLock.canAccess(activity)) { "Unlock obvoTo before receiving a tap" }
            // Payloads with this prefix are treated as pairing invitations. Any exception from
            // invitationName ends up in onFailure before the pairing screen opens.
            if (raw.startsWith("JGS2:")) {
                SyncPairing.invitationName(raw)
                activity.startActivity(
                    Intent(activity, MainActivity::class.java)
                        .putExtra("showDeviceSync", true)
                        .putExtra("sync.page", "Devices")
                        .putExtra("sync.nfcCode", raw)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                )
            } else {
                val message = QuickTapProtocol.decode(raw)
                // Reading a payload that carries this device's own id fails with a prompt to tap
                // another device.
                check(message.getString("sender") != SyncPush.deviceId(activity)) {
                    "Tap another device"
                }
                val host = WeakReference(activity)
                val expectedGeneration = generation
                val context = activity.applicationContext
                // The callback declines at once if the activity is gone, a reset happened since
                // the read, or receiving is not allowed now.
                QuickTapTransfer.receive(context, message) { sender, name, answer ->
                    val current = host.get()
                    if (current == null || expectedGeneration != generation ||
                        !canReceive(current)
                    ) {
                        answer(false)
                        return@receive
                    }
                    // Only one consent dialog can be open; an earlier one is declined and
                    // dismissed first.
                    cancelReceiveConsent()
                    val consent = newReceiveConsent(current, answer)
                    receiveConsent = consent
                    val dialog = MaterialAlertDialogBuilder(current)
                        .setTitle("Receive one-time share?")
                        .setMessage("$sender is sharing $name. This does not pair the devices or grant access to your folders.")
                        .setNegativeButton("Decline") { _, _ -> consent.decide(false) }
                        .setPositiveButton("Receive") { _, _ -> consent.decide(true) }
                        .setOnCancelListener { consent.decide(false) }
                        .create()
                    // Any dismissal, including one after a button press, also calls decide(false).
                    // Cleanup only touches the fields if they still refer to this consent.
                    dialog.setOnDismissListener {
                        consent.decide(false)
                        if (receiveConsent === consent) {
                            receiveConsent = null
                            receiveDialog.clear()
                        }
                    }
                    receiveDialog = WeakReference<Dialog?>(dialog)
                    dialog.show()
                }
            }
        }.onFailure {
            // Every failure, including the check messages above, is shown through
            // DuplicateScanCompletion with a retry hint when it has no message.
            DuplicateScanCompletion.success(
                it.message ?: "Tap again to retry",
                "NFC Quick Share"
            )
        }
    }

    internal fun isForeground(activity: Activity): Boolean =
        foreground.get() === activity && !activity.isFinishing && !activity.isDestroyed

    /**
     * Acts only for the tracked foreground activity: it stops the tick, tears down NFC state and
     * forgets the activity.
     */
    override fun onActivityPaused(activity: Activity) {
        if (foreground.get() === activity) {
            main.removeCallbacks(tick)
            reset(activity)
            foreground.clear()
        }
    }

    /**
     * Tears down state left from the previous foreground activity before tracking the new one,
     * then restarts the tick right away.
     */
    override fun onActivityResumed(activity: Activity) {
        reset()
        foreground = WeakReference(activity)
        main.removeCallbacks(tick)
        main.post(tick)
    }

    /**
     * Drops the pane registration and any pairing mark along with the normal pause teardown.
     */
    override fun onActivityDestroyed(activity: Activity) {
        paneSources.remove(activity)
        onActivityPaused(activity)
        if (pairing.get() === activity) pairing.clear()
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityStarted(activity: Activity) = Unit
    override fun onActivityStopped(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
}
