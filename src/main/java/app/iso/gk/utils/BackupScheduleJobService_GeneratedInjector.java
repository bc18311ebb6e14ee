/*
 * Declares the Dagger method that injects members into a BackupScheduleJobService.
 */
package app.iso.gk.utils;

public interface BackupScheduleJobService_GeneratedInjector {
  void injectBackupScheduleJobService(BackupScheduleJobService backupScheduleJobService);
}
