package app.iso.gk.utils

import java.net.URI

object BackupMediaAliases {
    private data class Reference(val volume: String, val type: String, val id: Long)

    private fun parse(raw: String): Reference? = runCatching {
        val uri = URI(raw)
        if (uri.scheme != "content" || uri.authority != "media" || uri.query != null || uri.fragment != null) {
            return@runCatching null
        }
        val path = uri.path.trim('/').split('/')
        val (volume, type) = when {
            path.size == 3 && path[1] == "file" -> path.first() to "file"
            path.size == 4 && path[2] == "media" && path[1] in setOf(
                "images",
                "video",
                "audio"
            ) -> path.first() to path[1]

            else -> return@runCatching null
        }
        val id = path.last().toLongOrNull()?.takeIf { it > 0L } ?: return@runCatching null
        Reference(volume, type, id)
    }.getOrNull()

    fun mediaId(value: String): Long? = parse(value)?.id

    fun sameFile(left: String, right: String, sourceFolder: String?): Boolean {
        val first = parse(left) ?: return false
        val second = parse(right) ?: return false
        // && binds tighter than ||, so the types must match only when neither side is "file",
        // while the ids must always match.
        if (first.id != second.id || first.type != "file" && second.type != "file" &&
            first.type != second.type
        ) return false
        if (first.volume == second.volume) return true
        val concrete = when {
            first.volume == "external" -> second.volume
            second.volume == "external" -> first.volume
            else -> return false
        }
        val folder = sourceFolder ?: return false
        // For example, external against external_primary with the folder /storage/emulated/0/DCIM
        // is a match, while the internal volume never matches external.
        return when {
            concrete == "external_primary" -> folder.matches(Regex("/storage/emulated/[0-9]+(?:/.*)?")) ||
                    folder == "/sdcard" || folder.startsWith("/sdcard/")

            concrete == "internal" -> false
            else -> folder.equals(
                "/storage/$concrete",
                true
            ) || folder.startsWith(
                "/storage/$concrete/",
                true
            )
        }
    }
}
