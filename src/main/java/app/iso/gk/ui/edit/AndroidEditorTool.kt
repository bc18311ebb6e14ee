package app.iso.gk.ui.edit

/**
 * Describes one editor tool by resource ids, with an optional accessibility label given as text or
 * as a resource.
 */
internal data class AndroidEditorTool(
    val id: Int,
    val label: Int,
    val icon: Int,
    val accessibilityLabel: String? = null,
    val accessibilityLabelRes: Int? = null
)
