package app.iso.gk.utils

import java.io.IOException

/**
 * Security state of profiles, read and written through the given functions. A failed write makes
 * that profile's state uncertain until a later write succeeds, and an uncertain profile counts as
 * protected. Wrong codes add waits: none for the first four, then 30 s doubling up to about an hour.
 */
class ProfileSecurityStore(
    private val read: (String) -> State,
    private val write: (Map<String, State?>) -> Boolean,
) {
    /** [until] is an elapsed-realtime deadline, valid only within the boot it was set in. */
    data class State(
        val device: Boolean = false,
        val verifier: String? = null,
        val failures: Int = 0,
        val until: Long = 0L,
        val boot: Int? = null,
    )

    class SaveFailed : IOException("Profile security could not be saved")

    private val uncertain = mutableSetOf<String>()

    @Synchronized fun state(id: String): State = read(id)

    @Synchronized fun uncertain(id: String): Boolean = id in uncertain

    @Synchronized fun enabled(id: String): Boolean =
        id in uncertain || state(id).let { it.device || it.verifier != null }

    @Synchronized fun setDevice(id: String, on: Boolean) = save(id, state(id).copy(device = on))

    @Synchronized fun setCode(id: String, verifier: String) =
        save(id, state(id).copy(verifier = verifier, failures = 0, until = 0L, boot = null))

    @Synchronized fun removeCode(id: String) = save(id, state(id).copy(verifier = null, failures = 0, until = 0L, boot = null))

    /** True when device authentication is on for the profile; a success clears earlier failures. */
    @Synchronized fun confirmDeviceAuthentication(id: String): Boolean {
        val current = state(id)
        if (!current.device) return false
        if (current.failures != 0) save(id, current.copy(failures = 0, until = 0L, boot = null))
        return true
    }

    /** Milliseconds before another code may be tried; after a reboot the wait starts again. */
    @Synchronized fun waitMillis(id: String, now: Long, boot: Int): Long {
        val current = state(id)
        if (current.until == 0L) return 0L
        if (current.boot != boot) {
            val wait = penalty(current.failures)
            save(id, current.copy(until = now + wait, boot = boot))
            return wait
        }
        return (current.until - now).coerceAtLeast(0L)
    }

    @Synchronized fun forget(id: String) = store(mapOf(id to null))

    @Synchronized fun verify(id: String, code: CharArray, now: () -> Long, boot: Int): Boolean {
        val current = state(id)
        val verifier = current.verifier ?: return false
        if (waitMillis(id, now(), boot) > 0) return false
        if (ProfileCodeHash.verify(code, verifier)) {
            if (current.failures != 0) save(id, current.copy(failures = 0, until = 0L, boot = null))
            return true
        }
        val failures = current.failures + 1
        val wait = penalty(failures)
        save(id, current.copy(failures = failures, until = if (wait > 0) now() + wait else 0L, boot = if (wait > 0) boot else null))
        return false
    }

    private fun penalty(failures: Int): Long =
        if (failures < 5) 0L else 30_000L shl (failures - 5).coerceAtMost(7)

    private fun save(id: String, state: State) = store(mapOf(id to state))

    private fun store(changes: Map<String, State?>) {
        // Marked before writing, so a throwing or refused write leaves the profiles uncertain.
        uncertain += changes.keys
        val saved = try { write(changes) } catch (error: Exception) { false }
        if (!saved) throw SaveFailed()
        uncertain -= changes.keys
    }
}
