package app.iso.gk.sync

/** Collects cleanup failures: the first one recorded is the failure, later ones are suppressed into it. */
class SyncTransferCleanup {
    var failure: Throwable? = null
        private set

    fun record(error: Throwable) {
        val first = failure
        if (first == null) failure = error else if (first !== error) first.addSuppressed(error)
    }
}
