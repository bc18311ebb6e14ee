package app.iso.gk.ui.viewer

/**
 * Counts media switches between interstitial ads; the next ad is due once 15 switches
 * have passed since the last one was shown.
 */
class ViewerAdCadence(var switches: Int = 0) {

    val due: Boolean get() = switches >= 15

    /** A different media item is now current. */
    fun mediaChanged() {
        // Capped at 15 so the count cannot grow past the threshold; due stays true until adShown
        // resets it.
        switches = (switches + 1).coerceAtMost(15)
    }

    fun adShown() {
        switches = 0
    }
}
