/*
 * Registers the shared gallery widget provider under the "Music" kind.
 */
package app.iso.gk.widgets

class MusicWidget : GalleryWidget("Music")
