/*
 * Albums widget provider: a GalleryWidget constructed with "Albums".
 */
package app.iso.gk.widgets

class AlbumsWidget : GalleryWidget("Albums")
