/*
 * Runs in one of two modes chosen by the automationScanId extra. With a positive id it launches a
 * second instance of itself for a result, and that instance, lacking the id, shows the albums
 * destination sheet. The folder that comes back either retargets the duplicate-scan automation or
 * cancels it, and this instance then finishes.
 */
package app.iso.gk.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import androidx.activity.result.contract.ActivityResultContracts

import app.iso.gk.ui.edit.AlbumsDestinationSheet
import app.iso.gk.utils.DuplicateScanCompletion
import app.iso.gk.utils.DuplicateScanSession

import dagger.hilt.android.AndroidEntryPoint

import java.io.File

/** Opens the albums destination sheet, or picks a folder to retarget a duplicate-scan automation. */
@AndroidEntryPoint(ThemedActivity::class)
class DuplicateFolderPickerActivity : Hilt_DuplicateFolderPickerActivity() {
    private val picker =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val id = intent.getLongExtra("automationScanId", -1L)
            // The folder comes from the result's data URI first, else from this path extra wrapped
            // as a file URI; with neither, folder stays null and the automation is cancelled.
            val pathHint = result.data?.getStringExtra("app.iso.gk.SOURCE_PATH")
            val folder =
                result.data?.data
                    ?: pathHint?.let { path -> Uri.fromFile(File(path)) }
            if (result.resultCode != Activity.RESULT_OK || folder == null) {
                DuplicateScanSession.cancelAutomation(id)
            } else if (DuplicateScanSession.retargetAutomation(application, id, folder) == null) {
                DuplicateScanSession.cancelAutomation(id)
                DuplicateScanCompletion.success(
                    "Could not start this scan. Check that duplicate scanning is enabled.",
                    "Automation"
                )
            }
            finish()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Marks this instance's intent as the source picker before either branch runs.
        intent.putExtra("app.iso.gk.SOURCE_PICKER", true)
        if (intent.getLongExtra("automationScanId", -1L) > 0L) {
            // Only the first creation launches; after recreation the result still arrives through
            // the registered picker.
            if (savedInstanceState == null) {
                picker.launch(Intent(this, DuplicateFolderPickerActivity::class.java))
            }
        } else if (savedInstanceState == null) {
            AlbumsDestinationSheet.open(supportFragmentManager)
        }
    }
}
