/*
 * Fetches short update highlights for a version code and validates them. fetch downloads a capped
 * body over a client with short timeouts, then passes the text to parse. parse throws on any rule
 * broken, and fetch turns that or any network failure into an empty list.
 */
package app.iso.gk.release

import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit

object UpdateHighlights {
    private const val MAX_BYTES = 16 * 1024
    /**
     * Redirects are not followed, and a whole call is capped at four seconds.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(3, TimeUnit.SECONDS)
        .readTimeout(3, TimeUnit.SECONDS)
        .callTimeout(4, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()

    fun parse(text: String, version: Int): List<String> {
        // Compares the character count of the decoded text against the byte limit.
        require(text.length <= MAX_BYTES)
        val root = JSONObject(text)
        require(root.getInt("versionCode") == version)
        val values = root.getJSONArray("highlights")
        // Needs between one and four entries, each trimmed to a non-empty string of at most 120
        // characters with no control characters.
        require(values.length() in 1..4)
        return (0 until values.length()).map { index ->
            values.getString(index).trim().also { value ->
                require(value.isNotEmpty() && value.length <= 120 &&
                    value.none(Char::isISOControl))
            }
        }
    }

    /**
     * execute blocks the calling thread, and runCatching maps any exception, including a failed
     * require or check, to an empty list.
     */
    fun fetch(version: Int): List<String> = runCatching {
        require(version > 0)
        client.newCall(Request.Builder()
            .url("https://app.example/updates/android/$version.json")
            .build()).execute().use { response ->
                check(response.isSuccessful)
                val body = response.body ?: error("Missing release notes")
                val bytes = body.byteStream().use { input ->
                    val output = ByteArrayOutputStream()
                    val buffer = ByteArray(1024)
                    // Reads at most MAX_BYTES + 1 bytes, e.g. 16385, so an oversized body fails
                    // the size check below without reading the rest of it.
                    while (output.size() <= MAX_BYTES) {
                        val count = input.read(buffer, 0,
                            minOf(buffer.size, MAX_BYTES + 1 - output.size()))
                        if (count < 0) break
                        output.write(buffer, 0, count)
                    }
                    output.toByteArray()
                }
                check(bytes.size <= MAX_BYTES)
                parse(bytes.toString(Charsets.UTF_8), version)
            }
    }.getOrDefault(emptyList())
}
