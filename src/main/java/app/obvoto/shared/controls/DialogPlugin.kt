/*
 * Lists the operations that post dialog notices and lets a notice title be traced back to its
 * operation and stage. Each entry has a display label, from which its start title is built.
 * Settings keys use the lowercased constant name, so PHOTO_EDIT with START gives
 * "settings.dialogs.photo_edit.start". The companion helpers pick one of two paired entries from a
 * flag, and receipt never yields DialogStage.PROGRESS.
 */
package app.obvoto.shared.controls

/**
 * An operation that posts dialog notices, with a settings key per [DialogStage].
 */
enum class DialogPlugin(val label: String) {
    SYNC("Sync"),
    SHARE("Quick Share"),
    MOVE("Move"),
    COPY("Copy"),
    DELETE("Delete"),
    SCAN("Duplicate scan"),
    AUTOMATION("Automation"),
    ORGANIZE("Auto-organize"),
    PHOTO_EDIT("Photo editing"),
    VIDEO_EDIT("Video editing"),
    CLEANUP("Empty folder cleanup"),
    BACKUP("Backup"),
    RESTORE("Restore");

    /** Settings key for this plugin/stage pair, e.g. "settings.dialogs.move.complete". */
    fun key(stage: DialogStage) = "settings.dialogs.${name.lowercase()}.${stage.name.lowercase()}"

    /**
     * Start titles are the label plus " started", e.g. SCAN gives "Duplicate scan started";
     * receipt matches this exact text.
     */
    fun startedTitle(): String = "$label started"

    companion object {
        /**
         * An automated scan reports under AUTOMATION rather than SCAN; likewise transfer maps a
         * move to MOVE and anything else to COPY.
         */
        fun scan(automated: Boolean) = if (automated) AUTOMATION else SCAN
        fun transfer(move: Boolean) = if (move) MOVE else COPY

        /**
         * Returns the plugin and stage whose notice title is [title]: a "started" title maps to
         * [DialogStage.START], a known completion title to [DialogStage.COMPLETE], anything else to null.
         */
        fun receipt(title: String): Pair<DialogPlugin, DialogStage>? {
            // Start titles are checked first, against every entry in declaration order. The labels
            // are all distinct, so at most one can match, and the comparison is exact and
            // case-sensitive.
            for (p in entries) {
                if (title == p.startedTitle()) return p to DialogStage.START
            }
            // Completion titles are matched literally, with several per plugin, e.g. "Delete
            // complete" and "Deletion complete" both give DELETE; a title not listed here yields
            // null.
            return when (title) {
                "Photo edit complete" -> PHOTO_EDIT to DialogStage.COMPLETE
                "Photo saved as a copy" -> PHOTO_EDIT to DialogStage.COMPLETE
                "Video edit complete" -> VIDEO_EDIT to DialogStage.COMPLETE
                "Video saved as a copy" -> VIDEO_EDIT to DialogStage.COMPLETE
                "GIF saved as a copy" -> VIDEO_EDIT to DialogStage.COMPLETE
                "Quick Share complete" -> SHARE to DialogStage.COMPLETE
                "Quick Share received" -> SHARE to DialogStage.COMPLETE
                "Folder cleanup complete" -> CLEANUP to DialogStage.COMPLETE
                "Cleanup complete" -> CLEANUP to DialogStage.COMPLETE
                "Empty folder scan complete" -> CLEANUP to DialogStage.COMPLETE
                "Auto Organize complete" -> ORGANIZE to DialogStage.COMPLETE
                "Auto-organize complete" -> ORGANIZE to DialogStage.COMPLETE
                "Scan complete" -> SCAN to DialogStage.COMPLETE
                "Duplicate scan complete" -> SCAN to DialogStage.COMPLETE
                "Automation complete" -> AUTOMATION to DialogStage.COMPLETE
                "Delete complete" -> DELETE to DialogStage.COMPLETE
                "Deletion complete" -> DELETE to DialogStage.COMPLETE
                "Move complete" -> MOVE to DialogStage.COMPLETE
                "Copy complete" -> COPY to DialogStage.COMPLETE
                "Sync complete" -> SYNC to DialogStage.COMPLETE
                "Backup complete" -> BACKUP to DialogStage.COMPLETE
                "Restore complete" -> RESTORE to DialogStage.COMPLETE
                else -> null
            }
        }
    }
}
