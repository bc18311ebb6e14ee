/*
 * Groups an installed app's display label and package name with its ApplicationInfo.
 */
package app.iso.gk.ui

import android.content.pm.ApplicationInfo

data class ShareableAndroidApp(
    val label: String,
    val packageName: String,
    val info: ApplicationInfo
)
