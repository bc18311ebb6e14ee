/*
 * Keeps a Google-linked account and its server-verified pro grant in one process-wide object.
 * install creates the account store and lease cache and starts a restore; signIn trades a Google
 * ID token for an account record, and updateGrant turns the /entitlement reply into a ProGrant
 * that is cached, published and used to authorize sync. The mutex serializes every change to
 * account, grant and lastCheck. updateGrant takes no lock itself, so it is only called from inside
 * withLock.
 */
package app.iso.gk.billing

import android.app.Activity
import android.app.Application
import android.content.MutableContextWrapper
import android.os.SystemClock
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

object ProAccounts {
    private const val BASE = "https://billing.photoviewer.example/pro"
    /**
     * SupervisorJob keeps one failed launched refresh from cancelling the scope and later
     * launches.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    internal val mutex = Mutex()
    /**
     * Volatile because refresh and the email getters read this outside the mutex.
     */
    @Volatile internal var account: JSONObject? = null
    /**
     * Elapsed-realtime milliseconds of the last successful entitlement check; 0 forces the next
     * refresh to run.
     */
    internal var lastCheck = 0L
    internal var app: Application? = null
    internal var store: ProAccountStore? = null
    internal var cache: ProLeaseCache? = null
    var permanent = false
        internal set
    val email: String get() = account?.optString("email").orEmpty()
    internal val accountBinding: String get() = account?.optString("accountBinding").orEmpty()

    fun install(application: Application) {
        // Repeated calls return here, so the store, cache and lifecycle callbacks are created only
        // once.
        if (this.app != null) return
        this.app = application
        store = ProAccountStore(application)
        cache = ProLeaseCache(application, "linked-pro-lease", "obvoto.linked.pro.lease.v1")
        scope.launch { restoreProAccounts() }
        application.registerActivityLifecycleCallbacks(ProAccountsLifecycleCallbacks())
    }

    /**
     * Network work runs on IO; auth is false for endpoints used before an account exists.
     */
    private suspend fun api(path: String, body: JSONObject? = null, auth: Boolean = true): JSONObject =
        withContext(Dispatchers.IO) { proAccountsApiRequest(path, auth, body) }

    suspend fun signIn(activity: Activity) {
        val config = api("/config", auth = false)
        val clientId = config.optString("googleClientId")
        if (clientId.isBlank()) error("Google account linking is not configured on the server yet.")
        // The challenge supplies the nonce bound into the Google token and a challenge value
        // echoed back to /sign-in.
        val challenge = api("/challenge", JSONObject(), auth = false)
        val option = GetSignInWithGoogleOption.Builder(clientId)
            .setNonce(challenge.getString("nonce")).build()
        val response = try {
            val credentialManager = CredentialManager.create(activity)
            val credentialActivity = MutableContextWrapper(activity)
            val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
            credentialManager.getCredential(credentialActivity, request)
        } catch (error: NoCredentialException) {
            throw IllegalStateException(
                "No Google sign-in credential is available. Check that your Google account is signed in on this device, then try again. If it still fails, contact support.",
                error,
            )
        }
        val credential = response.credential as? CustomCredential
            ?: error("Choose a Google account to continue.")
        if (credential.type != GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) error("Choose a Google account to continue.")
        val idToken = GoogleIdTokenCredential.createFrom(credential.data).idToken
        val json = api("/sign-in", JSONObject()
            .put("provider", "google")
            .put("challenge", challenge.getString("challenge"))
            .put("idToken", idToken), auth = false)
        // The account is stored before it is set in memory, and the published grant is emptied
        // until a fresh entitlement arrives.
        mutex.withLock {
            withContext(Dispatchers.IO) { storeVerifiedProAccount(json) }
            account = json
            permanent = false
            ProAccess.publishLinked(ProGrant())
            lastCheck = 0
        }
        // Called after the lock is released because Mutex is not reentrant, so calling it inside
        // withLock would suspend forever.
        refreshNow()
    }

