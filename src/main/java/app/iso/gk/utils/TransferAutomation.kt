/*
 * Keeps a queue of folders that need a duplicate scan after a copy or move finishes, stores it in
 * SharedPreferences, and works through it one folder at a time. completed appends destinations to
 * the stored JSON queue and calls wake, which runs at most one drain coroutine on the main
 * dispatcher. That coroutine checks settings, the restore gate and whether the folder exists
 * before calling DuplicateScanSession.startFolders. install must run first, because wake does
 * nothing while app is null.
 */
package app.iso.gk.utils

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import org.json.JSONArray
import org.json.JSONObject

object TransferAutomation {
    /**
     * Older single switch, used as the default when a per-kind key has never been written.
     */
    private const val ENABLED = "AutomationScanAfterTransfer"
    private const val PENDING = "AutomationPendingTransfers"
    // Older queue format: a plain string set of folder paths.
    private const val LEGACY_PENDING = "AutomationPendingFolders"
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var app: Application? = null
    private var drain: Job? = null
    /**
     * Incremented on every setting change; the drain compares it across its IO step to notice a
     * change made during the wait.
     */
    internal var revision = 0L

    /**
     * copy is null for entries stored as plain strings or taken from the legacy set.
     */
    internal data class Request(val path: String, val copy: Boolean?)

    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("Settings", Context.MODE_PRIVATE)
    /**
     * Elements may be objects or bare strings, with legacy entries appended after them;
     * ["/a",{"path":"/b","copy":true}] plus legacy {"/c"} yields (/a,null), (/b,true), (/c,null).
     */
    internal fun pending(c: Context): List<Request> {
        val array = JSONArray(prefs(c).getString(PENDING, "[]"))
        return (0 until array.length()).map {
            val value = array.optJSONObject(it)
            if (value == null) Request(array.getString(it), null)
            else Request(value.getString("path"), if (value.has("copy")) value.getBoolean("copy") else null)
        } + (prefs(c).getStringSet(LEGACY_PENDING, emptySet()) ?: emptySet()).map { Request(it, null) }
    }

    /**
     * A null copy omits the key, and removing the legacy key means legacy entries merged in by
     * pending are migrated on the first save.
     */
    internal fun save(c: Context, paths: List<Request>) {
        val array = JSONArray(paths.map {
            JSONObject().put("path", it.path).also { value ->
                it.copy?.let { copy -> value.put("copy", copy) }
            }
        })
        prefs(c).edit().putString(PENDING, array.toString()).remove(LEGACY_PENDING).apply()
    }

    fun enabled(c: Context, copy: Boolean) = prefs(c).getBoolean(
        if (copy) "AutomationScanAfterCopy" else "AutomationScanAfterMove",
        prefs(c).getBoolean(ENABLED, false))

    internal fun enabled(c: Context) = enabled(c, false) || enabled(c, true)

    internal fun allowed(c: Context, request: Request) =
        TransferAutomationPolicy.allows(request.copy, enabled(c, false), enabled(c, true))

    /**
     * Drops queued requests the new settings reject, then cancels the drain if both kinds are off,
     * otherwise wakes it.
     */
    fun setEnabled(c: Context, copy: Boolean, value: Boolean) {
        prefs(c).edit().putBoolean(if (copy) "AutomationScanAfterCopy" else "AutomationScanAfterMove", value).apply()
        revision++
        val remaining = pending(c).filter { allowed(c, it) }
        save(c, remaining)
        if (!enabled(c)) {
            drain?.cancel()
            drain = null
        } else wake()
    }

    fun install(application: Application) {
        // Repeat calls return early, so the observer is registered only once.
        if (app != null) return
        app = application
        AutoOrganizeActivity.changes.observeForever { DuplicateScanSession.transfersChanged() }
        wake()
    }

    fun completed(application: Application, destinations: Collection<String>, copy: Boolean) {
        if (!enabled(application, copy) || !DuplicateScanSession.enabled(application)) return
        val selected = TransferAutomationPolicy.destinations(destinations)
        if (selected.isEmpty()) return
        scope.launch {
            // Settings may have changed before this runs.
            if (!enabled(application, copy) || !DuplicateScanSession.enabled(application)) return@launch
            // New destinations go after existing entries, so the queue is first in, first out.
            save(application, pending(application) + selected.map { Request(it, copy) })
            wake()
        }
    }

    fun scanningChanged() = wake()

    internal fun wake() {
        val c = app ?: return
        // Only one drain runs at a time.
        if (drain?.isActive == true) return
        drain = scope.launch {
            // With Main.immediate the launch may start inline, so yielding lets the caller return
            // first.
            yield()
            val delayMs = 1_000L
            while (enabled(c) && DuplicateScanSession.enabled(c)) {
                // The queue is re-read on every pass, so entries appended meanwhile are seen; the
                // loop ends when it is empty or automation is off.
                val item = pending(c).firstOrNull() ?: break
                if (!allowed(c, item)) {
                    save(c, pending(c).drop(1))
                    continue
                }
                val p = item.path
                // Wait while a settings restore is in progress.
                if (SettingsRestoreGate.active.get()) {
                    delay(delayMs)
                    continue
                }
                val generation = revision
                val exists = withContext(Dispatchers.IO) { File(p).isDirectory }
                // A settings change during the IO wait restarts the loop without consuming the
                // head.
                if (generation != revision) continue
                // Re-check once more before consuming the entry.
                if (!enabled(c)) break
                // A folder that no longer exists is dropped from the queue.
                if (exists) {
                    val options = DuplicateScanOptions(recursive = true)
                    // If the scan cannot start, keep the request and retry later.
                    val started = DuplicateScanSession.startFolders(
                        c, listOf(Uri.fromFile(File(p))), options, selectRequest = false,
                        afterTransfer = true,
                        onQueued = { completed ->
                            DuplicateScanCompletion.automation(c, completed, p)
                        })
                    // The head stays queued and is retried after one second.
                    if (!started) {
                        delay(delayMs)
                        continue
                    }
                }
                // Removes the head once its folder is missing or its scan has started.
                save(c, pending(c).drop(1))
            }
        }
    }
}
