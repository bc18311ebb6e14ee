/*
 * Registers the shared gallery widget provider under the "VoiceRecorder" kind.
 */
package app.iso.gk.widgets

class VoiceRecorderWidget : GalleryWidget("VoiceRecorder")
