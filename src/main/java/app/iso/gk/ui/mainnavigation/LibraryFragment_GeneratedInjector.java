/*
 * Declares the Dagger method that injects members into a LibraryFragment.
 */
package app.iso.gk.ui.mainnavigation;

public interface LibraryFragment_GeneratedInjector {
  void injectLibraryFragment(LibraryFragment libraryFragment);
}
