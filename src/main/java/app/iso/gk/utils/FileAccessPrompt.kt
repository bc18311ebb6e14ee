/*
 * Checks whether the app holds the storage access its file operations need on this Android
 * version. If access is missing, it shows an explanation whose settings button opens the All files
 * access screen. Callers use requireAccess as a gate: true means go ahead, false means stop and
 * let the user retry.
 */
package app.iso.gk.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.content.ContextCompat

import app.iso.gk.ui.showFileAccessExplanation

object FileAccessPrompt {
    /**
     * On Android 11 (R) and later, only All files access counts. Earlier versions need the
     * WRITE_EXTERNAL_STORAGE runtime permission.
     */
    fun hasRequiredAccess(context: Context): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) hasAllFilesAccess()
        else ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * operation is inserted into the message after "before", so pass a phrase like "deleting
     * files". A false return only means the prompt was shown, not that it was refused.
     */
    fun requireAccess(context: Context, operation: String): Boolean {
        if (hasRequiredAccess(context)) return true
        val message = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            "Allow obvoTo to manage files in Android settings before $operation. " +
                "Return here and try again after enabling All files access. Secure Folder has its own permission setting."
        } else {
            "Allow storage access in Android app settings before $operation. " +
                "Return here and try again after granting permission."
        }
        showFileAccessExplanation(context, message, onOpenSettings = { openAllFilesAccessSettings(context) })
        return false
    }
}
