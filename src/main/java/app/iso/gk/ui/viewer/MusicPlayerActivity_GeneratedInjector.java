/*
 * Declares the Dagger method that injects members into a MusicPlayerActivity.
 */
package app.iso.gk.ui.viewer;

public interface MusicPlayerActivity_GeneratedInjector {
  void injectMusicPlayerActivity(MusicPlayerActivity musicPlayerActivity);
}
