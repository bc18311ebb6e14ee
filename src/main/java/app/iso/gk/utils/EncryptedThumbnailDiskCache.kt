package app.iso.gk.utils

import com.bumptech.glide.load.Key
import com.bumptech.glide.load.engine.cache.DiskCache

/** A thumbnail cache whose entries are stored encrypted; reading one back would decrypt it. */
interface EncryptedThumbnailDiskCache : DiskCache {
    /** Whether an entry is stored for the key, without decrypting it. */
    fun containsEncrypted(key: Key): Boolean
}
