/*
 * Holds the optional dimensions and mark of a synced file and turns them into a keyed field map
 * and back. read drops a dimensions string that fails the pattern. It ignores the mark unless
 * allowMark is set, and it yields a null mark when no entry's wireValue equals the stored number.
 */
package app.obvoto.shared.screens

data class SyncProgressFileDetails(
    val dimensions: String? = null,
    val mark: SyncProgressMark? = null
) {
    internal fun fields(): Map<String, Any> = buildMap {
        dimensions?.let { put("progressDimensions", it) }
        mark?.let { put("progressMark", it.wireValue) }
    }

    companion object {
        /**
         * Accepts two numbers of one to six digits, neither starting with zero, joined by " × ",
         * for example "1920 × 1080".
         */
        private val dimensionsFormat = Regex("[1-9][0-9]{0,5} × [1-9][0-9]{0,5}")

        internal fun read(
            text: (String) -> String,
            number: (String) -> Long?,
            allowMark: Boolean
        ): SyncProgressFileDetails {
            val dimensions = text("progressDimensions").takeIf { dimensionsFormat.matches(it) }
            val mark = allowMark
                .takeIf { it }
                ?.let {
                    SyncProgressMark.entries.find { mark ->
                        mark.wireValue.toLong() == number("progressMark")
                    }
                }
            return SyncProgressFileDetails(dimensions, mark)
        }
    }
}
