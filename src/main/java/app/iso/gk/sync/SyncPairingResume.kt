package app.iso.gk.sync

/** Decides whether pairing work should resume: a paired connection is available, a join is still
 * running, or a copied invitation has not yet expired. */
internal object SyncPairingResume {
	/**
	 * Bounds are strict: with now = 100, joiningUntil = 100 no longer counts.
	 */
	fun needed(
		now: Long,
		pairedConnectionAvailable: Boolean,
		joiningUntil: Long?,
		invitationUntil: Long?,
		invitationCopied: Boolean
	): Boolean = pairedConnectionAvailable ||
		(joiningUntil != null && joiningUntil > now) ||
		(invitationCopied && invitationUntil != null && invitationUntil > now)
}
