/*
 * Three scan priority levels, each with a storage key, display text and a delay in milliseconds.
 */
package app.obvoto.shared

enum class ScanPriority(
    val key: String,
    val label: String,
    val detail: String,
    val delayMillis: Long,
) {
    APP("app", "Phone use", "Smoother browsing", 20),
    GENERAL("general", "General", "Balanced · Default", 5),
    SCAN("scan", "Scan speed", "Faster scanning", 0);

    companion object {
        /**
         * A null or unrecognized key falls back to GENERAL.
         */
        fun decode(value: String?): ScanPriority = when (value) {
            APP.key -> APP
            SCAN.key -> SCAN
            else -> GENERAL
        }
    }
}
