/*
 * Builds FavoritesRepository instances for Dagger from a Context provider and a FavoriteDAO
 * provider. create stores both providers. Each get() call reads a value from both providers and
 * passes them to newInstance, so each call makes a new repository. newInstance can also be called
 * directly with ready values.
 */
package app.iso.gk.repositories;

import android.content.Context;

import app.iso.gk.database.FavoriteDAO;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class FavoritesRepository_Factory implements Factory<FavoritesRepository> {
  private final Provider<Context> contextProvider;

  private final Provider<FavoriteDAO> favoriteDAOProvider;

  private FavoritesRepository_Factory(Provider<Context> contextProvider,
      Provider<FavoriteDAO> favoriteDAOProvider) {
    this.contextProvider = contextProvider;
    this.favoriteDAOProvider = favoriteDAOProvider;
  }

  @Override
  public FavoritesRepository get() {
    return newInstance(contextProvider.get(), favoriteDAOProvider.get());
  }

  public static FavoritesRepository_Factory create(Provider<Context> contextProvider,
      Provider<FavoriteDAO> favoriteDAOProvider) {
    return new FavoritesRepository_Factory(contextProvider, favoriteDAOProvider);
  }

  public static FavoritesRepository newInstance(Context context, FavoriteDAO favoriteDAO) {
    return new FavoritesRepository(context, favoriteDAO);
  }
}
