package app.iso.gk.sync

// Idle clock: a sample taken while working counts as activity, so the deadline is met only
// by a span of idleMillis with no observed work.
class SyncIdleDeadline(
    private val idleMillis: Long,
    now: Long,
) {
    private var lastActivity = now

    fun touch(now: Long) { lastActivity = now }

    fun expired(now: Long, working: Boolean): Boolean {
        // Touching first means a working sample can never report expired.
        if (working) touch(now)
        return now - lastActivity >= idleMillis
    }
}
