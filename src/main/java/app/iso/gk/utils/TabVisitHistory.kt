package app.iso.gk.utils

/** Bottom tabs in the order they were last visited, for tab-level Back. */
class TabVisitHistory {
    private val visits = ArrayList<Int>()

    /** Moves the tab to the end, so each tab appears once. */
    fun record(id: Int) {
        visits.remove(id)
        visits += id
    }

    /**
     * The latest visited tab before [current] that is still [available]; the landing tab when none
     * is left, or null when that is the current tab or hidden.
     */
    fun previous(current: Int, landing: Int, available: Set<Int>): Int? {
        visits.remove(current)
        while (visits.isNotEmpty()) {
            val last = visits.removeAt(visits.lastIndex)
            if (last in available) return last
        }
        return landing.takeIf { it != current && it in available }
    }

    fun clear() = visits.clear()

    fun snapshot(): IntArray = visits.toIntArray()

    fun restore(saved: IntArray) {
        visits.clear()
        saved.forEach(::record)
    }
}
