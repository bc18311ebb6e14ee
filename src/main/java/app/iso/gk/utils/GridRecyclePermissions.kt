/*
 * Gates a media recycle behind up to three system prompts: file access, MediaStore write approval
 * and notification permission. Each prompt's callback re-enters the caller's delete flow. All
 * launchers are registered in the constructor, so the object must be built before the fragment
 * reaches the started state. A check method returning false means a prompt is showing and the flow
 * continues from its callback.
 */
package app.iso.gk.utils

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.provider.MediaStore
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import app.iso.gk.model.MediaItemObj

/**
 * Owns the permission callbacks that a recycle operation may need after its
 * confirmation dialog. Granted results re-enter [resumeConfirmedDelete];
 * refused access requests clear the pending items and show a cancel notice.
 */
class GridRecyclePermissions(
    private val fragment: Fragment,
    private val pendingItems: () -> List<MediaItemObj>,
    private val clearPending: () -> Unit,
    private val resumeConfirmedDelete: () -> Unit
) {
    /**
     * Set after the MediaStore write request is approved, so that the resumed delete does not ask
     * again. `completed` clears it.
     */
    private var recycleWriteAuthorized = false

    private fun canceled() {
        clearPending()
        DeleteNotificationHelper.showCanceled(fragment.requireContext())
    }

    private val recycleWritePermission = fragment.registerForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            recycleWriteAuthorized = true
            resumeConfirmedDelete()
        } else {
            canceled()
        }
    }

    private val fileAccessPermission = fragment.registerForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) resumeConfirmedDelete() else canceled()
    }

    /**
     * The grant result is ignored: the delete resumes whether or not notifications were allowed.
     */
    private val notificationPermission = fragment.registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { resumeConfirmedDelete() }

    /**
     * Returns true when no prompt is needed, either below API 33 or when the permission is already
     * granted.
     */
    fun requestNotificationPermissionIfNeeded(): Boolean {
        if (Build.VERSION.SDK_INT < 33) return true
        if (ContextCompat.checkSelfPermission(
                fragment.requireContext(),
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        ) return true
        notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        return false
    }

    /**
     * Requests file access for the pending items if needed. On Android 11 and
     * later without all-files access, also requests one MediaStore write
     * authorization covering every selected media item. Returns false while a
     * request is pending.
     */
    fun ensureStorageAccess(): Boolean {
        val context = fragment.requireContext()
        val items = pendingItems()
        // A non-null intent sender means file access must be granted first. The MediaStore step
        // waits until the resumed call.
        FileOperationAccess.request(context, items, requireAllFiles = true, operation = "deleting media")?.let {
            fileAccessPermission.launch(IntentSenderRequest.Builder(it).build())
            return false
        }
        if (Build.VERSION.SDK_INT >= 30 && !hasAllFilesAccess() && !recycleWriteAuthorized) {
            // Only content URIs with the "media" authority go into `createWriteRequest`. For
            // example, three items where one has another authority and one has no uri give one
            // URI.
            val uris = items.mapNotNull { it.uri }.filter { it.authority == "media" }
            // With no media URIs there is nothing to authorize, so the delete goes ahead.
            if (uris.isEmpty()) return true
            try {
                val request = MediaStore.createWriteRequest(context.contentResolver, uris)
                recycleWritePermission.launch(IntentSenderRequest.Builder(request.intentSender).build())
            } catch (_: Exception) {
                // If the request cannot be built, false is still returned and no callback fires,
                // so the delete stops here with the files kept.
                context.showMessage("Could not request recycling access. Original files were kept.")
            }
            return false
        }
        return true
    }

    /**
     * Call this when a recycle finishes so that the next one asks for write approval again.
     */
    fun completed() {
        recycleWriteAuthorized = false
    }
}
