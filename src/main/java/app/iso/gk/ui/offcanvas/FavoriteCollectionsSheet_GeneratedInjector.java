/*
 * Declares the Dagger method that injects members into a FavoriteCollectionsSheet.
 */
package app.iso.gk.ui.offcanvas;

public interface FavoriteCollectionsSheet_GeneratedInjector {
  void injectFavoriteCollectionsSheet(FavoriteCollectionsSheet favoriteCollectionsSheet);
}
