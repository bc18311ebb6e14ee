/*
 * Decides whether a received file may land in a destination folder, and whether the receiver may
 * recycle there, using the folder's invitation receipt.
 */
package app.iso.gk.sync

/** Admission check for a file addressed to one receiving folder. */
object SyncReceivingConsent {
    /**
     * A null receipt admits the file; otherwise it must name this exact destination with status
     * "accepted".
     */
    fun allows(destination: String, receipt: Receipt?): Boolean = receipt?.destination == null ||
        (receipt.destination == destination && receipt.status == "accepted")

    data class Receipt(val destination: String, val status: String, val mode: String = "", val twoWayDeletion: Boolean = false)

    /**
     * A null receipt or a mode mismatch refuses; otherwise SyncPlan.receiverCanRecycle decides.
     */
    fun canRecycle(destination: String, mode: String, receipt: Receipt?): Boolean = receipt?.mode == mode &&
        SyncPlan.receiverCanRecycle(mode, allows(destination, receipt), receipt.twoWayDeletion)
}
