/*
 * Reads a handoff token from another phone over NFC IsoDep and passes it to QuickTapNfc, pausing
 * QuickTapNfc pairing from creation until destruction. A read starts when the window gains focus,
 * when a new intent arrives while focused, or from the retry button. The blocking exchange runs on
 * a background executor, and the result is applied on the UI thread. Two flags shared across these
 * paths stop overlapping reads and a second delivery of the same intent's token.
 */
package app.iso.gk.ui

import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.os.Build
import android.os.Bundle
import android.widget.TextView
import app.iso.gk.sync.QuickTapNfc
import app.iso.gk.sync.SyncNfcProtocol
import app.iso.gk.ui.offcanvas.GroupedMenuUi
import app.iso.gk.utils.AppLock
import java.util.concurrent.Executors

/**
 * Entry point for a obvoTo-originated NFC tap. Reads the handoff from the
 * other phone over IsoDep and passes it on to [QuickTapNfc].
 */
class NfcTapActivity : ThemedActivity() {
    /**
     * Set once a token has been delivered for the current intent; cleared by a new intent or the
     * retry button.
     */
    private var consumed = false
    private var reading = false
    private lateinit var status: TextView
    /**
     * One thread, so tag exchanges run one at a time off the UI thread.
     */
    private val reader = Executors.newSingleThreadExecutor()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        QuickTapNfc.pausePairing(this)
        val menu = GroupedMenuUi(this)
        menu.header("NFC Quick Share") { finish() }
        status = TextView(this).apply {
            text = "Hold the phones together to read the obvoTo tap."
            textSize = 16f
            setPadding(menu.dp(8), menu.dp(16), menu.dp(8), menu.dp(16))
        }
        menu.column.addView(status)
        menu.navigationButton("Try tap again") {
            if (!reading) {
                reading = false
                // Clearing consumed lets the tag from the current intent be read again.
                consumed = false
                readTap()
            }
        }
        setContentView(menu.scroll)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Reads wait for focus, so an intent that arrives while unfocused is handled on the next
        // focus gain.
        if (hasFocus) readTap()
    }

    private fun readTap() {
        if (reading || consumed || !AppLock.canAccess(this)) return
        val supported = intent.action == NfcAdapter.ACTION_TAG_DISCOVERED ||
                intent.action == NfcAdapter.ACTION_TECH_DISCOVERED
        if (!supported) {
            status.text = "Open obvoTo on both phones, then tap their backs together."
            return
        }
        // Any failure to get the Tag extra becomes null and falls into the no-IsoDep message
        // below.
        val tag = runCatching {
            if (Build.VERSION.SDK_INT >= 33) intent.getParcelableExtra(
                NfcAdapter.EXTRA_TAG, Tag::class.java
            ) else @Suppress("DEPRECATION") intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)
        }.getOrNull()
        val isoDep = tag?.let { runCatching { IsoDep.get(it) }.getOrNull() }
        if (isoDep == null) {
            status.text = "This tag does not provide a obvoTo handoff. Open obvoTo on the other phone and tap again."
            return
        }
        reading = true
        status.text = "Reading obvoTo tap… Keep the phones together."
        reader.execute {
            val result = runCatching {
                // use closes the connection after the read, including when it throws.
                isoDep.use {
                    it.timeout = 5_000
                    it.connect()
                    SyncNfcProtocol.read { command -> it.transceive(command) }
                }
            }
            runOnUiThread {
                // Skips UI changes when the activity has already gone.
                if (isFinishing || isDestroyed) return@runOnUiThread
                reading = false
                result.onSuccess { token ->
                    if (AppLock.canAccess(this)) {
                        consumed = true
                        status.text = "Tap received. Follow the confirmation to continue."
                        QuickTapNfc.receive(this, token)
                        // Only tokens with this prefix close the screen; other tokens leave it
                        // open.
                        if (token.startsWith("JGS2:")) finish()
                    }
                }
                result.onFailure {
                    status.text = "Could not read a obvoTo handoff. Open obvoTo on the other phone, keep it unlocked, and tap again."
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the intent so readTap reads the newly delivered tag.
        setIntent(intent)
        consumed = false
        if (hasWindowFocus()) readTap()
    }

    override fun onDestroy() {
        QuickTapNfc.resumePairing(this)
        // shutdownNow interrupts a read still in progress.
        reader.shutdownNow()
        super.onDestroy()
    }
}
