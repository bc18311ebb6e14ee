package app.iso.gk.utils

import android.content.Context
import android.content.SharedPreferences
import app.iso.gk.model.MediaItemObj
import java.io.File
import java.security.MessageDigest

// Remembers automatic moves that were skipped because of a destination conflict.
// The fingerprint is a SHA-256 of the rule, the item's metadata and the target
// file's length and modification time; the oldest entries are evicted once the
// store would exceed its limit.
object AutoOrganizeConflictSkips {
    private fun key(rule: AutoOrganizeRule, item: MediaItemObj): String {
        val target = File(rule.destination, item.nameRaw.orEmpty())
        val state = "$rule|${item.folderPath}|${item.nameRaw}|${item.size}|" +
            "${item.dateModified}|${target.length()}|${target.lastModified()}"
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(state.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }
    }
    private fun prefs(c: Context) =
        c.getSharedPreferences("auto_organize_conflict_skips", Context.MODE_PRIVATE)
    fun contains(c: Context, rule: AutoOrganizeRule, item: MediaItemObj): Boolean =
        prefs(c).contains(key(rule, item))

    fun record(c: Context, rule: AutoOrganizeRule, items: List<MediaItemObj>) {
        if (items.isEmpty()) return
        val p = prefs(c)
        val edit = p.edit()
        val retain = 10_000
        val overflow = (p.all.size + items.size - retain).coerceAtLeast(0)
        p.all.entries.sortedBy { it.value as? Long ?: 0L }.take(overflow)
            .forEach { edit.remove(it.key) }
        items.takeLast(retain).forEach { edit.putLong(key(rule, it), System.currentTimeMillis()) }
        edit.apply()
    }
}
