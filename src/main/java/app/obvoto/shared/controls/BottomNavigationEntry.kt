package app.obvoto.shared.controls

/**
 * Immutable state for a single bottom navigation destination.
 */
data class BottomNavigationEntry(
    val id: String,
    val label: String,
    val selected: Boolean = false,
    val enabled: Boolean = true,
    val description: String = label,
)
