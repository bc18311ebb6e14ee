/*
 * Lists launchable apps with their cache sizes and sums those sizes. gather reads sizes through
 * bytes only when usageAllowed reports the usage-stats app op as granted, and leaves every size
 * null otherwise. total counts each uid once by taking the largest size among its entries.
 */
package app.iso.gk.cache

import android.app.AppOpsManager
import android.app.usage.StorageStatsManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Process
import android.os.storage.StorageManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

object CacheInventory {

    data class App(
        val packageName: String,
        val label: String,
        val uid: Int,
        val bytes: Long?,
    )

    fun usageAllowed(c: Context): Boolean {
        val mode =
            c.getSystemService(AppOpsManager::class.java).checkOpNoThrow(
                AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(),
                c.packageName,
            )
        /**
         * Any other mode, including the default mode, counts as not permitted.
         */
        return mode == AppOpsManager.MODE_ALLOWED
    }

    fun bytes(c: Context, packageName: String): Long? =
        runCatching {
            val applicationInfo = c.packageManager.getApplicationInfo(packageName, 0)
            c.getSystemService(StorageStatsManager::class.java)
                .queryStatsForPackage(
                    applicationInfo.storageUuid ?: StorageManager.UUID_DEFAULT,
                    packageName,
                    Process.myUserHandle(),
                )
                .cacheBytes
                .coerceAtLeast(0L)
        }.getOrNull()

    suspend fun gather(c: Context): List<App> = withContext(Dispatchers.IO) {
        // Labels come from a package manager built on the system-wide configuration instead of
        // this app's own context configuration.
        val configuration = Configuration(Resources.getSystem().configuration)
        val manager = c.createConfigurationContext(configuration).packageManager
        val usage = usageAllowed(c)
        manager
            .queryIntentActivities(
                Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER),
                PackageManager.MATCH_ALL,
            )
            .map { it.activityInfo.applicationInfo }
            .distinctBy { it.packageName }
            .filter { it.enabled && it.packageName !in hidden(c.packageName) }
            .map { applicationInfo ->
                ensureActive()
                App(
                    packageName = applicationInfo.packageName,
                    label = runCatching {
                        manager.getApplicationLabel(applicationInfo).toString()
                    }.getOrDefault(applicationInfo.packageName),
                    uid = applicationInfo.uid,
                    bytes = if (usage) bytes(c, applicationInfo.packageName) else null,
                )
            }
            .sortedWith(
                compareByDescending<App> {
                    // Unknown sizes sort as -1, below apps with zero bytes, and ties are ordered
                    // by label ignoring case.
                    it.bytes ?: -1L
                }.thenBy(String.CASE_INSENSITIVE_ORDER) { it.label }
            )
    }

    /**
     * Example: two packages on uid 10050 at 40 bytes each plus one on uid 10060 with a null size
     * give 40 + 0 = 40, and an empty list gives 0.
     */
    fun total(apps: List<App>): Long =
        apps.groupBy { it.uid }.values.sumOf { group ->
            group.maxOfOrNull { it.bytes ?: 0L } ?: 0L
        }

    private fun hidden(self: String): Set<String> =
        setOf(
            self,
            "com.android.settings",
            "app.iso.gk.preview",
            "com.obvoto.app",
            "com.obvoto.app.debug",
        )
}
