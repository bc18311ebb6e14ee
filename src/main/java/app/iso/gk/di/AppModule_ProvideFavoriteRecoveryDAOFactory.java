/*
 * Hands Dagger a FavoriteRecoveryDAO: get pulls a GalleryDatabase from the held provider and
 * passes it to AppModule's provider method. The static provide method yields the same DAO for
 * callers that already hold the database.
 */
package app.iso.gk.di;

import app.iso.gk.database.FavoriteRecoveryDAO;
import app.iso.gk.database.GalleryDatabase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class AppModule_ProvideFavoriteRecoveryDAOFactory implements Factory<FavoriteRecoveryDAO> {
  private final Provider<GalleryDatabase> dbProvider;

  private AppModule_ProvideFavoriteRecoveryDAOFactory(Provider<GalleryDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public FavoriteRecoveryDAO get() {
    return provideFavoriteRecoveryDAO(dbProvider.get());
  }

  public static AppModule_ProvideFavoriteRecoveryDAOFactory create(
      Provider<GalleryDatabase> dbProvider) {
    return new AppModule_ProvideFavoriteRecoveryDAOFactory(dbProvider);
  }

  public static FavoriteRecoveryDAO provideFavoriteRecoveryDAO(GalleryDatabase db) {
    // A null from the module method throws here instead of being injected.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideFavoriteRecoveryDAO(db));
  }
}
