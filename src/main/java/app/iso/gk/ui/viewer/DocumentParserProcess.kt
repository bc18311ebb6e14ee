/*
 * Reports whether the current process is isolated, using the platform check from API 28 and
 * otherwise matching the process name; any failure while reading yields false.
 */
package app.iso.gk.ui.viewer

import android.os.Build
import android.os.Process
import java.io.File
import kotlin.text.Charsets

internal object DocumentParserProcess {
    // Before API 28, the process name suffix in /proc/self/cmdline identifies the parser process.
    @Suppress("DEPRECATION")
    fun isolated(): Boolean =
        if (Build.VERSION.SDK_INT >= 28) Process.isIsolated()
        else runCatching {
            val bytes = ByteArray(256)
            val read = File("/proc/self/cmdline").inputStream().use { it.read(bytes) }
            // An empty file makes read return -1, which becomes an empty name and false; only the
            // first 256 bytes are considered.
            val name = String(bytes, 0, read.coerceAtLeast(0), Charsets.UTF_8)
                .substringBefore('\u0000')
                .substringAfter(':', "")
            name.startsWith("document_parser")
        }.getOrDefault(false)
}