    suspend fun signOut() {
        mutex.withLock {
            // Sync authorization, stored account and cached grant are cleared before the in-memory
            // state.
            withContext(Dispatchers.IO) { signOutBlock() }
            account = null
            permanent = false
            lastCheck = 0
            ProAccess.publishLinked(ProGrant())
            app?.let { CredentialManager.create(it).clearCredentialState(ClearCredentialStateRequest()) }
        }
    }

    private suspend fun updateGrant() {
        if (account == null) return
        val json = api("/entitlement")
        val licenses = json.optJSONArray("licenseIds")
        val licenseIds = buildList {
            // A missing array gives zero iterations, and blank ids are skipped.
            for (index in 0 until (licenses?.length() ?: 0)) {
                val id = licenses?.optString(index).orEmpty()
                if (id.isNotBlank()) add(id)
            }
        }
        // Duplicates count once: ["a","a","b"] gives 2; an empty list gives 0, raised to 1 below.
        val seats = licenseIds.distinct().size
        val grant = verifiedGrant(
            ProStatus.valueOf(json.getString("status")),
            json.getLong("expiresAtMs"),
            json.getLong("serverNowMs"),
            SystemClock.elapsedRealtime(),
        ).copy(seatCount = seats.coerceAtLeast(1))
        // The order is cache write on IO, publish on main, then sync authorization, whose failure
        // is caught in a Result and does not fail the update.
        withContext(Dispatchers.IO) { updateGrantWriteBlock(grant) }
        withContext(Dispatchers.Main.immediate) { updateGrantLogBlock(json, grant) }
        withContext(Dispatchers.IO) { updateGrantAuthorizeBlock() }
    }

    /**
     * Re-checks at most every 300000 ms (five minutes): lastCheck 1000000 at now 1250000 is 250000
     * old, so nothing launches.
     */
    fun refresh() { if (account != null && (lastCheck <= 0 || SystemClock.elapsedRealtime() - lastCheck >= 300_000L)) scope.launch { refreshProAccounts() } }
    suspend fun refreshNow() = mutex.withLock { updateGrant() }

    suspend fun redeem(code: String) = mutex.withLock {
        if (account == null) error("Sign in to your licensed account first.")
        // The reply body is unused; the grant is refetched to pick up the redeemed license.
        api("/redeem", JSONObject().put("code", code.trim()))
        updateGrant()
    }

    suspend fun createCode(): String = mutex.withLock {
        if (account == null) error("Sign in to your licensed account first.")
        val entitlement = api("/entitlement")
        // Throws if licenseIds is absent; only the first license gets a code.
        val licenseIds = entitlement.getJSONArray("licenseIds")
        if (licenseIds.length() <= 0) error("Restore your original purchase first.")
        val json = api("/codes", JSONObject().put("licenseId", licenseIds.getString(0)))
        json.getString("code")
    }

    internal suspend fun registerPurchase(token: String): Boolean = mutex.withLock {
        // Returns false without any network call when no account is signed in.
        if (account == null) return@withLock false
        api("/purchase", JSONObject().put("receipt", token))
        updateGrant()
        return@withLock ProAccess.linkedActive
    }
}

/** Reads at most [limit] bytes from the stream. */
@Throws(IOException::class)
fun InputStream.proReadBounded(limit: Int): ByteArray {
    // A limit of 0 skips the loop and returns an empty array.
    require(limit >= 0) { "Response limit must not be negative" }
    val output = ByteArrayOutputStream(minOf(limit, 4096))
    val buffer = ByteArray(minOf(limit, 4096))
    while (output.size() < limit) {
        // Each request asks for no more than the bytes still allowed, so the output never exceeds
        // limit.
        val n = read(buffer, 0, minOf(buffer.size, limit - output.size()))
        if (n < 0) break
        if (n != 0) {
            output.write(buffer, 0, n)
            continue
        }
        // A zero-length read makes no progress; fall back to reading a single byte.
        val value = read()
        if (value < 0) break
        output.write(value)
    }
    return output.toByteArray()
}
