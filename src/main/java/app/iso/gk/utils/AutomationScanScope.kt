/*
 * Maps a file path to a scan scope made of its storage volume root plus its first two folder
 * levels, or null when the path is not that deep or lies outside /storage.
 */
package app.iso.gk.utils

import java.io.File

internal object AutomationScanScope {
    fun topLevel(path: String): String? {
        val normalized = File(path).toPath().normalize().toString().trimEnd('/')
        val root = Regex("^/storage/emulated/[0-9]+/").find(normalized)?.value
            ?: Regex("^/storage/(?!emulated/)[^/]+/").find(normalized)?.value
            ?: return null
        val parts = normalized.removePrefix(root).split('/').filter(String::isNotBlank)
        // For example, "/storage/emulated/0/DCIM/Camera/x.jpg" gives
        // "/storage/emulated/0/DCIM/Camera", while "/storage/emulated/0/DCIM" gives null.
        return if (parts.size < 2) null else root + parts.take(2).joinToString("/")
    }
}
