/*
 * Keeps per-profile security settings in the "profile_security" shared preferences through a
 * ProfileSecurityStore, cached per files directory, and keeps which profiles are unlocked in this
 * process in an in-memory set. Most public calls go through access, which turns a store SaveFailed
 * into StorageFailure after dropping that profile's grant. A profile counts as authorized only
 * when the store does not report it uncertain and, if protection is enabled, a grant exists.
 * Waiting and verifying pass elapsed realtime and the global boot count to the store.
 */
package app.iso.gk.utils

import android.content.Context
import android.os.SystemClock
import android.provider.Settings

/** Persistent profile mode plus an in-memory authorization for this process. */
object ProfileSecurity {
    /**
     * Grants are keyed by files-directory path plus profile id and live only in memory, so a new
     * process starts with none.
     */
    private val granted = mutableSetOf<Pair<String, String>>()
    private val stores = mutableMapOf<String, ProfileSecurityStore>()
    private fun scope(context: Context) = context.filesDir.absolutePath
    @Synchronized
    private fun store(context: Context): ProfileSecurityStore {
        val root = scope(context)
        // One store per files directory, built on first use and then reused.
        return stores.getOrPut(root) {
            val preferences = context.getSharedPreferences("profile_security", Context.MODE_PRIVATE)
            ProfileSecurityStore(
                read = { id -> ProfileSecurityStore.State(
                    preferences.getBoolean("device:$id", false),
                    preferences.getString("code:$id", null),
                    preferences.getInt("fail:$id", 0),
                    preferences.getLong("until:$id", 0),
                    preferences.takeIf { it.contains("boot:$id") }?.getInt("boot:$id", 0))
                },
                write = { changes ->
                    val editor = preferences.edit()
                    changes.forEach { (id, state) ->
                        listOf("device", "code", "fail", "until", "boot").forEach { editor.remove("$it:$id") }
                        if (state != null) editor.putBoolean("device:$id", state.device).putInt("fail:$id", state.failures).putLong("until:$id", state.until).apply {
                            state.verifier?.let { editor.putString("code:$id", it) }; state.boot?.let { editor.putInt("boot:$id", it) } } }
                    editor.commit() })
        }
    }
    private inline fun <T> access(context: Context, id: String, action: (ProfileSecurityStore) -> T): T =
        try { action(store(context)) } catch (error: ProfileSecurityStore.SaveFailed) { lock(context, id); throw StorageFailure(error) }
    fun device(c: Context, id: String): Boolean = access(c, id) { it.state(id).device }
    fun hasCode(c: Context, id: String): Boolean = access(c, id) { it.state(id).verifier != null }
    @Synchronized
    fun authorized(c: Context, id: String): Boolean = try {
        val store = store(c)
        !store.uncertain(id) && (!store.enabled(id) || scope(c) to id in granted)
    } catch (error: ProfileSecurityStore.SaveFailed) { granted.remove(scope(c) to id); false }
    /**
     * If storage fails, protection is reported as on.
     */
    fun enabled(c: Context, id: String): Boolean = try { access(c, id) { it.enabled(id) } } catch (failure: StorageFailure) { true }
    @Synchronized fun grant(c: Context, id: String) { granted += scope(c) to id }
    @Synchronized fun lock(c: Context, id: String) { granted -= scope(c) to id }
    @Synchronized fun clearSession() = granted.clear()
    fun requiresActive(c: Context): Boolean = !authorized(c, GalleryProfiles.active(c).id)
    fun activeEnabled(c: Context): Boolean = enabled(c, GalleryProfiles.active(c).id)
    /**
     * Turning the device option on grants at once; turning it off leaves any grant in place.
     */
    fun setDevice(c: Context, id: String, on: Boolean) { access(c, id) { it.setDevice(id, on) }; if (on) grant(c, id) }
    fun setCodeVerifier(c: Context, id: String, verifier: String, unlock: Boolean = true) { access(c, id) { it.setCode(id, verifier) }; if (unlock) grant(c, id) }
    fun confirmDeviceAuthentication(c: Context, id: String): Boolean = access(c, id) { it.confirmDeviceAuthentication(id) }
    fun removeCode(c: Context, id: String) { access(c, id) { it.removeCode(id) } }
    private fun boot(context: Context): Int = Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, 0)
    fun waitMillis(c: Context, id: String): Long = access(c, id) { it.waitMillis(id, SystemClock.elapsedRealtime(), boot(c)) }
    /**
     * The grant is dropped even if forget throws.
     */
    fun forget(c: Context, id: String) { try { access(c, id) { it.forget(id) } } finally { lock(c, id) } }
    class StorageFailure(cause: Exception) : IllegalStateException("Profile security could not be saved. Please try again.", cause)
    /** Verifies a code and wipes caller-owned input. */
    fun verify(c: Context, id: String, code: CharArray): Boolean = try {
        access(c, id) { it.verify(id, code, { SystemClock.elapsedRealtime() }, boot(c)) }
    } finally { code.fill('\u0000') }
}
