/*
 * Holds one snapshot of backup or restore progress and turns it into a value in tenths of a
 * percent and a readable label; a null total means the amount of work is unknown.
 */
package app.iso.gk.utils

import java.text.NumberFormat

data class BackupProgress(
    val stage: String,
    val completed: Long = 0,
    val total: Long? = null
) {
    val indeterminate: Boolean get() = total == null

    /** Progress in tenths of a percent (0..1000); a non-positive total counts as complete. */
    val value: Int
        get() {
            val finalTotal = total
            return if (finalTotal == null) 0
            else if (finalTotal <= 0) 1000
            else ((completed.coerceIn(0, finalTotal).toDouble() / finalTotal) * 1000).toInt()
        }

    fun label(): String {
        val finalTotal = total ?: return stage
        val formatter = NumberFormat.getIntegerInstance()
        // Both counts are clamped, so 1500 of 1000 shows as 1000/1000 and 100%, with grouping that
        // follows the locale.
        return "$stage · ${formatter.format(completed.coerceIn(0, finalTotal.coerceAtLeast(0)))}/" +
            "${formatter.format(finalTotal.coerceAtLeast(0))} · ${value / 10}%"
    }
}
