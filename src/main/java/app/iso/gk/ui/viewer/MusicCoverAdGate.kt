/*
 * Allows at most one trigger per playback as playback crosses the media midpoint. newPlayback
 * starts a new generation, seek and suspendSampling break position continuity, and opportunity is
 * fed periodic samples. Once opportunity returns true, or the chance is lost, it stays false until
 * newPlayback.
 */
package app.iso.gk.ui.viewer

class MusicCoverAdGate {
    var generation = 0L
        private set
    private var previous = -1L
    private var consumed = false
    private var pending = false

    fun newPlayback() { generation += 1L; previous = -1L; consumed = false; pending = false }
    fun suspendSampling() { previous = -1L; pending = false }
    fun seek(position: Long, duration: Long) {
        pending = false
        if (duration > 0 && position >= duration / 2) consumed = true
        previous = position
    }

    fun opportunity(position: Long, duration: Long, playing: Boolean, eligible: Boolean, touching: Boolean): Boolean {
        if (duration <= 0 || position < 0) return false
        val midpoint = duration / 2
        // With duration 60000 the midpoint is 30000: moving from 29000 to 30500 counts, but a jump
        // from 25000 does not, because it exceeds 2000.
        val crossedForward = previous in 0 until midpoint && position >= midpoint && position - previous <= 2_000
        if (previous < 0 && position >= midpoint) consumed = true
        previous = position
        if (consumed) return false
        if (crossedForward) {
            if (playing && eligible) pending = true
            else consumed = true
        }
        if (!pending) return false
        // A pending chance expires if eligibility is lost or the position passes 5000 beyond the
        // midpoint.
        if (!eligible || position > midpoint + 5_000) {
            pending = false
            consumed = true
            return false
        }
        if (!playing || touching) return false
        pending = false
        consumed = true
        return true
    }
}
