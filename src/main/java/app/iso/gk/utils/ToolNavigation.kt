/*
 * Routes a tool menu item id to its screen. The automation id shows AutomationsPage as a dialog
 * fragment, and the other known ids start an activity. open returns true for any recognised id,
 * even when the dialog is not shown, and false for unknown ids or a context that is not a
 * FragmentActivity.
 */
package app.iso.gk.utils

import android.content.Context
import android.content.Intent

import androidx.fragment.app.FragmentActivity

import app.iso.gk.R
import app.iso.gk.ui.CacheCleanerActivity
import app.iso.gk.ui.EmptyFoldersActivity
import app.iso.gk.ui.NotesActivity
import app.iso.gk.ui.QuickSendActivity
import app.iso.gk.ui.VoiceRecorderActivity
import app.iso.gk.ui.offcanvas.AutomationsPage

object ToolNavigation {

    fun open(context: Context, id: Int): Boolean {
        if (id == R.id.toolsAutomation) {
            // The dialog needs a FragmentActivity's fragment manager, so any other context gives
            // false.
            val activity = context as? FragmentActivity ?: return false
            val fragmentManager = activity.supportFragmentManager
            // Skips showing after state is saved, since committing then throws. It also skips when
            // a page with this tag is already open, so repeated taps don't stack copies.
            if (!fragmentManager.isStateSaved && fragmentManager.findFragmentByTag("automation-settings") == null) {
                AutomationsPage().show(fragmentManager, "automation-settings")
            }
            return true
        }

        val destination = when (id) {
            R.id.quickShareNav -> QuickSendActivity::class.java
            R.id.toolsCacheCleaner -> CacheCleanerActivity::class.java
            R.id.toolsEmptyFolders -> EmptyFoldersActivity::class.java
            R.id.toolsRecorder -> VoiceRecorderActivity::class.java
            R.id.toolsNotes, R.id.toolsTodos -> NotesActivity::class.java
            else -> return false
        }
        // Every launched activity gets this boolean extra, which is true only for toolsTodos.
        context.startActivity(Intent(context, destination).putExtra("todo", id == R.id.toolsTodos))
        return true
    }
}
