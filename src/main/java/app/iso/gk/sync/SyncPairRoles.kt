/*
 * Works out the local cloud role from the scanner's role, and fails when the two sides disagree.
 */
package app.iso.gk.sync

object SyncPairRoles {
    /**
     * A joining device takes the scanner's role; otherwise it takes the opposite role.
     */
    fun localCloud(scannerCloud: Boolean, joining: Boolean) = if (joining) scannerCloud else !scannerCloud

    fun requireAgreement(expected: Boolean, actual: Boolean) = check(expected == actual) {
        "Pairing roles differ. Update both apps and create a new QR code."
    }
}
