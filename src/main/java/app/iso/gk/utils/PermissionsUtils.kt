/*
 * Checks and lists the runtime permissions for reading photos and videos, choosing them by API
 * level. hasVisualMediaAccess is true if any relevant permission is granted.
 * visualMediaAccessSignature packs the grants into a bitmask, and hasLimitedVisualMediaAccess
 * reads partial access from that mask.
 */
package app.iso.gk.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

/**
 * This array is chosen once, when the file's class is initialised, from the running API level.
 */
val storagePermissions =
    if (Build.VERSION.SDK_INT >= 33) {
        arrayOf(
            Manifest.permission.READ_MEDIA_VIDEO,
            Manifest.permission.READ_MEDIA_IMAGES
        )
    } else {
        arrayOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
    }

fun isGranted(permission: String, context: Context) : Boolean {
    return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
}

fun hasVisualMediaAccess(context: Context): Boolean =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // On API 34 and above, the user-selected grant counts as access even when neither full
        // media permission is granted.
        isGranted(Manifest.permission.READ_MEDIA_IMAGES, context) ||
            isGranted(Manifest.permission.READ_MEDIA_VIDEO, context) ||
            (
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
                    isGranted(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED, context)
                )
    } else {
        isGranted(Manifest.permission.READ_EXTERNAL_STORAGE, context)
    }

/**
 * The JVM name keeps this getter from clashing with the getVisualMediaPermissions function below,
 * which has the same JVM signature.
 */
@get:JvmName("visualMediaPermissionArray")
val visualMediaPermissions: Array<String> get() = getVisualMediaPermissions()

fun getVisualMediaPermissions(): Array<String> {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        arrayOf(
            Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_VIDEO,
            Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED,
        )
    } else {
        // Below API 34 this is storagePermissions: the two media permissions on API 33, otherwise
        // read and write external storage.
        storagePermissions
    }
}

fun visualMediaAccessSignature(context: Context): Int {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
        // Below API 33 any access sets both the image bit and the video bit, so
        // hasLimitedVisualMediaAccess is never true there.
        return if (hasVisualMediaAccess(context)) 3 else 0
    }
    // The bits are images 1, videos 2 and user-selected 4; for example, images plus user-selected
    // gives 5.
    return (if (isGranted(Manifest.permission.READ_MEDIA_IMAGES, context)) 1 else 0) or
        (if (isGranted(Manifest.permission.READ_MEDIA_VIDEO, context)) 2 else 0) or
        (
            if (
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
                isGranted(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED, context)
            ) {
                4
            } else {
                0
            }
            )
}

fun hasLimitedVisualMediaAccess(context: Context): Boolean {
    val signature = visualMediaAccessSignature(context)
    // Since infix and binds tighter than !=, this is (signature and 3) != 3. Example: 4 gives 0
    // and is limited, 1 gives 1 and is limited, 7 gives 3 and is not.
    return signature != 0 && signature and 3 != 3
}
