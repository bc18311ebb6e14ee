package app.iso.gk.utils

object BackupMediaPaths {
    // Maps a saved emulated-storage or /sdcard path onto the current storage root.
    // Paths with "." or ".." segments are only tried as saved.
    fun candidates(saved: String, currentRoot: String): List<String> {
        val relative = Regex("""/storage/emulated/[0-9]+/(.+)""").matchEntire(saved)?.groupValues?.get(1)
            ?: if (saved.startsWith("/sdcard/")) saved.removePrefix("/sdcard/") else return listOf(saved)
        if (relative.split('/').any { it == ".." || it == "." }) return listOf(saved)
        return listOf(saved, "${currentRoot.trimEnd('/')}/$relative").distinct()
    }
}
