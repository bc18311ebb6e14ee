/*
 * Adds two Compose-hosted views to a GroupedMenuUi's column: a sync settings panel and a
 * navigation row. The panel keeps a SyncSettingsValues snapshot in Compose state, built from
 * DeviceSync, SyncSchedule and stored JSON. Each user edit goes through SyncControlEdits.submit,
 * and the completion callback either rereads stored state or patches a single field. The defaults
 * edit is shown at once, before it is saved, and is rolled back only if the newest submission
 * fails. The retry stepper sits in the body's trailing slot and keeps its own counter in 15-second
 * units.
 */
package app.iso.gk.ui.offcanvas

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.unit.dp
import app.iso.gk.sync.DeviceSync
import app.iso.gk.sync.SyncActivity
import app.iso.gk.sync.SyncControlEdits
import app.iso.gk.sync.SyncFolderEdits
import app.iso.gk.sync.SyncOptionsJson
import app.iso.gk.sync.SyncPairing
import app.iso.gk.sync.SyncPush
import app.iso.gk.sync.SyncRetry
import app.iso.gk.sync.SyncSchedule
import app.iso.gk.ui.SharedAndroidTheme
import app.iso.gk.utils.showMessage
import app.obvoto.shared.controls.IntervalStepper
import app.obvoto.shared.screens.SyncSettingsBody
import app.obvoto.shared.screens.SyncSettingsDestination
import app.obvoto.shared.screens.SyncSettingsNavigation
import app.obvoto.shared.screens.SyncSettingsValues

/**
 * Builds a fresh snapshot from what is stored now, reading pushEnabled with true as the fallback
 * when the key is absent; callbacks call it again to bring the UI back in line with what actually
 * got saved.
 */
private fun GroupedMenuUi.readSyncSettings() = DeviceSync.settings(context).let { settings ->
    SyncSettingsValues(
        enabled = DeviceSync.enabled(context),
        whenAppOpens = SyncSchedule.whenAppOpens(context),
        intervalHours = SyncSchedule.hours(context),
        defaults = SyncOptionsJson.read(settings.optJSONObject("syncDefaults")),
        privateNotifications = settings.optBoolean("pushEnabled", true)
    )
}

/**
 * onProRequired runs when sync or private notifications are toggled without the needed access;
 * onOpen is only passed through to the navigation row.
 */
