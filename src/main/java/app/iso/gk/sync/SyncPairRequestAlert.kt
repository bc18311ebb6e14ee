/*
 * Fixed title and body text for a device pairing request alert.
 */
package app.iso.gk.sync

object SyncPairRequestAlert {
    const val title = "Device pairing request"
    const val body = "Open obvoTo to compare the verification code and review the request."
}
