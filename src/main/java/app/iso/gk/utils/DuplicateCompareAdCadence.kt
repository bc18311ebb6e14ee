/*
 * True after 5, 15, 25 groups viewed, every ten after five.
 */
package app.iso.gk.utils

internal fun duplicateCompareAdDue(groupsViewed: Int): Boolean =
    groupsViewed >= 5 && (groupsViewed - 5) % 10 == 0
