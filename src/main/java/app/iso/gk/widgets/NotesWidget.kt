/*
 * Registers the shared gallery widget provider under the "Notes" kind.
 */
package app.iso.gk.widgets

class NotesWidget : GalleryWidget("Notes")
