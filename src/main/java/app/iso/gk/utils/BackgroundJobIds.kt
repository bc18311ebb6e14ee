package app.iso.gk.utils

/** Bounds of the ID range for background work. */
object BackgroundJobIds {
    const val WORK_MIN = 100_000
    const val WORK_MAX = 199_999
}
