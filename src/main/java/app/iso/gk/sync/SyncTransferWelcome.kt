/*
 * Models the receiving device's reply to a sync hello. advertised builds the map a receiver sends,
 * read parses such a map, and the require methods turn missing capabilities into
 * SyncTransferCompatibilityException before a sender relies on them. A rejected reply carries a
 * Rejection name, which requireAccepted maps back to its message.
 */
package app.iso.gk.sync

internal class SyncTransferWelcome private constructor(private val folderBatches: Boolean, private val fileTrace: Boolean, private val destinationRoot: String, private val emptyFolderCleanup: Boolean, private val riskConsent: Boolean, val quickSend: Boolean, val directoryCreation: Boolean, private val peerChunkLimit: Int) {
    /**
     * Checks run in order, so the first missing capability picks the message; only after all of
     * them pass is the reported root validated and returned.
     */
    fun requireFolder(deleteEmpty: Boolean): String {
        if (!folderBatches) throw SyncTransferCompatibilityException("Update obvoTo on the receiving device for folder-batch sync")
        if (deleteEmpty && !emptyFolderCleanup) throw SyncTransferCompatibilityException("Update obvoTo on the receiving device to clean up empty subfolders")
        if (!fileTrace || destinationRoot.isBlank()) throw SyncTransferCompatibilityException("Update the receiving app and accept the folder so it can report exact file destinations")
        SyncFileReceipt.requireRoot(destinationRoot)
        return destinationRoot
    }

    fun requireRiskApproval() {
        if (!riskConsent) throw SyncTransferCompatibilityException("Update the paired app to approve incoming scripts and apps")
    }

    /**
     * Uses the smaller of the two limits. For example, a peer advertising 65,536 with the default
     * local 524,288 gives 65,536.
     */
    fun chunkLimit(localLimit: Int = 524_288): Int {
        require(localLimit in 1..524_288) { "Invalid local Sync chunk limit" }
        return minOf(peerChunkLimit, localLimit)
    }

    enum class Rejection(val message: String) {
        PEER_IDENTITY("The receiving device could not verify this saved pairing."),
        PEER_CONFIGURATION("The receiving device could not load this pairing's settings."),
        DESTINATION("The receiving device could not open the accepted Sync folder."),
        WELCOME("The receiving device could not prepare its Sync connection.")
    }

    companion object {
        fun rejected(reason: Rejection) = mapOf("ok" to false, "welcomeRejection" to reason.name)

        fun requireAccepted(ok: Boolean, rejection: String) {
            if (ok) return
            // An unknown or missing rejection name falls back to a generic authentication message.
            throw SyncTransferCompatibilityException(Rejection.entries.firstOrNull { it.name == rejection }?.message ?: "Pair authentication failed")
        }

        /**
         * Numeric capabilities count as present at 1 or more. A missing chunkBytes defaults to
         * 65,536, and out-of-range values are clamped, so 1,000,000 becomes 524,288.
         */
        fun read(text: (String) -> String, flag: (String) -> Boolean, number: (String, Long) -> Long) =
            SyncTransferWelcome(
                folderBatches = flag("folderBatches"),
                fileTrace = flag("fileTrace"),
                destinationRoot = text("folderPath"),
                emptyFolderCleanup = number("emptyFolderCleanup", 0) >= 1L,
                riskConsent = number("riskConsent", 0) >= 1L,
                quickSend = flag("quickSend"),
                directoryCreation = flag("directoryCreation"),
                peerChunkLimit = number("chunkBytes", 65_536L)
                    .coerceIn(1L, 524_288L).toInt())

        /**
         * Advertises every capability as enabled, using the same keys and numeric encodings that
         * read expects.
         */
        fun advertised(destinationRoot: String, chunkLimit: Int): Map<String, Any?> {
            require(chunkLimit in 1..524_288) { "Invalid local Sync chunk limit" }
            return mapOf(
            "folderBatches" to true, "fileTrace" to true, "folderPath" to destinationRoot, "emptyFolderCleanup" to 1,
            "riskConsent" to 1, "quickSend" to true, "directoryCreation" to true, "chunkBytes" to chunkLimit)
        }
    }
}
