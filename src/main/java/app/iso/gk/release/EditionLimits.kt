/*
 * Per-edition caps where null means unlimited; FREE allows one billion duplicate bytes, one
 * pairing and one profile, and PAID is uncapped.
 */
package app.iso.gk.release

data class EditionLimits(
    val duplicateBytes: Long?,
    val organizerPairings: Int?,
    val profiles: Int? = 1,
) {
    /**
     * With a cap set, any unknown-size file fails: under FREE, bytes 0 with unknownSizes 1 gives
     * false.
     */
    fun permitsDuplicate(bytes: Long, unknownSizes: Int = 0): Boolean =
        duplicateBytes == null || (unknownSizes == 0 && bytes <= duplicateBytes)

    fun permitsPairings(count: Int): Boolean = organizerPairings == null || count <= organizerPairings

    fun permitsProfiles(count: Int): Boolean = profiles == null || count <= profiles

    companion object {
        val FREE = EditionLimits(duplicateBytes = 1_000_000_000L, organizerPairings = 1)
        val PAID = EditionLimits(duplicateBytes = null, organizerPairings = null, profiles = null)
    }
}
