/*
 * Validates backup zip entry names against a fixed list or a content-hash asset path, and rejects
 * negative sizes.
 */
package app.iso.gk.utils

/** Allowed backup zip entry names and size checks. */
object BackupFilePolicy {
    val entries: Set<String> = setOf(
        "manifest.json", "preferences.json",
        "favorites.jsonl", "collections.json", "media.jsonl",
        "scans.jsonl", "duplicate-activity.jsonl", "fingerprints.jsonl",
        "tools-note.jsonl", "tools-todo.jsonl", "tools-voice.jsonl"
    )

    fun validate(name: String, bytes: Long) {
        // The asset pattern needs exactly 64 lowercase hex characters after "assets/", so
        // uppercase or shorter names are rejected; failures throw IllegalArgumentException.
        require(entries.contains(name) || Regex("assets/[0-9a-f]{64}").matches(name)) {
            "Unrecognized backup entry"
        }
        // Zero is accepted and no upper limit is applied here.
        require(bytes >= 0) { "Invalid backup size" }
    }
}