fun GroupedMenuUi.addSyncSettings(
    onProRequired: () -> Unit,
    onOpen: (SyncSettingsDestination) -> Unit
) {
    column.addView(ComposeView(context).apply {
        id = View.generateViewId()
        // The composition is disposed when the view leaves the window or is released from a pool,
        // so all remembered state below lasts only while the view is attached.
        setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
        setContent {
            // remember keeps this from being reread on recomposition; only the edit callbacks
            // refresh it.
            var values by remember { mutableStateOf(readSyncSettings()) }
            // While a sync is running, the default sync options cannot be edited.
            val syncRunning by SyncActivity.active.collectAsState()
            var revision by remember { mutableIntStateOf(0) }
            // Retry delay is stored in seconds and edited in 15-second steps.
            var retry by remember { mutableIntStateOf(SyncRetry.seconds(context) / 15) }
            // Counts defaults submissions so each callback can tell whether it belongs to the
            // newest one.
            var defaultSave by remember { mutableIntStateOf(0) }
            // The completion is dropped once the view is detached, so no state writes or messages
            // happen after teardown.
            fun save(update: () -> Unit, done: (String?) -> Unit) = SyncControlEdits.submit(
                context,
                { error -> if (isAttachedToWindow) done(error) },
                false,
                update
            )

            SharedAndroidTheme(column) {
                val sectionStyle = MaterialTheme.typography.bodySmall.copy(color = MaterialTheme.colorScheme.primary)
                // Bumping the revision rebuilds the body so rolled-back values are shown again.
                key(revision) {
                    // For the interval step, the new hours come from the stored value inside the
                    // update and are clamped to 0..24, so 23 plus 2 stores 24. On success only
                    // intervalHours is patched, and on failure the shown value stays as it was.
                    SyncSettingsBody(
                        values = values,
                        onEnabled = { next ->
                            if (DeviceSync.folderAccessAllowed) {
                                // Enabling uses DeviceSync.setEnabled rather than save, and
                                // afterwards rereads the whole snapshot whether or not it failed.
                                DeviceSync.setEnabled(context, next) { error ->
                                    if (isAttachedToWindow) {
                                        values = readSyncSettings()
                                        error?.let { context.showMessage(it) }
                                    }
                                }
                            } else onProRequired()
                        },
                        onAppOpen = { next ->
                            save({ SyncSchedule.setWhenAppOpens(context, next) }) { error ->
                                values = readSyncSettings()
                                // Rereading everything here means the toggle shows the stored
                                // value even after a failed save.
                                error?.let { context.showMessage(it) }
                            }
                        },
                        onIntervalStep = { delta ->
                            save(
                                { SyncSchedule.setHours(context, (SyncSchedule.hours(context) + delta).coerceIn(0, 24)) }
                            ) { error ->
                                if (error == null) values = values.copy(intervalHours = SyncSchedule.hours(context))
                                else context.showMessage(error)
                            }
                        },
                        onDefaults = { options ->
                            val saveId = ++defaultSave
                            values = values.copy(defaults = options)
                            save({
                                // The defaults write, the pairing notice and the refresh all run
                                // inside one submitted update, so a failure in any of them reports
                                // one error.
                                DeviceSync.configure(context) { SyncFolderEdits.saveDefaults(it, options) }
                                SyncPairing.notifyChanged()
                                SyncPairing.refresh(context)
                            }) { error ->
                                // Only a failure of the latest save rolls the defaults back.
                                if (saveId == defaultSave && error != null) {
                                    // Example: saves 1 and 2 are sent, and save 1 fails after save
                                    // 2 has started. Its saveId is 1 while defaultSave is 2, so
                                    // the value from save 2 stays on screen.
                                    values = values.copy(defaults = readSyncSettings().defaults)
                                    revision++
                                    context.showMessage(error)
                                }
                            }
                        },
                        onPrivateNotifications = { next ->
                            if (!DeviceSync.accessAllowed) onProRequired()
                            else save({
                                // Writes the same pushEnabled key that readSyncSettings reads,
                                // then starts or stops push to match.
                                DeviceSync.store.update { json -> json.put("pushEnabled", next) }
                                if (next) DeviceSync.start(context) else SyncPush.stop()
                            }) { error ->
                                values = values.copy(privateNotifications = readSyncSettings().privateNotifications)
                                // Only privateNotifications is reloaded, so unsaved changes to
                                // other fields are kept.
                                error?.let { context.showMessage(it) }
                            }
                        },
                        defaultsEnabled = !syncRunning,
                        headingStyle = sectionStyle
                    ) {
                        // The counter is in 15-second units: 3 gives 45 and shows "Retry after 45
                        // seconds", while 5 gives 75 and shows "Retry after 1m 15s".
                        val interval = (retry * 15).let { when {
                            it < 60 -> "Retry after $it seconds"
                            else -> "Retry after ${it / 60}m ${it % 60}s"
                        } }
                        val typography = MaterialTheme.typography.bodyLarge.copy(color = MaterialTheme.colorScheme.onSurface)
                        Text(
                            "Connection retries",
                            Modifier.padding(top = 16.dp, bottom = 4.dp),
                            style = sectionStyle
                        )
                        // The bounds 1 and 240 units allow delays from 15 seconds to 60 minutes.
                        IntervalStepper(
                            interval,
                            retry,
                            1,
                            240,
                            true,
                            "Decrease connection retry delay",
                            "Increase connection retry delay",
                            typography,
                            typography.copy(color = MaterialTheme.colorScheme.onSecondary),
                            MaterialTheme.colorScheme.secondary
                        ) { delta ->
                            save({
                                // The step is applied to the stored value, not the on-screen
                                // counter. For example, 600 seconds is 40 units, and plus 1 gives
                                // 41, which stores 615 seconds.
                                val next = ((SyncRetry.seconds(context) / 15) + delta).coerceIn(1, 240)
                                SyncRetry.set(context, next * 15)
                            }) { error ->
                                retry = SyncRetry.seconds(context) / 15
                                // By this point retry has already been reread from storage,
                                // whatever the outcome, so the stepper shows the saved value; a
                                // message appears only on failure.
                                error?.let { context.showMessage(it) }
                            }
                        }
                        Text(
                            "After a connection drops, automatic retries wait this long. Refresh retries immediately.",
                            Modifier.padding(vertical = 8.dp),
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
        }
    }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

    column.addView(ComposeView(context).apply {
        id = View.generateViewId()
        setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
        // SyncPush.authorized is called during composition rather than observed, so a later change
        // shows only if this content composes again.
        setContent { SharedAndroidTheme(column) { SyncSettingsNavigation(SyncPush.authorized(context), onOpen) } }
    }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
}
