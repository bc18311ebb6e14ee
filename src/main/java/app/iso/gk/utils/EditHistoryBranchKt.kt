/*
 * Appends next to the edit history after dropping every entry past current, if current is found,
 * and skips an immediate repeat.
 */
@file:JvmName("EditHistoryBranchKt")

package app.iso.gk.utils

fun appendEditHistory(history: MutableList<String>, current: String?, next: String) {
    val currentIndex = history.indexOf(current)
    if (currentIndex >= 0) {
        while (history.size > currentIndex + 1) history.removeAt(history.lastIndex)
    }
    if (history.lastOrNull() != next) history.add(next)
}
