/*
 * Chooses backup ids to delete, always keeping newest. If replace is set it takes every other
 * entry; otherwise it takes only those created before now minus days.
 */
package app.iso.gk.utils

object BackupRetention {
    data class Entry(val id: String, val created: Long)
    fun expired(entries: List<Entry>, newest: String, now: Long, days: Int, replace: Boolean): List<String> {
        require(days in 1..365)
        val cutoff = now - days * 24L * 60 * 60 * 1000
        return entries.filter { it.id != newest && (replace || it.created < cutoff) }.map { it.id }
    }
}
