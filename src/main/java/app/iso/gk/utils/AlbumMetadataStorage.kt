/*
 * Persists album metadata state; read may return null, and write may throw IOException.
 */
package app.iso.gk.utils

import java.io.IOException

interface AlbumMetadataStorage {
    fun read(): AlbumMetadataState?

    @Throws(IOException::class)
    fun write(state: AlbumMetadataState)
}
