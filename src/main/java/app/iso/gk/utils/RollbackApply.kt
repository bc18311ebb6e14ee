package app.iso.gk.utils

/** Applies the staged rollback to the given categories. */
internal suspend fun applyStagedRollback(
    backup: SettingsBackup,
    staged: SettingsBackup.Staged,
    categories: Set<SettingsBackup.Category>
): String = backup.apply(staged, categories, true, true)
