/*
 * Walks a caller through the access a file operation needs, then finishes with RESULT_OK or
 * RESULT_CANCELED. Runtime permissions from the permissions extra come first. If allFiles is set
 * and all-files access is missing, it either explains first, when explainAllFiles is set, or goes
 * straight to settings. Last, a followUp IntentSender is launched for consent unless all-files
 * access already covers it. Each launcher's callback starts the next step, and any refusal ends
 * with a cancel result.
 */
package app.iso.gk.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.IntentSender
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast

import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts

import app.iso.gk.utils.allFilesAccessIntent
import app.iso.gk.utils.hasAllFilesAccess
import app.iso.gk.utils.isGranted

class FileOperationAccessActivity : ThemedActivity() {
    /**
     * True only while the explanation dialog is showing; it is saved so that recreation can show
     * the dialog again.
     */
    private var accessAlertVisible = false

    private val reads =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            // Every required permission is checked again, including those granted earlier, and all
            // must be granted to move on.
            if (requiredPermissions().all { isGranted(it, this) }) requestFiles() else finishWith(false)
        }

    private val files =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // The result code is ignored; access is checked directly after the user returns from
            // settings.
            if (hasAllFilesAccess()) continueOperation() else finishWith(false)
        }

    private val consent =
        registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) {
            finishWith(it.resultCode == RESULT_OK)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On recreation nothing is relaunched except the explanation dialog if it was showing;
        // results of launches already in flight still reach their callbacks.
        if (savedInstanceState != null) {
            if (savedInstanceState.getBoolean(KeyAccessAlertVisible)) requestFiles()
            return
        }
        val missing = requiredPermissions().filterNot { isGranted(it, this) }
        if (missing.isNotEmpty()) reads.launch(missing.toTypedArray()) else requestFiles()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean(KeyAccessAlertVisible, accessAlertVisible)
        super.onSaveInstanceState(outState)
    }

    private fun requiredPermissions() =
        intent.getStringArrayExtra("permissions") ?: emptyArray()

    private fun requestFiles() {
        if (!intent.getBooleanExtra("allFiles", false) || hasAllFilesAccess()) {
            continueOperation()
        } else if (intent.getBooleanExtra("explainAllFiles", false)) {
            accessAlertVisible = true
            val operation = intent.getStringExtra("accessOperation") ?: "moving or copying"
            showFileAccessExplanation(
                this,
                "Allow obvoTo to manage files before $operation. " +
                    "No files will be changed unless access is granted. " +
                    "Secure Folder has its own permission setting.",
                onDismiss = {
                    accessAlertVisible = false
                    finishWith(false)
                },
                onOpenSettings = {
                    accessAlertVisible = false
                    openFileSettings()
                }
            )
        } else {
            openFileSettings()
        }
    }

    private fun openFileSettings() {
        try {
            files.launch(allFilesAccessIntent(this))
        } catch (e: ActivityNotFoundException) {
            // When the intent from allFilesAccessIntent has no handler, the user is told what to
            // select and a broader screen is tried: the all-files list on Android 11 and later,
            // plain settings before that.
            Toast.makeText(
                this,
                "Select obvoTo and allow access to manage files.",
                Toast.LENGTH_LONG
            ).show()
            try {
                files.launch(
                    Intent(
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION
                        } else {
                            Settings.ACTION_SETTINGS
                        }
                    )
                )
            } catch (e1: ActivityNotFoundException) {
                finishWith(false)
            }
        }
    }

    private fun continueOperation() {
        val followUp = intent.getParcelableExtra<IntentSender>("followUp")
        // With no followUp there is nothing left to ask, and holding all-files access makes the
        // consent step unnecessary, so both cases count as granted.
        if (followUp == null || hasAllFilesAccess()) {
            finishWith(true)
            return
        }
        try {
            consent.launch(IntentSenderRequest.Builder(followUp).build())
        } catch (e: Exception) {
            finishWith(false)
        }
    }

    private fun finishWith(granted: Boolean) {
        setResult(if (granted) RESULT_OK else RESULT_CANCELED)
        finish()
    }

    private companion object {
        const val KeyAccessAlertVisible: String = "accessAlertVisible"
    }
}
