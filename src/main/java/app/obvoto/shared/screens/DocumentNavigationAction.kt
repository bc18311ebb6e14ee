/*
 * Pairs a navigation label with its click handler and an enabled flag.
 */
package app.obvoto.shared.screens

data class DocumentNavigationAction(
    val label: String,
    val onClick: () -> Unit,
    val enabled: Boolean = true,
)
