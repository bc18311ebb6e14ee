/*
 * Remembers a conflict Action per name in a private preferences file under a prefixed key. Saved
 * choices can be read back as a Decision, counted or cleared. Other keys in the same file are left
 * alone.
 */
package app.iso.gk.utils

import android.content.Context
import android.content.SharedPreferences
import app.iso.gk.utils.TransferConflicts.Action
import app.iso.gk.utils.TransferConflicts.Decision

object TransferConflictPreferences {
    private const val PREFIX = "conflict-name:"
    private val choices = setOf(Action.OVERWRITE, Action.NEWER, Action.RENAME, Action.SKIP)
    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("transfer-dialogs", Context.MODE_PRIVATE)
    /**
     * A stored name that is not an Action makes valueOf throw, and an Action outside choices gives
     * null. runCatching turns any failure into null, which means no remembered decision.
     */
    fun read(c: Context, name: String): Decision? = runCatching {
        prefs(c).getString(PREFIX + name, null)?.let(Action::valueOf)?.takeIf(choices::contains)
            ?.let(::Decision)
    }.getOrNull()
    fun remember(c: Context, name: String, action: Action) {
        require(name.isNotEmpty() && action in choices)
        // commit writes at once and returns false on failure, which check turns into an
        // IllegalStateException.
        check(prefs(c).edit().putString(PREFIX + name, action.name).commit())
    }
    fun count(c: Context) = prefs(c).all.keys.count { it.startsWith(PREFIX) }
    fun clear(c: Context) {
        val p = prefs(c)
        val edit = p.edit()
        // All removals go into one editor, so a single commit clears every prefixed key.
        p.all.keys.filter { it.startsWith(PREFIX) }.forEach(edit::remove)
        check(edit.commit())
    }
}
