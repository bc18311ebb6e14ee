/*
 * Holds one file's transfer state and derives its progress fraction for display.
 */
package app.obvoto.shared.controls

data class QuickShareFileState(
    val name: String,
    val status: String,
    val sizes: String,
    val bytes: Long,
    val size: Long,
) {
    /**
     * Clamped to 0..1, so 50 of 200 bytes gives 0.25; a zero size falls back to the status text.
     */
    val progress: Float
        get() =
            if (size > 0) {
                (bytes.toDouble() / size).coerceIn(0.0, 1.0).toFloat()
            } else if (status in listOf("Completed", "Verified")) 1f else 0f
}
