package app.iso.gk.utils

import android.content.Context
import android.content.SharedPreferences
import app.obvoto.shared.ScanPriority

/** The user's choice between phone use and scan speed, and the scan capacity it leads to. */
object DuplicateScanPriority {
    private const val KEY = "priority"

    fun preferences(context: Context): SharedPreferences =
        context.getSharedPreferences("scan_priority", Context.MODE_PRIVATE)

    fun read(context: Context): ScanPriority = ScanPriority.decode(preferences(context).getString(KEY, null))

    fun save(context: Context, priority: ScanPriority) {
        preferences(context).edit().putString(KEY, priority.key).apply()
    }

    /** Scan workers allowed now; General is the balanced policy and Scan speed puts scans first. */
    fun capacity(context: Context, demand: WorkCapacityPolicy.Demand): Int {
        val priority = read(context)
        return WorkCapacityPolicy.scanLimit(
            demand.copy(
                prioritizeScan = priority == ScanPriority.SCAN,
                balanced = priority == ScanPriority.GENERAL,
            )
        )
    }
}
