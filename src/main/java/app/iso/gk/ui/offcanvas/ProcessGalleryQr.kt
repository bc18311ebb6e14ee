/*
 * Handles a gallery image scanned for a pairing QR code: a decoded value goes to invitation
 * review, and no value offers to pick another image.
 */
package app.iso.gk.ui.offcanvas

import com.google.android.material.dialog.MaterialAlertDialogBuilder

internal suspend fun DeviceSyncFragment.processGalleryQr(value: String?) {
    // Skipped once the fragment is detached, since requireContext would then throw.
    if (!isAdded) {
        return
    }
    if (value != null) {
        reviewScannedInvitation(value)
    } else {
        MaterialAlertDialogBuilder(requireContext())
            .setTitle("QR Code Not Found")
            .setMessage("No valid pairing QR code was detected in the chosen image. Please select an image clearly showing the pairing QR code.")
            .setPositiveButton("Try Again") { _, _ ->
                galleryQrPicker.launch("image/*")
            }
            .setNegativeButton("Cancel", null)
            .show()
    }
}
