/*
 * Picks one of four pairing approval states from the device's role and the receiver's acceptance;
 * each state fixes whether approval is allowed, any waiting message and the dismiss label.
 */
package app.obvoto.shared.screens

enum class SyncPairApproval(
    val canApprove: Boolean,
    val status: String?,
    val dismissLabel: String,
) {
    SENDER_WAITING(false, "Waiting for the receiving device to accept the matching code.", "Not now"),
    SENDER_READY(true, null, "Not now"),
    RECEIVER_READY(true, null, "Close"),
    RECEIVER_WAITING(false, "Waiting for sender confirmation.", "Close");

    companion object {
        fun current(
            inviting: Boolean,
            receiverAccepted: Boolean,
        ): SyncPairApproval =
            if (inviting) {
                if (receiverAccepted) SENDER_READY else SENDER_WAITING
            } else {
                // For the receiver, having accepted means waiting on the sender, so approval is
                // turned off.
                if (receiverAccepted) RECEIVER_WAITING else RECEIVER_READY
            }
    }
}
