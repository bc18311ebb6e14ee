package app.iso.gk.utils

/** Counts taps on the files entry. A counter rather than a boolean flag, so two taps in a
 *  row are each seen as a new change by an observer. */
object FilesEntry {
    var generation: Long = 0
        private set

    fun tapped() { generation += 1 }
}
