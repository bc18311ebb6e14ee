package app.iso.gk.sync

/** Pairing uses an explicit Tailscale host first, then Wi-Fi, then the internet relay.
 * The relay is only allowed when both the invitation and the account authorization permit it. */
internal object SyncPairingRoute {
	data class Route(val transport: String, val host: String)

	/**
	 * A Tailscale route never relays.
	 */
	fun mayRelay(transport: String, invitationOffersRelay: Boolean, authorized: Boolean): Boolean =
		transport in setOf("WIFI", "INTERNET") && invitationOffersRelay && authorized

	/**
	 * Wi-Fi needs the relay only without a local endpoint.
	 */
	fun requiresRelay(transport: String, localEndpointAvailable: Boolean): Boolean =
		transport == "INTERNET" || (transport == "WIFI" && !localEndpointAvailable)

	/**
	 * Tailscale beats Wi-Fi even when both are present. Without either, only an authorized account
	 * gets an internet route.
	 */
	fun choose(wifi: String?, explicitTailscale: String?, internetAuthorized: Boolean): Route {
		explicitTailscale?.let { return Route("TAILSCALE", it) }
		wifi?.let { return Route("WIFI", it) }
		if (!internetAuthorized) throw IllegalStateException(
			"Sign in to your Lumora account for mobile pairing, or connect to Wi-Fi.")
		return Route("INTERNET", "peer")
	}
}
