/*
 * Holds a saved voice recording and converts it into a note attachment that points at its file.
 */
package app.iso.gk.notes

import android.net.Uri
import java.io.File

data class VoiceRecording(val id: String, val profile: String, val name: String, val path: String, val duration: Long, val created: Long) {
    /**
     * Builds a file URI from path and tags the attachment as audio/mp4 of kind voice, reusing the
     * recording's id and name.
     */
    fun attachment(): NoteAttachment = NoteAttachment(id, Uri.fromFile(File(path)).toString(), name, "audio/mp4", "voice", path)
}
