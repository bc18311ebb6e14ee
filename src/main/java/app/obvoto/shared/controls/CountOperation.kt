package app.obvoto.shared.controls

/**
 * File operations with their display labels.
 */
enum class CountOperation(val label: String) {
    MOVE("Moving"),
    COPY("Copying"),
    SYNC("Syncing"),
    DELETE("Deleting"),
    SHARE("Sharing"),
    ORGANIZE("Organizing"),
    SCAN("Scanning"),
    CLEANUP("Checking folders"),
    BACKUP("Backing up"),
    RESTORE("Restoring"),
    PHOTO_EDIT("Editing photo"),
    VIDEO_EDIT("Editing video");

    /**
     * transfer yields only MOVE or COPY. Any other operation has to be named by its constant.
     */
    companion object {
        /**
         * Transfer operation for the given [move] flag: [MOVE] when true, [COPY] when false.
         */
        fun transfer(move: Boolean): CountOperation = if (move) MOVE else COPY
    }
}
