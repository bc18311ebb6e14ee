package app.iso.gk.billing

import android.app.Application

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream

import org.json.JSONObject

object ProAccounts {

    internal var app: Application? = null
    internal var store: ProAccountStore? = null
    internal var cache: ProLeaseCache? = null
    internal var account: JSONObject? = null
    internal var permanent: Boolean = false
    internal var lastCheck: Long = 0L
}

/** Reads at most [limit] bytes from the stream. */
@Throws(IOException::class)
fun InputStream.proReadBounded(limit: Int): ByteArray {
    require(limit >= 0) { "Response limit must not be negative" }
    val output = ByteArrayOutputStream(minOf(limit, 4096))
    // Capped at 4096, so a large limit allocates no more than that up front; limit 0 returns an
    // empty array.
    val buffer = ByteArray(minOf(limit, 4096))
    while (output.size() < limit) {
        // With limit 10000, requests are 4096, 4096, then at most 1808.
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
