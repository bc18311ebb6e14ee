/*
 * One FileEntrySummary segment: an icon string for the icon slot, plus a label.
 */
package app.obvoto.shared.controls

data class FileSummaryPart(val icon: String, val label: String)
