/*
 * Holds the one invitation currently offered over NFC, shared between the caller that arms it and
 * SyncNfcService; every member locks on the object.
 */
package app.iso.gk.sync

import android.os.SystemClock

object SyncNfcSession {
    private var owner = ""
    private var payload: ByteArray? = null
    private var until = 0L
    private var onRead: (() -> Unit)? = null
    private var valid: (() -> Boolean)? = null
    private var noticed = false

    @Synchronized
    fun arm(
        id: String,
        value: String,
        now: Long = SystemClock.elapsedRealtime(),
        onSelected: (() -> Unit)? = null,
        isCurrent: (() -> Boolean)? = null
    ) {
        owner = id
        payload = SyncNfcProtocol.payload(value)
        until = now + 60_000
        onRead = onSelected
        valid = isCurrent
        noticed = false
    }

    /**
     * Returns a copy, or null once the 60-second window has passed or when isCurrent reports false
     * before any select has been noticed.
     */
    @Synchronized
    fun bytes(now: Long = SystemClock.elapsedRealtime()) =
        if (
            now >= until || (
                !noticed &&
                    valid?.invoke() == false
                )
        ) null else payload?.copyOf()

    @Synchronized
    fun selected() {
        // onRead fires at most once per arm and runs while the lock is held.
        if (!noticed) {
            noticed = true
            onRead?.invoke()
        }
    }

    @Synchronized
    fun clear(id: String) {
        // A clear with a stale id leaves a newer arm untouched.
        if (owner != id) return
        payload = null
        owner = ""
        until = 0
        onRead = null
        valid = null
        noticed = false
    }
}
