package app.iso.gk.utils

/**
 * Shown by showProgress, which caps percent at 99.
 */
data class EditProgress(
    val stage: String,
    /** Null means the progress is shown as indeterminate. */
    val percent: Int? = null
)
