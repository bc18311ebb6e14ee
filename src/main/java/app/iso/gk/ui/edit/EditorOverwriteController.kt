/*
 * Overwrites an existing media item with an edited temporary file, asking the user for write
 * consent first when the platform requires it. `request` records the target URI and file as
 * pending. On Android R and later, for MediaStore URIs, it launches a write request and waits;
 * otherwise it calls `perform` at once. `perform` replaces the content in a lifecycle coroutine,
 * and on Android Q a `RecoverableSecurityException` starts one more consent round. Pending state
 * is kept across activity recreation only while consent is outstanding, and `clear` deletes the
 * temporary file and resets everything.
 */
package app.iso.gk.ui.edit

import android.app.Activity
import android.app.RecoverableSecurityException
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import app.iso.gk.utils.DuplicateScanCompletion
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

internal class EditorOverwriteController(
    private val activity: AppCompatActivity,
    private val progress: (Boolean) -> Unit,
    private val completed: () -> Unit,
) {
    private var pendingUri: Uri? = null
    private var pendingFile: File? = null
    /**
     * True while a consent dialog is outstanding; it decides whether state is saved and whether
     * `perform`'s finally block discards the pending file.
     */
    private var waitingPermission = false
    private val permission: ActivityResultLauncher<IntentSenderRequest>

    init {
        // Keys are written only while waiting, so an idle controller saves an empty bundle and
        // `onCreate` then returns at the file check.
        activity.savedStateRegistry.registerSavedStateProvider(RECOVERY_KEY) {
            Bundle().apply {
                if (waitingPermission) {
                    putString(RECOVERY_URI, pendingUri?.toString())
                    putString(RECOVERY_FILE, pendingFile?.path)
                }
            }
        }
        activity.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onCreate(owner: LifecycleOwner) {
                val restored = activity.savedStateRegistry.consumeRestoredStateForKey(RECOVERY_KEY) ?: return
                // Nothing is restored unless the temporary file still exists as a regular file.
                val file = restored.getString(RECOVERY_FILE)?.let(::File)?.takeIf(File::isFile) ?: return
                pendingFile = file
                pendingUri = restored.getString(RECOVERY_URI)?.let(Uri::parse)
                waitingPermission = true
            }
        })
        // Launchers must be registered before the activity reaches STARTED, so this controller has
        // to be constructed during activity setup.
        permission = activity.registerForActivityResult(
            ActivityResultContracts.StartIntentSenderForResult(),
        ) { result ->
            waitingPermission = false
            // A granted request retries the overwrite with the same pending pair, and a refusal
            // deletes the temporary file.
            if (result.resultCode == Activity.RESULT_OK) perform() else clear()
        }
    }

    fun request(uri: Uri, file: File) {
        // Only one overwrite runs at a time; the rejected temporary file is deleted.
        if (pendingFile != null) {
            file.delete()
            Toast.makeText(activity, "Finish the current save first", Toast.LENGTH_SHORT).show()
            return
        }
        pendingUri = uri
        pendingFile = file
        try {
            // `createWriteRequest` exists only from API 30 and applies only to MediaStore URIs, so
            // other URIs go straight to `perform`.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && uri.authority == MediaStore.AUTHORITY) {
                waitingPermission = true
                permission.launch(
                    IntentSenderRequest.Builder(
                        MediaStore.createWriteRequest(activity.contentResolver, listOf(uri)).intentSender,
                    ).build(),
                )
            } else {
                perform()
            }
        } catch (e: Exception) {
            Toast.makeText(activity, "Cannot overwrite this original. Save a copy instead.", Toast.LENGTH_LONG).show()
            clear()
        }
    }

    private fun perform() {
        val uri = pendingUri ?: return
        val saved = pendingFile ?: return
        progress(true)
        activity.lifecycleScope.launch {
            try {
                VerifiedMediaOverwrite.replace(activity, uri, saved)
                completed()
                DuplicateScanCompletion.saved(activity, uri, "Original overwritten")
            } catch (error: Exception) {
                // Cancellation is rethrown so the coroutine still stops when the lifecycle scope
                // is cancelled.
                if (error is CancellationException) throw error
                // On Android Q, access to another app's media throws this exception; its intent
                // asks the user, and a granted result re-enters `perform` through the launcher
                // callback.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q && error is RecoverableSecurityException) {
                    waitingPermission = true
                    permission.launch(IntentSenderRequest.Builder(error.userAction.actionIntent.intentSender).build())
                } else {
                    Toast.makeText(
                        activity,
                        error.message ?: "Could not overwrite the original",
                        Toast.LENGTH_LONG,
                    ).show()
                }
            } finally {
                progress(false)
                // The pending file survives only if a consent round was just started.
                if (!waitingPermission) clear()
            }
        }
    }

    private fun clear() {
        pendingFile?.delete()
        pendingFile = null
        pendingUri = null
        waitingPermission = false
    }

    /**
     * Drops any pending overwrite and deletes its temporary file.
     */
    fun close() = clear()

    private companion object {
        const val RECOVERY_KEY = "editor_overwrite_permission"
        const val RECOVERY_URI = "uri"
        const val RECOVERY_FILE = "file"
    }
}
