package app.iso.gk.utils

/**
 * A legacy rule is basic when it has no length and no usable profile.
 */
internal object LegacyOrganizerRulePolicy {
    /**
     * The literal text "null" counts as a missing profile.
     */
    fun isBasic(legacyLength: Int, legacyProfile: String?): Boolean =
        legacyLength == 0 && (legacyProfile.isNullOrBlank() || legacyProfile == "null")
}
