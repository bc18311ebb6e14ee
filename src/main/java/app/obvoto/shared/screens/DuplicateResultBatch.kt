package app.obvoto.shared.screens

/** One batch of a split duplicate scan, as the results strip shows it. */
data class DuplicateResultBatch(
    val id: String,
    val name: String,
    val contentDescription: String,
    val groupCount: Int,
    val busy: Boolean,
) {
    /** The button text: the batch name with its group count, or a running mark while it scans. */
    val title: String get() = if (busy) "$name · …" else "$name · $groupCount"
}
