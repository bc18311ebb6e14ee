/*
 * Models each kind of sync history row; a `when` over this sealed interface must handle all five
 * kinds.
 */
package app.obvoto.shared.screens

sealed interface SyncHistoryRow {
    data class Heading(val title: String) : SyncHistoryRow
    data class Run(val value: SyncHistoryRun) : SyncHistoryRow
    data class Receipt(val index: Int) : SyncHistoryRow
    data object Older : SyncHistoryRow
    data class Note(val message: String) : SyncHistoryRow
}
