/*
 * Declares the Dagger method that injects members into a PaneMediaViewerFragment.
 */
package app.iso.gk.ui.viewer;

public interface PaneMediaViewerFragment_GeneratedInjector {
  void injectPaneMediaViewerFragment(PaneMediaViewerFragment paneMediaViewerFragment);
}
