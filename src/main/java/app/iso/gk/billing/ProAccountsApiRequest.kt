/*
 * Sends one request to the pro account server and returns its JSON reply, or throws
 * IllegalStateException with a user-facing message when the status is outside 200..299. Passing a
 * body makes it a JSON POST; otherwise the connection's default method is used. The connection is
 * disconnected on every exit path, including thrown errors.
 */
package app.iso.gk.billing

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

internal suspend fun proAccountsApiRequest(
    path: String,
    auth: Boolean,
    body: JSONObject? = null,
): JSONObject {
    val url = URL("https://billing.example/pro$path")
    val conn = url.openConnection() as HttpURLConnection
    try {
        conn.apply {
            // A 3xx reply is not followed, so it lands in the error branch.
            instanceFollowRedirects = false
            connectTimeout = 15000
            readTimeout = 25000
            if (auth) setRequestProperty("Authorization", "Bearer ${ProAccounts.account?.optString("accessToken") ?: ""}")
        }
        if (body != null) {
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        }
        val code = conn.responseCode
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        // Reads one byte past the limit so an oversized response can be detected.
        val raw = stream?.use { it.proReadBounded(32 * 1024 + 1) } ?: ByteArray(0)
        check(raw.size <= 32 * 1024) { "Account response too large" }
        // An empty or unparseable body becomes an empty object instead of throwing.
        val obj = runCatching { JSONObject(String(raw, Charsets.UTF_8)) }.getOrDefault(JSONObject())
        if (code !in 200..299) {
            val detail = obj.optString("detail")
            throw IllegalStateException(
                when (code) {
                    401 -> "Please sign in to your licensed account again."
                    404, 503 -> "Pro account linking is not available on the server yet. Please try again later."
                    else -> detail.takeIf { it.length in 1..240 }
                        ?: "Account verification could not finish. Please try again."
                },
            )
        }
        return obj
    } finally {
        conn.disconnect()
    }
}
