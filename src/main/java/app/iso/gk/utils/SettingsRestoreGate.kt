/*
 * Holds one process-wide AtomicBoolean, starting false, that any thread can read or set.
 */
package app.iso.gk.utils

import java.util.concurrent.atomic.AtomicBoolean

internal object SettingsRestoreGate {
    val active = AtomicBoolean(false)
}
