/*
 * Fills the database field of a BackupRestoreActivity through Dagger. create stores the
 * GalleryDatabase provider. injectMembers asks the provider for a database on each call and hands
 * it to injectDatabase. injectDatabase is public and static, so it can also be called directly to
 * set the field.
 */
package app.iso.gk.ui;

import app.iso.gk.database.GalleryDatabase;

import dagger.MembersInjector;
import dagger.internal.Provider;

public final class BackupRestoreActivity_MembersInjector implements MembersInjector<BackupRestoreActivity> {
  private final Provider<GalleryDatabase> databaseProvider;

  private BackupRestoreActivity_MembersInjector(Provider<GalleryDatabase> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  @Override
  public void injectMembers(BackupRestoreActivity instance) {
    injectDatabase(instance, databaseProvider.get());
  }

  public static MembersInjector<BackupRestoreActivity> create(
      Provider<GalleryDatabase> databaseProvider) {
    return new BackupRestoreActivity_MembersInjector(databaseProvider);
  }

  public static void injectDatabase(BackupRestoreActivity instance, GalleryDatabase database) {
    instance.database = database;
  }
}
