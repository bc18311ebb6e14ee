/*
 * Watches SyncActivity.state until a sync becomes active or a completed state arrives that is a
 * different object from initial. It then cancels the notification keyed by the hash of id and
 * unregisters itself.
 */
package app.iso.gk.sync

import android.content.Context
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.Observer

internal class SyncPushNotifyObserver(
    private val initial: SyncActivity.State,
    private val c: Context,
    private val id: String,
) : Observer<SyncActivity.State> {
    override fun onChanged(value: SyncActivity.State) {
        if (value.active || (value.complete && value !== initial)) {
            NotificationManagerCompat.from(c).cancel(id.hashCode())
            SyncActivity.state.removeObserver(this)
        }
    }
}
