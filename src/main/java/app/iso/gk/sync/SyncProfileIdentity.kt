/*
 * Detects whether the app runs in a Samsung Secure Folder or a work profile, and maps the result
 * to a label suffix. Secure Folder is checked first, so both workProfile and label give it
 * precedence.
 */
package app.iso.gk.sync

import android.content.Context
import android.os.Build
import android.os.Process
import android.os.UserManager

internal object SyncProfileIdentity {
    fun secureFolder(user: Int = Process.myUserHandle().hashCode()): Boolean {
        // Reflection runs only on Samsung devices, and any lookup or invocation failure yields
        // false.
        if (!Build.MANUFACTURER.equals("samsung", ignoreCase = true)) return false
        return runCatching {
            Class.forName("com.samsung.android.knox.SemPersonaManager")
                .getMethod("isSecureFolderId", Int::class.java)
                .invoke(null, user) == true
        }.getOrDefault(false)
    }

    fun workProfile(c: Context): Boolean = !secureFolder() &&
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
        runCatching { c.getSystemService(UserManager::class.java).isManagedProfile }.getOrDefault(false)

    fun label(secure: Boolean, work: Boolean = false): String = when {
        secure -> " · Secure Folder"
        work -> " · Work Profile"
        else -> ""
    }
}
