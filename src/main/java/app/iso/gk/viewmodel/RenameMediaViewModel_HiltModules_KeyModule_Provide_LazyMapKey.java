/*
 * Holds the RenameMediaViewModel class name, used as the string key of the KeyModule map entry.
 */
package app.iso.gk.viewmodel;

public final class RenameMediaViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "app.iso.gk.viewmodel.RenameMediaViewModel";

  @SuppressWarnings("unused")
  static RenameMediaViewModel keepFieldType;
}
