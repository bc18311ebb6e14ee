/*
 * Declares the Dagger method that injects members into a ForYouFragment.
 */
package app.iso.gk.ui.mainnavigation;

public interface ForYouFragment_GeneratedInjector {
  void injectForYouFragment(ForYouFragment forYouFragment);
}
