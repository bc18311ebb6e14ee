/*
 * Declares the Dagger method that injects members into a GalleryPagerActivity.
 */
package app.iso.gk.ui.gallery;

public interface GalleryPagerActivity_GeneratedInjector {
  void injectGalleryPagerActivity(GalleryPagerActivity galleryPagerActivity);
}
