/*
 * Display strings for a conflicting file: size, date and an optional path.
 */
package app.obvoto.shared.screens

data class TransferConflictDetails(
    val size: String,
    val date: String,
    val path: String? = null
)
