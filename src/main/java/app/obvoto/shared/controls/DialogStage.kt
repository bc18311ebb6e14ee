package app.obvoto.shared.controls

/**
 * The stage of an operation a dialog reports.
 */
enum class DialogStage(val label: String) { START("Start"), PROGRESS("In progress"), COMPLETE("Complete") }
