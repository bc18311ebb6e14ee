/*
 * Opens the voice recorder for the editor's note, or for a task's attachment note, and passes the
 * profile and note ids as intent extras; if any step throws, it shows a status message instead.
 */
package app.iso.gk.ui

import android.content.Intent
import app.iso.gk.utils.GalleryProfiles
import app.iso.gk.utils.ProfileSecurity

internal class RecordAttachmentJob(private val task: String?, private val activity: NoteEditorActivity) {
    suspend fun run() {
  runCatching {
      // A recording started from a task goes to that task's attachment note.
      val noteId = if (task == null) activity.noteId else activity.repo.taskAttachmentNote(activity.profileId, activity.noteId, task)
      // The recorder opens only while the editor is not leaving, the profile passes its security
      // check and it is still the active gallery profile.
      val started = !activity.leaving &&
          ProfileSecurity.authorized(activity, activity.profileId) &&
          GalleryProfiles.active(activity).id == activity.profileId
      if (started) {
          activity.startActivity(
              Intent(activity, VoiceRecorderActivity::class.java)
                  .putExtra("profile", activity.profileId).putExtra("note", noteId)
          )
      }
  }.onFailure { activity.status.setText("Could not open voice recorder for this task") }
    }
}
