/*
 * Builds RenameMediaViewModel instances for Dagger. create stores providers for the Application
 * and the favorites repository, and each get call reads both and hands them to newInstance, which
 * invokes the constructor.
 */
package app.iso.gk.viewmodel;

import android.app.Application;

import app.iso.gk.repositories.FavoritesRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class RenameMediaViewModel_Factory implements Factory<RenameMediaViewModel> {
  private final Provider<Application> applicationProvider;

  private final Provider<FavoritesRepository> favoritesProvider;

  private RenameMediaViewModel_Factory(Provider<Application> applicationProvider,
      Provider<FavoritesRepository> favoritesProvider) {
    this.applicationProvider = applicationProvider;
    this.favoritesProvider = favoritesProvider;
  }

  @Override
  public RenameMediaViewModel get() {
    // Both providers are read on every get rather than once at construction, so each new view
    // model receives whatever they return at that call.
    return newInstance(applicationProvider.get(), favoritesProvider.get());
  }

  public static RenameMediaViewModel_Factory create(
      Provider<Application> applicationProvider,
      Provider<FavoritesRepository> favoritesProvider) {
    return new RenameMediaViewModel_Factory(applicationProvider, favoritesProvider);
  }

  public static RenameMediaViewModel newInstance(Application application,
      FavoritesRepository favorites) {
    return new RenameMediaViewModel(application, favorites);
  }
}
