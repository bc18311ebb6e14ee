/*
 * Hands Dagger a FavoriteCollectionDAO: get pulls a GalleryDatabase from the held provider and
 * passes it to AppModule's provider method. The static create and provide methods let callers
 * build the factory or obtain the DAO directly without one.
 */
package app.iso.gk.di;

import app.iso.gk.database.FavoriteCollectionDAO;
import app.iso.gk.database.GalleryDatabase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class AppModule_ProvideFavoriteCollectionDAOFactory implements Factory<FavoriteCollectionDAO> {
  private final Provider<GalleryDatabase> dbProvider;

  private AppModule_ProvideFavoriteCollectionDAOFactory(Provider<GalleryDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public FavoriteCollectionDAO get() {
    return provideFavoriteCollectionDAO(dbProvider.get());
  }

  public static AppModule_ProvideFavoriteCollectionDAOFactory create(
      Provider<GalleryDatabase> dbProvider) {
    return new AppModule_ProvideFavoriteCollectionDAOFactory(dbProvider);
  }

  public static FavoriteCollectionDAO provideFavoriteCollectionDAO(GalleryDatabase db) {
    // A null returned by the module method throws here rather than being injected.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideFavoriteCollectionDAO(db));
  }
}
