/*
 * Registers the shared gallery widget provider under the "MusicWide" kind.
 */
package app.iso.gk.widgets

class MusicWideWidget : GalleryWidget("MusicWide")
