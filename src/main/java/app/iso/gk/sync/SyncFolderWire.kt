package app.iso.gk.sync

// The wire shapes of the folder state machine: reply key order, when each optional field is
// emitted, and the deleteSync flag, which mirrors the mode.
object SyncFolderWire {
    // Keys of a folder reply, in wire order.
    private val replyKeys = listOf("id", "pair", "status", "destination", "localName", "revision", "mode", "deleteSync", "options")

    // A folder object as the wire shows it. Absent fields are omitted, present ones keep the
    // order above.
    fun reply(value: (String) -> Any?): Map<String, Any> = buildMap {
        // A null from value drops the key. buildMap keeps insertion order, so output always
        // follows replyKeys.
        replyKeys.forEach { key -> value(key)?.let { put(key, it) } }
    }

    /**
     * A removal carries only identity and status, none of the reply fields.
     */
    fun removed(id: String, peer: String): Map<String, Any> =
        mapOf("id" to id, "pair" to peer, "status" to "removed")

    // A destination the receive picker chooses from; path is omitted when there is none.
    fun destination(id: String, name: String, scheduleHours: Int, path: String? = null): Map<String, Any> =
        buildMap {
            put("id", id)
            put("name", name)
            put("scheduleHours", scheduleHours)
            if (path != null) put("path", path)
        }

    // An incoming offer as served on the wire; optional fields are emitted only when set.
    data class Offer(
        val id: String,
        val peer: String,
        val name: String,
        val mode: String,
        val connection: String,
        val options: SyncOptions,
        val status: String,
        val default: Boolean,
        val auto: Boolean,
        val revision: String? = null,
        val requestedDestination: String? = null,
        val retryToken: String? = null,
        val sourcePath: String? = null,
        val tool: String? = null,
    ) {
        /**
         * Every non-null field is always emitted, even when false. Only the nullable trailing
         * fields are conditional.
         */
        fun fields(): Map<String, Any> = buildMap {
            put("id", id)
            put("pair", peer)
            put("name", name)
            put("mode", mode)
            // deleteSync is derived, never stored: true only for TWO_WAY, and false for any other
            // mode.
            put("deleteSync", mode == "TWO_WAY")
            put("connection", connection)
            put("options", options.saved())
            put("status", status)
            put("default", default)
            put("auto", auto)
            revision?.let { put("revision", it) }
            requestedDestination?.let { put("requestedDestination", it) }
            retryToken?.let { put("retryToken", it) }
            sourcePath?.let { put("sourcePath", it) }
            tool?.let { put("tool", it) }
        }
    }
}
