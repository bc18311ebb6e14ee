/*
 * Maps platform strings onto a fixed set and turns null or unrecognized values into unknown before
 * choosing a label.
 */
package app.iso.gk.sync

/** Known device platform names and their display labels. */
object SyncPlatform {
    const val LOCAL = "android"
    val values = setOf("ios", "android", "macos", "windows", "unknown")
    fun normalized(value: String?) = value?.takeIf(values::contains) ?: "unknown"
    fun label(value: String?) = when (normalized(value)) {
        "android" -> "Android device"
        "ios" -> "Apple iOS device"
        "macos" -> "Mac computer"
        "windows" -> "Windows computer"
        else -> "Device platform unknown"
    }
}
