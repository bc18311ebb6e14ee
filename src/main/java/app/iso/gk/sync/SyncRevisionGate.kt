package app.iso.gk.sync

/** Runs validation only when the revision differs from the last one that passed. */
internal class SyncRevisionGate {
    private var checked: Long? = null

    fun check(revision: Long, validate: () -> Unit) {
        // The first call always validates.
        if (checked == revision) return
        validate()
        // Recorded only after validate returns, so a throwing revision is validated again next
        // time.
        checked = revision
    }
}
