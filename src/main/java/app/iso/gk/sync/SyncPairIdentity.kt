/*
 * Validation guards for device pairing that throw instead of returning results: require raises
 * IllegalArgumentException for malformed input, and check raises IllegalStateException for
 * mismatched or stale state. bound is the shared core, and requireRequest, acceptance and
 * Response.verify all go through it. fresh checks a newly read invitation, confirmation blocks
 * until the receiver has accepted, and waitingForJoin reports the state between copying and use.
 */
package app.iso.gk.sync

internal object SyncPairIdentity {
    fun requireRequest(
        version: Long,
        invitation: String,
        sender: String,
        localDevice: String,
        requestedInvitation: String?,
        requestedSender: String?,
        receiver: String
    ) {
        // Only version 1 is accepted, and the invitation's sender must be this device, so anything
        // else fails here before any identity comparison.
        require(version == 1L && sender == localDevice) {
            "Pairing invitation does not belong to this device"
        }
        bound(
            invitation = invitation,
            sender = sender,
            receiver = receiver,
            actualInvitation = requestedInvitation,
            actualSender = requestedSender,
            actualReceiver = receiver
        )
    }

    fun acceptance(
        expected: Acceptance,
        actual: Acceptance
    ) {
        bound(
            expected.invitation,
            expected.sender,
            expected.receiver,
            actual.invitation,
            actual.sender,
            actual.receiver
        )
        // The key must be non-blank and equal on both sides, and the code must be exactly six
        // ASCII digits. For example, "012345" passes, while "12345" or "12 345" fails.
        check(expected.key.isNotBlank() &&
            expected.key == actual.key &&
            expected.code == actual.code &&
            actual.code.matches(Regex("[0-9]{6}"))
        ) { "Pairing code or key does not match" }
    }

    fun confirmation(
        accepted: Boolean,
        confirmed: Boolean,
        used: Boolean,
        expires: Long,
        now: Long
    ) {
        // A pairing that is confirmed or used is rejected, and so is one where now equals expires.
        // Receiver acceptance is checked only after these conditions pass.
        check(!confirmed && !used && now < expires) {
            "Pairing expired or already confirmed"
        }
        requireReceiverAcceptance(accepted)
    }

    fun requireReceiverAcceptance(accepted: Boolean) {
        check(accepted) {
            "Wait for the receiving device to press Accept after comparing the code"
        }
    }

    fun validId(value: String): Boolean =
        SyncEncryptionFingerprint.validIdentity(value)

    fun waitingForJoin(
        copied: Boolean,
        used: Boolean,
        confirmed: Boolean
    ): Boolean = copied && !used && !confirmed

    fun fresh(
        version: Long,
        invitation: String,
        sender: String,
        name: String,
        expires: Long,
        now: Long,
        used: Boolean = false,
        paired: Boolean = false
    ) {
        // The name must be 1 to 80 characters with at least one non-whitespace character.
        // Malformed input fails before the expiry and reuse checks below.
        require(
            version == 1L &&
                validId(invitation) &&
                validId(sender) &&
                name.isNotBlank() &&
                name.length <= 80
        ) { "Create a new invitation using the latest obvoTo on both devices" }
        check(now < expires) { "Invitation expired" }
        check(!used && !paired) { "Invitation already used" }
    }

    fun bound(
        invitation: String,
        sender: String,
        receiver: String,
        actualInvitation: String?,
        actualSender: String?,
        actualReceiver: String?
    ) {
        require(validId(invitation) && validId(sender)) {
            "Invalid invitation or sending device identity"
        }
        // A device cannot pair with itself, so a receiver equal to the sender is rejected.
        require(validId(receiver) && receiver != sender) {
            "Invalid receiving device identity"
        }
        // The actual values may be null, and any null fails here as a mismatch
        // (IllegalStateException) rather than as invalid input.
        check(
            invitation == actualInvitation &&
                sender == actualSender &&
                receiver == actualReceiver
        ) {
            "Pairing device identity does not match the invitation"
        }
    }

    data class Acceptance(
        val invitation: String,
        val sender: String,
        val receiver: String,
        val key: String,
        val code: String
    )

    data class Response(
        val invitation: String,
        val sender: String,
        val senderName: String,
        val receiver: String,
        val receiverName: String
    ) {
        /**
         * These keys are the same ones verify reads back, so a map built from fields() passes
         * verify against the same Response.
         */
        fun fields(): Map<String, String> = mapOf(
            "invitationId" to invitation,
            "senderDeviceId" to sender,
            "senderName" to senderName,
            "receiverDeviceId" to receiver,
            "receiverName" to receiverName
        )

        fun verify(value: (String) -> String) {
            bound(
                invitation,
                sender,
                receiver,
                value("invitationId"),
                value("senderDeviceId"),
                value("receiverDeviceId")
            )
            // Names are compared only after all three identities have matched.
            check(
                value("senderName") == senderName &&
                    value("receiverName") == receiverName
            ) { "Pairing device names do not match the invitation" }
        }
    }
}
