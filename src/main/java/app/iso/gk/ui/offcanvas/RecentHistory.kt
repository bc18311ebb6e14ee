/*
 * Suspending fragment extension that returns SyncFileHistory.recent for the given context and
 * limit.
 */
package app.iso.gk.ui.offcanvas

import android.content.Context
import app.iso.gk.sync.SyncFileHistory
import app.iso.gk.sync.SyncFileTrace

internal suspend fun DeviceSyncFragment.recentHistory(context: Context, limit: Int): List<SyncFileTrace> = SyncFileHistory.recent(context, limit)
