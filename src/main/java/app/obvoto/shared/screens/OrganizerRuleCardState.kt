/*
 * Carries display-ready values for one organizer rule card: text fields, enablement and progress
 * indicator settings.
 */
package app.obvoto.shared.screens

data class OrganizerRuleCardState(
    val id: String,
    val title: String,
    val description: String,
    val source: String,
    val destination: String,
    val enabled: Boolean,
    val scope: String,
    val count: String = "Matching files: not checked yet",
    val status: String = "",
    val showProgress: Boolean = true,
    val progress: Float = 0f,
    val indeterminate: Boolean = false,
    val actionsEnabled: Boolean = true,
    val previewPath: String? = null,
)
