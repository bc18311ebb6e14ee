/*
 * Summarises a scan as total known bytes, distinct file count and count of files without a usable
 * size.
 */
package app.iso.gk.release

data class ScanSizeSummary(val bytes: Long, val files: Int, val unknownSizes: Int) {

    companion object {
        fun <T> measure(items: Iterable<T>, identity: (T) -> String, size: (T) -> Long): ScanSizeSummary {
            val accumulator = Accumulator()
            items.forEach { item ->
                accumulator.add(identity(item), size(item))
            }
            return accumulator.summary()
        }
    }

    class Accumulator {
        private val seen = HashSet<String>()
        private var bytes = 0L
        private var files = 0
        private var unknown = 0

        fun add(identity: String, size: Long) {
            // Repeated identities are skipped, so each identity adds to the totals at most once.
            if (!seen.add(identity)) return
            files += 1
            // Sizes of zero or below count as unknown, and known sizes add up but stop at
            // Long.MAX_VALUE instead of overflowing.
            if (size <= 0L) unknown += 1
            else bytes = if (Long.MAX_VALUE - bytes >= size) bytes + size else Long.MAX_VALUE
        }

        fun summary(): ScanSizeSummary = ScanSizeSummary(bytes, files, unknown)
    }
}
