/*
 * Declares the Dagger method that injects members into a VideoPlayerActivity.
 */
package app.iso.gk.ui.viewer;

public interface VideoPlayerActivity_GeneratedInjector {
  void injectVideoPlayerActivity(VideoPlayerActivity videoPlayerActivity);
}
