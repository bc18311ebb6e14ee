/*
 * Sorts JSON entries newest first by their "time" value, and a missing time counts as 0.
 */
package app.iso.gk.ui.offcanvas

import org.json.JSONObject

class HistorySortComparator : Comparator<JSONObject> {
    override fun compare(left: JSONObject, right: JSONObject): Int =
        right.optLong("time").compareTo(left.optLong("time"))
}
