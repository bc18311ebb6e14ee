/*
 * Maps a saved transfer-mode name to this device's view of the pair: which end, local or cloud,
 * sends first, and what label and role each end shows. An unknown or hidden mode leaves no
 * transfer, and the label says it is waiting.
 */
package app.iso.gk.sync

/**
 * Converts the stable transfer mode into concrete devices for this participant.
 */
internal class SyncFolderEndpoints private constructor(
    mode: String,
    private val cloudIsLocal: Boolean
) {
    data class Endpoint(
        val local: Boolean,
        val cloud: Boolean,
        val first: Boolean,
        val role: String
    )

    /**
     * A name that matches no mode gives null, so the fallbacks below apply.
     */
    private val transfer = SyncPlan.Mode.entries.firstOrNull { it.name == mode }
    private val firstIsLocal = transfer?.localEndpointFirst(cloudIsLocal) ?: cloudIsLocal
    val modeLabel: String = transfer?.forLocalDevice(!cloudIsLocal)?.label
        ?: "Waiting for Cloud mode"
    val source: Endpoint
        get() = endpoint(first = true)
    val destination: Endpoint
        get() = endpoint(first = false)

    private fun endpoint(first: Boolean): Endpoint {
        val local = if (first) firstIsLocal else !firstIsLocal
        // An end counts as the cloud one when its locality matches `cloudIsLocal`. For example,
        // with both flags true, the source is local and also the cloud end.
        return Endpoint(local, local == cloudIsLocal, first, role(first))
    }

    private fun role(first: Boolean): String = when {
        transfer == SyncPlan.Mode.TWO_WAY && first -> "Sender / receiver"
        transfer == SyncPlan.Mode.TWO_WAY -> "Receiver / sender"
        first -> "Sender"
        else -> "Receiver"
    }

    companion object {
        /**
         * Received folders have `cloudIsLocal` false, and `modeKnown` false passes an empty name,
         * which matches no mode.
         */
        fun savedFolder(mode: String, received: Boolean, modeKnown: Boolean = true) =
            SyncFolderEndpoints(mode.takeIf { modeKnown }.orEmpty(), !received)
    }
}
