/*
 * Holds an artwork Uri together with its modified value.
 */
package app.iso.gk.utils

import android.net.Uri

data class AudioArtwork(
    val uri: Uri,
    val modified: Long
)
