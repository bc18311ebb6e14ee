/*
 * Holds the MoveMediaViewModel class name, used as the string key of the KeyModule map entry.
 */
package app.iso.gk.viewmodel;

public final class MoveMediaViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "app.iso.gk.viewmodel.MoveMediaViewModel";

  @SuppressWarnings("unused")
  static MoveMediaViewModel keepFieldType;
}
