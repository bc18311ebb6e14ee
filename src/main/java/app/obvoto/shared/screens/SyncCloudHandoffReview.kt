/*
 * Immutable value bundling a cloud flag, sync plan mode, hourly schedule and sync options.
 */
package app.obvoto.shared.screens

import app.iso.gk.sync.SyncOptions
import app.iso.gk.sync.SyncPlan

data class SyncCloudHandoffReview(
    val cloudHere: Boolean,
    val method: SyncPlan.Mode,
    val scheduleHours: Int,
    val options: SyncOptions,
)
