/*
 * Tracks progress through a batch of total renames, counting successes, permission denials and
 * other failures. Each recorded outcome advances index and resets the permission flag.
 */
package app.iso.gk.utils

class RenameBatchState(val total: Int) {
    var renamed = 0
        private set
    var denied = 0
        private set
    var failed = 0
        private set
    var index = 0
        private set
    var permissionAttempted = false
        private set

    val done: Boolean get() = index >= total

    /**
     * Returns true at most once per item, so permission is requested only once before that item's
     * outcome is recorded.
     */
    fun requestPermission(): Boolean {
        if (done || permissionAttempted) return false
        permissionAttempted = true
        return true
    }

    fun success() {
        check(!done)
        renamed++
        advance()
    }

    fun failure(permissionDenied: Boolean = false) {
        check(!done)
        if (permissionDenied) denied++ else failed++
        advance()
    }

    private fun advance() {
        index++
        permissionAttempted = false
    }
}
