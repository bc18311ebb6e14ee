/*
 * Steps trim times by 500 ms within bounds and formats milliseconds as hh:mm:ss.mmm.
 */
package app.obvoto.shared.editor

internal object TrimTimeStep {
    private const val Step = 500L

    fun next(
        current: Long,
        increase: Boolean,
        minimum: Long,
        maximum: Long
    ): Long {
        val value =
            if (increase) current + Step else current - Step
        // Kotlin's coerceIn throws if minimum exceeds maximum.
        return value.coerceIn(minimum, maximum)
    }

    fun label(ms: Long): String {
        // Negative times display as zero.
        val value = ms.coerceAtLeast(0)
        // Hours never wrap; 3723045 ms gives 01:02:03.045.
        val hours = (value / 3_600_000).toString().padStart(2, '0')
        val minutes =
            ((value / 60_000) % 60).toString().padStart(2, '0')
        val seconds =
            ((value / 1_000) % 60).toString().padStart(2, '0')
        val milliseconds = (value % 1_000).toString().padStart(3, '0')
        return "$hours:$minutes:$seconds.$milliseconds"
    }
}
