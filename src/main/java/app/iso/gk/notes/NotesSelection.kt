/*
 * Turns selected attachments into a new note for the active profile and opens it in the editor.
 */
package app.iso.gk.notes

import android.content.Intent
import androidx.fragment.app.Fragment
import app.iso.gk.ui.NoteEditorActivity
import app.iso.gk.utils.GalleryProfiles
import app.iso.gk.utils.ProfileSecurity

object NotesSelection {
    suspend fun create(fragment: Fragment, items: List<NoteAttachment>): Boolean =
        fragment.requireContext().applicationContext.let { c ->
            val profile = GalleryProfiles.active(c)
            // A locked profile fails with IllegalStateException before the empty check, which
            // throws IllegalArgumentException.
            check(ProfileSecurity.authorized(c, profile.id)) { "Unlock this profile first" }
            require(items.isNotEmpty()) { "No readable items were selected" }
            // Items with the same kind and uri are dropped first, matching the attachments unique
            // key. After the suspend, false means the fragment was detached, the profile changed
            // or the profile was locked; the note still exists.
            NotesRepository.get(c).createWithAttachments(profile.id, items.distinctBy { it.kind to it.uri }).let { note ->
                if (!fragment.isAdded || GalleryProfiles.active(c).id != profile.id || !ProfileSecurity.authorized(c, profile.id)) return@let false
                fragment.startActivity(Intent(fragment.requireContext(), NoteEditorActivity::class.java).putExtra("profile", profile.id).putExtra("note", note.id))
                true
            }
        }
}
