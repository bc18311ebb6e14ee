/*
 * Declares the Dagger method that injects members into a BackupRestoreActivity.
 */
package app.iso.gk.ui;

public interface BackupRestoreActivity_GeneratedInjector {
  void injectBackupRestoreActivity(BackupRestoreActivity backupRestoreActivity);
}
