/*
 * Classifies an album's filesystem path as app-owned, a caller-mapped removable kind, SD card or
 * device storage, checking in that order so the first match wins. Paths and roots compare
 * case-insensitively with trailing slashes dropped.
 */
package app.obvoto.shared.controls

private val androidVolume = Regex(
    "^/storage/[0-9a-f]{4}-[0-9a-f]{4}(?:/.*)?$",
    RegexOption.IGNORE_CASE,
)

/**
 * A boundary at "/" is required, so "/storage/ab" matches "/storage/ab/x" but not "/storage/abc".
 */
private fun under(path: String, root: String): Boolean =
    path.equals(root, true) || path.startsWith("$root/", true)

fun androidAlbumStorageKind(
    path: String,
    appRoots: List<String>,
    removableRoots: Map<String, AlbumStorageKind>,
): AlbumStorageKind {
    val normalized = path.trimEnd('/')
    if (appRoots.any { under(normalized, it.trimEnd('/')) }) return AlbumStorageKind.OBVOTO
    // The first matching entry in the map's iteration order decides when several removable roots
    // overlap.
    removableRoots.entries.firstOrNull { under(normalized, it.key.trimEnd('/')) }?.let {
        return it.value
    }
    return when {
        androidVolume.matches(normalized) || under(normalized, "/mnt/chromeos/removable") ||
            under(normalized, "/storage/removable") || under(normalized, "/mnt/media_rw") ->
            AlbumStorageKind.SD_CARD
        else -> AlbumStorageKind.DEVICE
    }
}
