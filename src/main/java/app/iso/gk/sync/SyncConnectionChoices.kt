/*
 * Lists the selectable sync transports with their labels and maps stored transport ids back to a
 * valid choice. folderOptions puts an empty id, meaning the device default, ahead of the
 * transports.
 */
package app.iso.gk.sync

object SyncConnectionChoices {
    data class Choice(val id: String, val label: String)

    val items = listOf(
        Choice("WIFI", "Wi-Fi / hotspot"), Choice("INTERNET", "Internet / cellular"),
        Choice("TAILSCALE", "Tailscale"), Choice("BLUETOOTH", "Bluetooth")
    )
    /**
     * Depends on Bluetooth staying last in items.
     */
    val bluetooth = items.last()
    val folderOptions = listOf(Choice("", "Use device default")) + items

    fun statusLabel(value: String) = when (value) {
        "TAILSCALE" -> "Tailscale · remote"; "BLUETOOTH" -> "Bluetooth · nearby"
        "INTERNET" -> "Internet · direct peer-to-peer"; else -> "Wi-Fi / hotspot · nearby"
    }
    fun allowsFolderOverride(value: String): Boolean = folderOptions.any { it.id == value }
    /**
     * Prefers a known default, then a known transport, else WIFI. For example, restored("X",
     * "BLUETOOTH") returns "BLUETOOTH".
     */
    fun restored(defaultTransport: String?, transport: String?): String =
        items.firstOrNull { it.id == defaultTransport }?.id
            ?: items.firstOrNull { it.id == transport }?.id
            ?: "WIFI"
}
