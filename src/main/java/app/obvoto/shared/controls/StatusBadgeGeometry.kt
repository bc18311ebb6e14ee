package app.obvoto.shared.controls

/**
 * Scale for the badges while selecting with a status shown, so that they fit into the width
 * between the insets and gaps; clamped to 0.1..1, and 1 in every other case.
 */
fun statusBadgeScale(
    width: Float,
    start: Float,
    end: Float,
    gap: Float,
    selectionWidth: Float,
    statusWidth: Float,
    storageWidth: Float,
    selecting: Boolean,
    hasStatus: Boolean,
): Float {
    val total = selectionWidth + statusWidth + storageWidth
    // Example: width 300, insets 16 each and gap 8 leave 252, so badges totalling 360 scale by
    // 0.7.
    return if (selecting && hasStatus && width > 0f && total > 0f) (
        (width - start - end - 2f * gap) / total
    ).coerceIn(0.1f, 1f) else 1f
}
