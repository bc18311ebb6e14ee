package app.obvoto.shared.screens

/**
 * What a duplicate scan covers: the size line, and the file and byte counts once they are known
 * (null until then).
 */
data class DuplicateScanTotals(
    val size: String = "",
    val filesAndBytes: String? = null,
)
