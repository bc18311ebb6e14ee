/*
 * One group's id, label, optional first adapter position and count.
 */
package app.iso.gk.utils

data class SelectionGroupSummary(val id: Long, val label: String, val firstAdapterPosition: Int?, val count: Int)
