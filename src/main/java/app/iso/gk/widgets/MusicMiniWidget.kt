/*
 * Registers the shared gallery widget provider under the "MusicMini" kind.
 */
package app.iso.gk.widgets

class MusicMiniWidget : GalleryWidget("MusicMini")
