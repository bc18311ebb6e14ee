/*
 * Holds the FavoritesViewModel class name, used as the string key of the KeyModule map entry.
 */
package app.iso.gk.viewmodel;

public final class FavoritesViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "app.iso.gk.viewmodel.FavoritesViewModel";

  @SuppressWarnings("unused")
  static FavoritesViewModel keepFieldType;
}
