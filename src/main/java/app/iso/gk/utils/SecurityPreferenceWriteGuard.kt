package app.iso.gk.utils

/**
 * Security choices must fail closed. If any edit commit is uncertain, only
 * another successful commit can prove that the stored value is still known.
 */
class SecurityPreferenceWriteGuard {
    @Volatile private var uncertain = false

    /**
     * While a commit is unconfirmed, the feature reads as enabled whatever is stored.
     */
    fun enabled(stored: Boolean): Boolean = uncertain || stored

    @Synchronized
    fun commit(write: () -> Boolean): Boolean {
        // Set before writing, so concurrent reads fail closed and a throwing or false write leaves
        // it set.
        uncertain = true
        val persisted = try {
            write()
        } catch (e: Exception) {
            false
        }
        if (persisted) uncertain = false
        return persisted
    }
}
