/*
 * Decides whether cache clearing can be automated through the accessibility service and builds
 * Settings intents for granting the access it needs. manualOnly is true only while the service is
 * not connected and the app runs in a secure folder or, on API 30+, a managed profile. enabled
 * additionally requires the service to appear in the enabled accessibility list. usage and
 * accessibility each try a specific settings screen first and fall back to a general screen marked
 * with a focus key.
 */
package app.iso.gk.cache

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.UserManager
import android.provider.Settings
import android.view.accessibility.AccessibilityManager
import androidx.core.content.ContextCompat
import app.iso.gk.sync.SyncProfileIdentity

object CachePermissions {
    /**
     * If the managed-profile lookup throws, the profile counts as unmanaged through
     * getOrDefault(false).
     */
    fun manualOnly(c: Context): Boolean =
        CacheCleanerService.connected?.get() == null &&
            (SyncProfileIdentity.secureFolder() ||
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                    runCatching { c.getSystemService(UserManager::class.java).isManagedProfile }.getOrDefault(false)))

    fun enabled(c: Context): Boolean = !manualOnly(c) &&
        c.getSystemService(AccessibilityManager::class.java)
            .getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)
            .any { it.resolveInfo.serviceInfo.packageName == c.packageName &&
                it.resolveInfo.serviceInfo.name == CacheCleanerService::class.java.name }

    /**
     * Puts the key both as a direct extra and inside a bundle under the show-fragment-args extra.
     */
    private fun focus(intent: Intent, key: String) = intent
        .putExtra(":settings:fragment_args_key", key)
        .putExtra(":settings:show_fragment_args", Bundle().apply { putString(":settings:fragment_args_key", key) })

    /**
     * The package-scoped screen is used only if an activity resolves it; otherwise the generic
     * usage-access screen gets the package name as its focus key.
     */
    fun usage(c: Context): Intent = Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS, Uri.parse("package:${c.packageName}"))
        .putExtra(Settings.EXTRA_APP_PACKAGE, c.packageName)
        .let { if (it.resolveActivity(c.packageManager) != null) it else focus(
            Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS).putExtra(Settings.EXTRA_APP_PACKAGE, c.packageName),
            c.packageName,
        ) }

    fun accessibility(c: Context): Intent {
        val component = ComponentName(c, CacheCleanerService::class.java)
        val detail = Intent("android.settings.ACCESSIBILITY_DETAILS_SETTINGS")
            .putExtra(Intent.EXTRA_COMPONENT_NAME, component.flattenToString())
        val resolved = c.packageManager.resolveActivity(detail, PackageManager.MATCH_DEFAULT_ONLY)
        val detailPermission = resolved?.activityInfo?.permission
        // The detail screen is chosen only if it resolves and declares no permission or one this
        // app already holds; otherwise the accessibility list is focused on the flattened
        // component name.
        return if (resolved != null && (detailPermission.isNullOrBlank() ||
                ContextCompat.checkSelfPermission(c, detailPermission) == PackageManager.PERMISSION_GRANTED)
        ) detail else focus(
            Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS),
            component.flattenToString(),
        )
    }
}
