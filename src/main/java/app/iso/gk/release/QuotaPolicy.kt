/*
 * Pure quota rules where the preview flag lifts every limit; otherwise checks defer to
 * EditionLimits, and a null pairing maximum means unlimited.
 */
package app.iso.gk.release

object QuotaPolicy {
    fun permitsAutomaticOrganizer(development: Boolean, pro: Boolean) = development || pro
    fun permitsScan(preview: Boolean, limits: EditionLimits, size: ScanSizeSummary): Boolean =
        preview || limits.permitsDuplicate(size.bytes, size.unknownSizes)

    fun <T> runnablePairings(
        preview: Boolean,
        limits: EditionLimits,
        rules: List<T>,
        key: (T) -> Pair<String, String>,
    ): List<T> {
        val maximum = limits.organizerPairings
        if (preview || maximum == null) return rules
        // Keeps every rule whose key is among the first maximum distinct keys, e.g. keys A, B, A,
        // C with maximum 2 keep both A rules and the B rule.
        val chosen = rules.asSequence()
            .map(key)
            .distinct()
            .take(maximum)
            .toSet()
        return rules.filter { key(it) in chosen }
    }
}
