package app.obvoto.shared.screens

/**
 * Where a newly shown bottom-bar destination lands. [order] is the current
 * saved FULL sequence and [shown] the destinations already visible among it.
 * If [destination] is already shown, [order] is returned unchanged.
 *
 * Otherwise the visible destinations keep their order and [destination] is
 * appended after them - just before [settings] when [settings] is the last
 * visible entry. The remaining hidden destinations follow in their original
 * order.
 */
internal fun <T> addBottomBarDestination(
    order: List<T>,
    shown: Set<T>,
    destination: T,
    settings: T,
): List<T> {
    if (destination in shown) return order
    // Example: with order [A,S,B,C], shown {A,S}, destination C and settings S, the result is
    // [A,C,S,B].
    val visible = order.filter { it in shown }
    val withToolbar =
        if (visible.lastOrNull() == settings) visible.dropLast(1) + destination + settings
        else visible + destination
    // Excluding destination stops a hidden destination from appearing twice.
    val hidden = order.filter { it !in shown && it != destination }
    return withToolbar + hidden
}
