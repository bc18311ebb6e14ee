/*
 * Forwards the categories and reporting flag unchanged to captureAdmitted.
 */
package app.iso.gk.utils

suspend fun SettingsBackup.captureStaged(categories: Set<SettingsBackup.Category>, reportCategories: Boolean) =
    captureAdmitted(categories, reportCategories)
