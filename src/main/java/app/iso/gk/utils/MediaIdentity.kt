/*
 * Derives a negative Long id from a location string's hash.
 */
package app.iso.gk.utils

object MediaIdentity {
    /**
     * Negative hashes are kept, and the rest map to -h-1, so 0 gives -1 and 5 gives -6.
     */
    fun externalId(location: String): Long = location.hashCode().toLong().let { if (it < 0L) it else -it - 1L }
}
