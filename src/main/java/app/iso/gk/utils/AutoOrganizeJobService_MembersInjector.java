/*
 * Fills the favorites field of an AutoOrganizeJobService through Dagger. create stores a
 * FavoritesRepository provider. Each injectMembers call takes one repository from that provider
 * and passes it to injectFavorites, which assigns the field. Because injectFavorites is public and
 * static, other code can set the field without going through the provider.
 */
package app.iso.gk.utils;

import app.iso.gk.repositories.FavoritesRepository;

import dagger.MembersInjector;
import dagger.internal.Provider;

public final class AutoOrganizeJobService_MembersInjector implements MembersInjector<AutoOrganizeJobService> {
  private final Provider<FavoritesRepository> favoritesProvider;

  private AutoOrganizeJobService_MembersInjector(Provider<FavoritesRepository> favoritesProvider) {
    this.favoritesProvider = favoritesProvider;
  }

  @Override
  public void injectMembers(AutoOrganizeJobService instance) {
    injectFavorites(instance, favoritesProvider.get());
  }

  public static MembersInjector<AutoOrganizeJobService> create(
      Provider<FavoritesRepository> favoritesProvider) {
    return new AutoOrganizeJobService_MembersInjector(favoritesProvider);
  }

  public static void injectFavorites(AutoOrganizeJobService instance,
      FavoritesRepository favorites) {
    instance.favorites = favorites;
  }
}
