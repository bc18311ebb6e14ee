/*
 * A sync history run's title, with a detail that is null when omitted.
 */
package app.obvoto.shared.screens

data class SyncHistoryRun(
    val title: String,
    val detail: String? = null,
)
