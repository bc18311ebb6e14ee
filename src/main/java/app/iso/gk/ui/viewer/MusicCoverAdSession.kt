/*
 * Holds a single process-wide gate that all callers share.
 */
package app.iso.gk.ui.viewer

object MusicCoverAdSession {
    val gate = MusicCoverAdGate()
}
