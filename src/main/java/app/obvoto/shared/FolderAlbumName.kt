/*
 * Returns a usable label, else the last segment of the folder path ("/a/b/" gives "b"), else
 * "Unknown".
 */
package app.obvoto.shared

fun folderAlbumName(label: String?, folderPath: String?): String {
    label?.takeIf { it.isNotBlank() && it != "Unknown" && it != "<unknown>" }?.let { return it }
    val folderName = folderPath
        ?.trimEnd('/')
        ?.substringAfterLast('/')
        ?.takeIf { it.isNotBlank() }
    return folderName ?: "Unknown"
}
