/*
 * Fills the database field of a BackupScheduleJobService through Dagger. create keeps the
 * GalleryDatabase provider. Each injectMembers call takes one database from that provider and
 * passes it to injectDatabase, which assigns the field. injectDatabase is public and static, so
 * callers can also set the field directly.
 */
package app.iso.gk.utils;

import app.iso.gk.database.GalleryDatabase;

import dagger.MembersInjector;
import dagger.internal.Provider;

public final class BackupScheduleJobService_MembersInjector implements MembersInjector<BackupScheduleJobService> {
  private final Provider<GalleryDatabase> databaseProvider;

  private BackupScheduleJobService_MembersInjector(
      Provider<GalleryDatabase> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  @Override
  public void injectMembers(BackupScheduleJobService instance) {
    injectDatabase(instance, databaseProvider.get());
  }

  public static MembersInjector<BackupScheduleJobService> create(
      Provider<GalleryDatabase> databaseProvider) {
    return new BackupScheduleJobService_MembersInjector(databaseProvider);
  }

  public static void injectDatabase(BackupScheduleJobService instance, GalleryDatabase database) {
    instance.database = database;
  }
}
