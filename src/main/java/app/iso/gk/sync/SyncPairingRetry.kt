/*
 * Runs each pairing attempt inside a retry loop. An attempt sends a request op for the invitation,
 * then validates identity, optionally confirms, and finally stores the request. The join
 * generation token is rechecked throughout, so a newer join cancels stale work. Each attempt
 * number is posted to the joining state so progress can be shown.
 */
package app.iso.gk.sync

import android.content.Context
import java.io.IOException
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/** Retries the request and the optional confirmation while the invitation remains valid and
 * the join generation is unchanged. */
internal suspend fun retryPairing(
	deadline: Long, token: Int, attempt: Ref.IntRef, id: String, name: String,
	c: Context, invite: JSONObject, request: JSONObject,
	confirmOnConnect: Boolean
) = SyncPairingWait.retry(deadline, { SyncPairing.now() },
	{ token == SyncPairing.joinGeneration.get() }, {
		SyncPairingWait.retryable(it is IOException, it.message)
	}, {
		attempt.element = it
		SyncPairing.joining.postValue(SyncPairing.Joining(id, name, deadline, it))
	}, { failedAttempt, error ->
		SyncDiagnostics.event("pair.connection_failed", mapOf("attempt" to failedAttempt), error)
	}, {
		DeviceSync.guard()
		if (token != SyncPairing.joinGeneration.get()) throw IllegalStateException("Pairing cancelled")
		// Sends a copy, so the op field never ends up in the stored request.
		val response = SyncPairing.call(c, invite, JSONObject(request.toString()).put("op", "request"))
		SyncPairing.validateIdentity(invite, response, SyncPairing.identity(c), request.getString("name"))
		// A non-blank requestHost from the response is recorded, while an absent or blank one
		// leaves the request unchanged.
		response.optString("requestHost").takeIf { it.isNotBlank() }
			?.let { request.put("host", it) }
		if (confirmOnConnect) {
			if (token != SyncPairing.joinGeneration.get()) throw IllegalStateException("Pairing cancelled")
			SyncPairing.confirmRequest(c, invite, request)
			request.put("accepted", true)
		}
		DeviceSync.store.update {
			// These checks run again inside the store update because the token, the deadline or
			// the join id may change during the network calls.
			if (token != SyncPairing.joinGeneration.get()) throw IllegalStateException("Pairing cancelled")
			if (SyncPairing.now() >= deadline) throw IllegalStateException("Invitation expired")
			if (it.optString("pairJoinId") != id) throw IllegalStateException("Pairing invitation changed")
			it.put("pairRequest", request)
		}
	})
