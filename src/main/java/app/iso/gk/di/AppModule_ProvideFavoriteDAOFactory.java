/*
 * Hands Dagger a FavoriteDAO: get pulls a GalleryDatabase from the held provider and passes it to
 * AppModule's provider method, and the static provide method gives the same result without a
 * factory.
 */
package app.iso.gk.di;

import app.iso.gk.database.FavoriteDAO;
import app.iso.gk.database.GalleryDatabase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class AppModule_ProvideFavoriteDAOFactory implements Factory<FavoriteDAO> {
  private final Provider<GalleryDatabase> dbProvider;

  private AppModule_ProvideFavoriteDAOFactory(Provider<GalleryDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public FavoriteDAO get() {
    return provideFavoriteDAO(dbProvider.get());
  }

  public static AppModule_ProvideFavoriteDAOFactory create(Provider<GalleryDatabase> dbProvider) {
    return new AppModule_ProvideFavoriteDAOFactory(dbProvider);
  }

  public static FavoriteDAO provideFavoriteDAO(GalleryDatabase db) {
    // A null returned by the module method throws here rather than being injected.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideFavoriteDAO(db));
  }
}
