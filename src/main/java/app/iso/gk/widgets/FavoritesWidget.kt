/*
 * Favorites widget provider: a GalleryWidget constructed with "Favorites".
 */
package app.iso.gk.widgets

class FavoritesWidget : GalleryWidget("Favorites")
