/*
 * Registers the shared gallery widget provider under the "Library" kind.
 */
package app.iso.gk.widgets

class LibraryWidget : GalleryWidget("Library")
