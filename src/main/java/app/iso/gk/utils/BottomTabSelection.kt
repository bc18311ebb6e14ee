package app.iso.gk.utils

/** Picks the most recent back-stack entry that is one of the tabs, or null. */
internal object BottomTabSelection {
    /**
     * The most recent entry is last in backStack. For [1, 5, 2, 7] with tabs {2, 5} this gives 2;
     * an empty stack gives null.
     */
    fun owner(backStack: List<Int>, tabs: Set<Int>): Int? =
        backStack.asReversed().firstOrNull(tabs::contains)
}
