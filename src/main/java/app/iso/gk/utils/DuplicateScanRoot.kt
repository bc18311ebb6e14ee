/*
 * Suspending wrapper that stops device sync through DeviceSync.
 */
package app.iso.gk.utils

import app.iso.gk.sync.DeviceSync

internal suspend fun stopDeviceSync() {
    DeviceSync.stop()
}
