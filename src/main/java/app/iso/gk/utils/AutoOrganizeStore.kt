/*
 * Persists auto-organize settings in the "auto_organize" preferences: a global enabled flag, the
 * rule list as one JSON array string, per-rule status text, and a set of moved-item keys. Reading
 * goes through rules(), and save and remove rebuild the whole list from it and rewrite the array
 * with write(), which also re-syncs AutoOrganizeSchedule. runnableRules then applies the release
 * quota to the enabled rules and records a status message on each enabled rule it holds back. The
 * methods that read and rewrite a stored collection are synchronized on the object so their
 * read-modify-write steps do not interleave.
 */
package app.iso.gk.utils

import android.content.Context
import android.content.SharedPreferences
import app.iso.gk.release.QuotaPolicy
import app.iso.gk.release.ReleaseCapabilities
import org.json.JSONArray
import org.json.JSONObject

object AutoOrganizeStore {
    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("auto_organize", Context.MODE_PRIVATE)
    fun enabled(c: Context) = prefs(c).getBoolean("enabled", true)
    fun setEnabled(c: Context, value: Boolean) {
        prefs(c).edit().putBoolean("enabled", value).apply()
        AutoOrganizeSchedule.sync(c)
        AutoOrganizeActivity.changes.postValue(System.nanoTime())
    }
    @Synchronized
    fun rules(c: Context): List<AutoOrganizeRule> = runCatching {
        val a = JSONArray(prefs(c).getString("rules", "[]"))
        List(a.length()) { i ->
            val o = a.getJSONObject(i)
            // Entries that fail the basic-rule check are dropped here, and because save and remove
            // write back what rules() returns, they also disappear from storage on the next write.
            if (!LegacyOrganizerRulePolicy.isBasic(o.optInt("autoMatchLength"), o.optString("autoMatchProfile"))) {
                return@List null
            }
            AutoOrganizeRule(o.getString("id"), o.getString("source"), o.getString("keyword"),
                o.getString("destination"), o.optBoolean("enabled", true), o.getLong("created"),
                o.optBoolean("runExisting"), o.optBoolean("includeSubfolders"), o.optBoolean("allFiles", false),
                o.optJSONArray("excludedFolders")?.let { x -> List(x.length()) { x.getString(it) } } ?: emptyList())
        }.filterNotNull()
    }.getOrElse { emptyList() }
    @Synchronized
    fun save(c: Context, rule: AutoOrganizeRule): Boolean {
        val all = rules(c).toMutableList()
        val index = all.indexOfFirst { it.id == rule.id }
        if (index < 0) all.add(rule) else all[index] = rule
        // Pairings are compared with trailing slashes trimmed, so "/a/" and "/a" count as one
        // source.
        val currentPairs = rules(c).map { it.source.trimEnd('/') to it.destination.trimEnd('/') }.toSet()
        val requestedPairs = all.map { it.source.trimEnd('/') to it.destination.trimEnd('/') }.toSet()
        // A save is refused only when limits are enforced, the new pairing count exceeds them, and
        // it adds a pairing not already stored; with a limit of one and stored pairs {A→B, C→D},
        // re-saving an A→B rule passes, while adding E→F fails.
        if (!ReleaseCapabilities.LIMITS_PREVIEW_ONLY &&
            !ReleaseCapabilities.limits.permitsPairings(requestedPairs.size) &&
            !currentPairs.containsAll(requestedPairs)) return false
        write(c, all)
        return true
    }
    fun runnableRules(c: Context): List<AutoOrganizeRule> {
        if (!enabled(c)) return emptyList()
        val enabledRules = rules(c).filter { it.enabled }
        val allowedRules = QuotaPolicy.runnablePairings(
            ReleaseCapabilities.LIMITS_PREVIEW_ONLY,
            ReleaseCapabilities.limits,
            enabledRules
        ) { rule -> rule.source.trimEnd('/') to rule.destination.trimEnd('/') }
        // Enabled rules that the quota left out get a status explaining why they will not run.
        enabledRules.asSequence()
            .filter { it !in allowedRules }
            .forEach { rule ->
                status(c, rule.id, "Free allows one folder pairing. Disable the other pairing or use Pro to run this rule.")
            }
        return allowedRules
    }
    @Synchronized
    fun remove(c: Context, id: String) {
        // The rule is forgotten by the activity before its entry is removed from storage.
        AutoOrganizeActivity.forget(id)
        write(c, rules(c).filter { it.id != id })
    }
    private fun write(c: Context, rules: List<AutoOrganizeRule>) {
        val a = JSONArray()
        rules.forEach { a.put(JSONObject().put("id", it.id).put("source", it.source).put("keyword", it.keyword)
            .put("destination", it.destination).put("enabled", it.enabled).put("created", it.createdSeconds)
            .put("runExisting", it.runExisting).put("includeSubfolders", it.includeSubfolders)
            .put("allFiles", it.allFiles)
            .put("excludedFolders", JSONArray(it.excludedFolders))) }
        // The write is applied asynchronously, and the schedule is re-synced with the new rule set
        // straight after.
        prefs(c).edit().putString("rules", a.toString()).apply()
        AutoOrganizeSchedule.sync(c)
    }
    /**
     * Rules with no stored status report the waiting message.
     */
    fun status(c: Context, id: String) = prefs(c).getString("status_$id", "Waiting for new matching media")!!
    fun status(c: Context, id: String, text: String) { prefs(c).edit().putString("status_$id", text).apply(); AutoOrganizeActivity.changes.postValue(System.nanoTime()) }
    fun movedKeys(c: Context): Set<String> = prefs(c).getStringSet("moved", emptySet())!!.toSet()
    fun wasMoved(c: Context, key: String) = prefs(c).getStringSet("moved", emptySet())!!.contains(key)
    fun recordMoved(c: Context, key: String) { recordMoved(c, listOf(key)) }
    @Synchronized
    fun recordMoved(c: Context, keys: Collection<String>) {
        if (keys.isEmpty()) return
        // A mutable copy is taken because the set returned by getStringSet must not be modified in
        // place.
        val moved = prefs(c).getStringSet("moved", emptySet())!!.toMutableSet()
        moved += keys
        prefs(c).edit().putStringSet("moved", moved).apply()
    }
}
