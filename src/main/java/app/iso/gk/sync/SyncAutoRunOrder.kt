/*
 * Chooses the next peer to auto-sync, trying the preferred peer first and then the others in list
 * order, and returns the first online peer whose folder list is not empty.
 */
package app.iso.gk.sync

object SyncAutoRunOrder {
  data class DeviceRun(
    val peerId: String,
    val mappingIds: List<String>,
  )

  fun next(
    peers: List<String>,
    preferred: String,
    online: Set<String>,
    folders: (String) -> List<String>,
  ): SyncRunEligibility.Key? =
    nextBatch(peers, preferred, online, folders)
      ?.let { SyncRunEligibility.Key(it.peerId, it.mappingIds.first()) }

  fun nextBatch(
    peers: List<String>,
    preferred: String,
    online: Set<String>,
    folders: (String) -> List<String>,
  ): DeviceRun? {
    // Preferred counts only if it is in peers, and blank ids are dropped. For example, with peers
    // [a, b], preferred b, both online and folders(b) empty, a is chosen.
    val ordered = listOfNotNull(preferred.takeIf { it.isNotBlank() && it in peers }) +
      peers.filter { it.isNotBlank() && it != preferred }
    return ordered.distinct()
      .firstNotNullOfOrNull { peerId ->
        if (peerId !in online) return@firstNotNullOfOrNull null
        // The folders lookup runs only for online peers.
        folders(peerId).takeIf(List<String>::isNotEmpty)?.let { DeviceRun(peerId, it) }
      }
  }
}
