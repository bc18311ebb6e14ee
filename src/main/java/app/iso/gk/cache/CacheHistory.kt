/*
 * Keeps cleanup-run accounting in private shared preferences: record saves the latest run as JSON
 * and adds only newly cleared bytes to a lifetime total that stops at the Long maximum. latest
 * rebuilds that run together with the current lifetime total. Two bookkeeping keys remember which
 * run id was last accounted and how many bytes it had, so recording a run's progress again never
 * counts the same bytes twice. A single dismissed id is kept separately.
 */
package app.iso.gk.cache

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

class CacheHistory(context: Context, name: String = "cache_cleanup_totals") {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(name, Context.MODE_PRIVATE)

    fun lifetime(): Long = prefs.getLong(KEY_LIFETIME, 0L)

    /**
     * Only one id is stored, so dismissing a different run makes this false for the one dismissed
     * before.
     */
    fun dismissed(id: String): Boolean = prefs.getString(KEY_DISMISSED, null) == id

    fun dismiss(id: String) {
        prefs.edit().putString(KEY_DISMISSED, id).apply()
    }

    fun latest(): CacheRunState? {
        // A missing required key or malformed JSON yields null, and the return inside this inline
        // lambda exits latest directly when nothing has been saved.
        return runCatching {
            val raw = prefs.getString(KEY_LAST, null) ?: return null
            val json = JSONObject(raw)
            val running = json.optBoolean("running")
            // A run saved while still marked running is reported as interrupted instead of with
            // its stored label.
            val label = if (running) "Cleaning interrupted" else json.getString("label")
            CacheRunState(
                label = label,
                total = json.getInt("total"),
                done = json.getInt("done"),
                cleared = json.getInt("cleared"),
                skipped = json.getInt("skipped"),
                reduction = json.getLong("bytes"),
                runId = json.getString("id"),
                finishedAt = json.optLong("finished").coerceAtLeast(1L),
                completed = json.optBoolean("completed"),
                lifetimeReduction = lifetime(),
            )
        }.getOrNull()
    }

    /**
     * The lock lives in the companion, so every instance shares it whatever preference file it
     * uses. Example: the same run recorded at 300 and then 500 bytes adds 300 and then 200, while
     * a later 250 adds nothing and the accounted value stays 500.
     */
    fun record(state: CacheRunState): CacheRunState = synchronized(lock) {
        require(state.runId.isNotBlank())
        val cleared = state.reduction.coerceAtLeast(0L)
        // Only the growth since the last accounting of the same run is added to the lifetime total.
        val previous =
            if (prefs.getString(KEY_ACCOUNTED_ID, null) == state.runId) {
                prefs.getLong(KEY_ACCOUNTED, 0L)
            } else {
                0L
            }
        val delta = (cleared - previous).coerceAtLeast(0L)
        val current = lifetime()
        // Clamps at Long.MAX_VALUE instead of wrapping to a negative total.
        val next = if (Long.MAX_VALUE - current >= delta) current + delta else Long.MAX_VALUE
        val saved = state.copy(lifetimeReduction = next)
        val json = JSONObject()
            .put("id", state.runId)
            .put("label", state.label)
            .put("running", state.running)
            .put("total", state.total)
            .put("done", state.done)
            .put("cleared", state.cleared)
            .put("skipped", state.skipped)
            .put("bytes", cleared)
            .put("finished", state.finishedAt)
            .put("completed", state.completed)
        prefs.edit()
            .putLong(KEY_LIFETIME, next)
            .putString(KEY_ACCOUNTED_ID, state.runId)
            .putLong(KEY_ACCOUNTED, maxOf(previous, cleared))
            .putString(KEY_LAST, json.toString())
            .apply()
        saved
    }

    companion object {
        private const val KEY_LIFETIME = "lifetime"
        private const val KEY_LAST = "last"
        private const val KEY_DISMISSED = "dismissed"
        private const val KEY_ACCOUNTED_ID = "accountedId"
        private const val KEY_ACCOUNTED = "accounted"
        private val lock = Any()
    }
}
