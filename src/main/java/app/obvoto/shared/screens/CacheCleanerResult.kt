/*
 * Describes a finished cleaning run as preformatted strings, with a fixed default note on how
 * totals are counted.
 */
package app.obvoto.shared.screens

data class CacheCleanerResult(
    val title: String,
    val bytes: String,
    val lifetime: String,
    val details: String,
    val explanation: String =
        "Totals use measured cache reductions. App data and personal files stay untouched. " +
        "Lifetime tracking begins with this update.",
)
