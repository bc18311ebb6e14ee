package app.iso.gk.ui

import android.os.Bundle
import android.view.View
import androidx.navigation.findNavController
import app.iso.gk.R
import app.iso.gk.utils.GalleryProfiles

class NoteFolderActivity : MainActivity() {
    /**
     * Opens the requested folder in the files screen of the main navigation graph.
     */
    override fun onCreate(saved: Bundle?) {
        super.onCreate(saved)
        val folder = intent.getStringExtra("notes.folder")
        if (folder.isNullOrBlank()) return finish()
        if (saved == null) {
            findNavController(R.id.main_nav_host_fragment).navigate(
                R.id.filesFragment,
                Bundle().apply {
                    putString("notes.folder", folder)
                    putString("files.focus", intent.getStringExtra("files.focus"))
                }
            )
        }
    }

    override fun onStart() {
        super.onStart()
        // Close the window when it belongs to a profile other than the active one.
        if (intent.getStringExtra("profile") != GalleryProfiles.active(this).id) {
            findViewById<View>(android.R.id.content).visibility = View.INVISIBLE
            finish()
        }
    }
}
