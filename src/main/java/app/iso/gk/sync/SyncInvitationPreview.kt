/*
 * Immutable pair of a name and a device id, compared by value.
 */
package app.iso.gk.sync

data class SyncInvitationPreview(
    val name: String,
    val deviceId: String
)
