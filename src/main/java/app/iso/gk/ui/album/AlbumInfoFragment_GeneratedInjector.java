/*
 * Declares the Dagger method that injects members into an AlbumInfoFragment.
 */
package app.iso.gk.ui.album;

public interface AlbumInfoFragment_GeneratedInjector {
  void injectAlbumInfoFragment(AlbumInfoFragment albumInfoFragment);
}
