/*
 * Declares the Dagger method that injects members into a FavoritesFragment.
 */
package app.iso.gk.ui.mainnavigation;

public interface FavoritesFragment_GeneratedInjector {
  void injectFavoritesFragment(FavoritesFragment favoritesFragment);
}
