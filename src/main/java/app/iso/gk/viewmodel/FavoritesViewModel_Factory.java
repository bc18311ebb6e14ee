/*
 * Builds FavoritesViewModel instances for Dagger. create stores two providers, and each get call
 * pulls a repository and a collection DAO from them and passes both to newInstance, which calls
 * the view model's constructor. newInstance can also be called directly with dependencies already
 * in hand, without going through the providers.
 */
package app.iso.gk.viewmodel;

import app.iso.gk.database.FavoriteCollectionDAO;
import app.iso.gk.repositories.FavoritesRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class FavoritesViewModel_Factory implements Factory<FavoritesViewModel> {
  private final Provider<FavoritesRepository> favoritesRepositoryProvider;

  private final Provider<FavoriteCollectionDAO> collectionsDAOProvider;

  private FavoritesViewModel_Factory(
      Provider<FavoritesRepository> favoritesRepositoryProvider,
      Provider<FavoriteCollectionDAO> collectionsDAOProvider) {
    this.favoritesRepositoryProvider = favoritesRepositoryProvider;
    this.collectionsDAOProvider = collectionsDAOProvider;
  }

  @Override
  public FavoritesViewModel get() {
    // Both providers are read on every call rather than once at construction, so each new view
    // model receives whatever the providers return at that moment.
    return newInstance(favoritesRepositoryProvider.get(), collectionsDAOProvider.get());
  }

  public static FavoritesViewModel_Factory create(
      Provider<FavoritesRepository> favoritesRepositoryProvider,
      Provider<FavoriteCollectionDAO> collectionsDAOProvider) {
    return new FavoritesViewModel_Factory(favoritesRepositoryProvider, collectionsDAOProvider);
  }

  public static FavoritesViewModel newInstance(FavoritesRepository favoritesRepository,
      FavoriteCollectionDAO collectionsDAO) {
    return new FavoritesViewModel(favoritesRepository, collectionsDAO);
  }
}
