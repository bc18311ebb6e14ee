/*
 * Declares the member-injection method Dagger calls to fill an AlbumWidgetConfiguration instance's
 * injected fields.
 */
package app.iso.gk.widgets;

public interface AlbumWidgetConfiguration_GeneratedInjector {
  void injectAlbumWidgetConfiguration(AlbumWidgetConfiguration albumWidgetConfiguration);
}
