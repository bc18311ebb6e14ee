package app.iso.gk.utils

/** Continuous-stall reporter. Pure logic — `ageMs` is passed in. [poll] reports once when the
 *  age reaches the threshold while in the foreground and not debugging; any other poll resets
 *  the report so the next stall is measured fresh. */
class StallTracker(private val thresholdMs: Long = 5_000L) {
    private var reported = false

    fun poll(ageMs: Long, foreground: Boolean, debugging: Boolean): Boolean {
        if (!foreground || debugging) { reported = false; return false }
        if (ageMs < thresholdMs) { reported = false; return false }
        if (reported) return false
        reported = true
        return true
    }
}
