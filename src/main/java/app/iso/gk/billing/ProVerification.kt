/*
 * Posts a purchase token as JSON to a verification endpoint on the IO dispatcher and turns the
 * reply into a ProGrant. The call requires configured, a 200 reply and a bounded response body. It
 * also checks the package and product fields before handing the reply's status and times to
 * verifiedGrant. Every failure surfaces as an exception, so callers must catch them.
 */
package app.iso.gk.billing

import android.os.SystemClock
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class ProVerification {
    val configured: Boolean get() = ""
        .startsWith("https://")

    suspend fun verify(token: String): ProGrant = withContext(Dispatchers.IO) {
        // This throws before any connection is opened.
        check(configured) { "Purchase verification is not configured yet." }
        val url = URL("")
        val connection = url.openConnection() as HttpURLConnection
        try {
            // A redirect response fails the 200 check below instead of being followed.
            connection.instanceFollowRedirects = false
            connection.requestMethod = "POST"
            connection.connectTimeout = 15_000
            connection.readTimeout = 20_000
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use {
                it.write(JSONObject().put("purchaseToken", token).toString().toByteArray())
            }
            check(connection.responseCode == HttpURLConnection.HTTP_OK) {
                "Google purchase verification is temporarily unavailable. Try Restore purchases."
            }
            val body = connection.inputStream.use { stream ->
                val buffer = CharArray(16_384)
                var total = 0
                stream.bufferedReader().use { reader ->
                    while (total < buffer.size) {
                        val read = reader.read(buffer, total, buffer.size - total)
                        if (read < 0) break
                        total += read
                    }
                }
                // A body that fills the buffer is rejected, so the largest accepted body is 16,383
                // chars.
                check(total < buffer.size) { "Verification response too large" }
                String(buffer, 0, total)
            }
            val json = JSONObject(body)
            check(
                json.getString("packageName") == "com.obvoto.app" &&
                    json.getString("productId") == "obvoto_pro"
            ) { "Check failed." }
            // The elapsed-realtime reading is taken after the network call, next to the server
            // time it accompanies.
            verifiedGrant(
                ProStatus.valueOf(json.getString("status")),
                json.getLong("expiresAtMs"),
                json.getLong("serverNowMs"),
                SystemClock.elapsedRealtime(),
            )
        } finally {
            // This runs on success and after every failed check.
            connection.disconnect()
        }
    }
}
