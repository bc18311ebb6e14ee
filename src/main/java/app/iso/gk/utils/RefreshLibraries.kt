/*
 * Reloads saved duplicate-scan history only when the duplicates category is selected, then has the
 * library view model refresh media items.
 */
package app.iso.gk.utils

import android.app.Application
import app.iso.gk.main.App

internal fun SettingsBackup.refreshLibraries(categories: Set<SettingsBackup.Category>) {
    // Each step is skipped silently when the app context is not the expected type.
    if (SettingsBackup.Category.DUPLICATES in categories) {
        (app.applicationContext as? Application)?.let { DuplicateScanSession.reloadSavedHistory(it) }
    }
    (app.applicationContext as? App)?.libraryViewModel?.refreshMediaItems(false)
}
