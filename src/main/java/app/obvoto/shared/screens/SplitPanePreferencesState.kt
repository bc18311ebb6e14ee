/*
 * Immutable split-pane settings, where maximumColumns falls back to 8 when omitted.
 */
package app.obvoto.shared.screens

data class SplitPanePreferencesState(
    val side: String,
    val stacked: Boolean,
    val columns: Int,
    val visible: Set<String>,
    val maximumColumns: Int = 8,
)
