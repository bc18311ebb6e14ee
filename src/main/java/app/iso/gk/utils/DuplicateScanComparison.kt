/*
 * Scan comparison modes, each with its user-facing label.
 */
package app.iso.gk.utils

enum class DuplicateScanComparison(val label: String) {
    METADATA("Same name or size"),
    CONTENT("Same content")
}
