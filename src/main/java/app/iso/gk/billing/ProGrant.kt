package app.iso.gk.billing

/** Pro entitlement state. Only [status] + [validUntilElapsed] gate Pro. */
internal data class ProGrant(
    val status: ProStatus = ProStatus.FREE,
    /** Wall-clock entitlement expiry. */
    val expiresAtMs: Long = 0L,
    /** Validity limit on the elapsed-time clock. */
    val validUntilElapsed: Long = 0L,
    val simulated: Boolean = false,
    val seatCount: Int = 1,
) {
    /**
     * Pro is decided solely here: an active, canceled or grace status plus a not-yet-reached
     * [validUntilElapsed].
     */
    fun permits(nowElapsed: Long): Boolean =
        (status == ProStatus.ACTIVE || status == ProStatus.CANCELED || status == ProStatus.GRACE) &&
            nowElapsed < validUntilElapsed

}

/**
 * A grant from a verified server reply. The time left is taken on the server's clock
 * ([expiresAtMs] - [serverNowMs]) and laid onto the elapsed-time clock at [elapsedNow], so the
 * device's wall clock has no say in how long it holds.
 */
internal fun verifiedGrant(status: ProStatus, expiresAtMs: Long, serverNowMs: Long, elapsedNow: Long) = ProGrant(
    status = status,
    expiresAtMs = expiresAtMs,
    validUntilElapsed = elapsedNow + (expiresAtMs - serverNowMs).coerceAtLeast(0L),
)
