/*
 * Items are placed one at a time in input order. Each item builds its bucket keys, finds the
 * groups already registered under any of those keys, and joins the first candidate that accepts
 * it; if none does, it opens a new group. Parallel lists indexed by group id track each group's
 * members, the name and size all members still share, and whether the group has become
 * content-based. Groups with one member are dropped at the end.
 */
package app.iso.gk.utils

/**
 * Groups media by similarity (same content, same media kind) without a quadratic pair scan.
 *
 * Buckets by metadata and content segments, then resolves collisions only inside each bucket.
 * Groups must stay internally consistent: a member is admitted only if it matches every current
 * member pairwise (content fingerprints via [VideoSimilarity.matches], or same name or size), or
 * if it shares the name or size that all current members have in common.
 */
object DuplicateMatchGroups {

    /**
     * The type is prefixed onto every bucket key, so a group only ever collects items of one type.
     */
    data class Item<T>(
        val value: T,
        val name: String?,
        val type: Int,
        val print: VideoSimilarity.Print,
    )

    /**
     * The reasons are independent, so one pair can get all three. A negative size counts as
     * unknown and never matches.
     */
    fun <T> reasons(a: Item<T>, b: Item<T>, content: Boolean = true, metadata: Boolean = true): List<String> {
        if (a.type != b.type) {
            return emptyList()
        }

        val reasons = ArrayList<String>()
        if (content && VideoSimilarity.matches(a.print, b.print)) {
            reasons += "Same content"
        }
        if (metadata && !a.name.isNullOrBlank() && a.name == b.name) {
            reasons += "Same name"
        }
        if (metadata && a.print.size >= 0 && a.print.size == b.print.size) {
            reasons += "Same size"
        }
        return reasons
    }

    fun <T> groups(
        items: List<Item<T>>,
        content: Boolean = true,
        metadata: Boolean = true,
    ): List<List<T>> {
        // Every new group appends one entry to each of these four lists, so they stay the same
        // length and share indexes.
        val groups = ArrayList<MutableList<Item<T>>>()
        val commonNames = ArrayList<String?>()
        val commonSizes = ArrayList<Long?>()
        val contentBased = ArrayList<Boolean>()
        // Maps a bucket key to the ids of groups that hold a member with that key.
        val keyToGroups = LinkedHashMap<String, MutableSet<Int>>()

        for (item in items) {
            val keys = keys(item, content, metadata)
            // Ids are sorted ascending so the oldest acceptable group wins, which makes placement
            // depend on input order.
            val candidateIds = keys
                .asSequence()
                .flatMap { keyToGroups[it].orEmpty().asSequence() }
                .distinct()
                .sorted()

            var chosen: Int? = null
            var chosenContent = false
            for (id in candidateIds) {
                // A content-based group admits an item only if its fingerprint matches every
                // member.
                val memberBased = contentBased[id]
                val matches = if (memberBased) {
                    val members = groups[id]
                    val everyContent = members.all { content && VideoSimilarity.matches(it.print, item.print) }
                    everyContent && members.isNotEmpty()
                } else {
                    // A group whose members still share one name or size admits the item on that
                    // shared value alone.
                    val legacyCommon = metadata &&
                        ((!item.name.isNullOrBlank() && commonNames[id] == item.name) ||
                            (commonSizes[id] != null && commonSizes[id] == item.print.size))
                    if (legacyCommon) {
                        // With content enabled, the item joins here whatever the fingerprints say.
                        // Only a match against every member marks the group content-based.
                        if (content) {
                            val members = groups[id]
                            val everyContent = members.all { VideoSimilarity.matches(it.print, item.print) }
                            chosenContent = everyContent
                            chosen = id
                            break
                        }
                        true
                    } else {
                        // Otherwise every member must match the item by content or by metadata. A
                        // single content match is enough to mark the group content-based.
                        var anyContent = false
                        val pairwise = groups[id].all { member ->
                            val byContent = content && VideoSimilarity.matches(member.print, item.print)
                            val byMetadata = metadata && (
                                (!member.name.isNullOrBlank() && member.name == item.name) ||
                                    (member.print.size >= 0 && member.print.size == item.print.size)
                            )
                            if (byContent) {
                                anyContent = true
                            }
                            byContent || byMetadata
                        }
                        if (pairwise) {
                            if (anyContent) {
                                chosenContent = true
                            }
                            chosen = id
                            break
                        }
                        false
                    }
                }

                // For a content-based group the recomputed flag is true, because matches already
                // required every member to match.
                if (matches) {
                    if (memberBased) {
                        val members = groups[id]
                        chosenContent = members.all { content && VideoSimilarity.matches(it.print, item.print) }
                    }
                    chosen = id
                    break
                }
            }

            // No candidate accepted the item, so a new group starts with this item's name and size
            // as shared values. A negative size is stored as null.
            val id = chosen ?: run {
                groups += mutableListOf<Item<T>>()
                commonNames += item.name
                commonSizes += item.print.size.takeIf { it >= 0 }
                contentBased += false
                groups.lastIndex
            }

            // The flag is only ever set and never cleared, so a group that turns content-based
            // stays content-based.
            if (chosenContent) {
                contentBased[id] = true
            }
            groups[id] += item
            // A shared value becomes null once one member differs. For example, sizes 500, 500 and
            // 700 leave null after the third item.
            if (commonNames[id] != item.name) {
                commonNames[id] = null
            }
            if (commonSizes[id] != item.print.size) {
                commonSizes[id] = null
            }
            // Keys are registered after joining, so later items can reach this group through any
            // key of any member.
            for (key in keys) {
                keyToGroups.getOrPut(key) { linkedSetOf() }.add(id)
            }
        }

        return groups
            .filter { it.size > 1 }
            .map { group -> group.map { it.value } }
    }

    /**
     * All audio items of one type share a single content bucket. A digest starting with file: is
     * its own key, and any other print gets one key per segment.
     */
    private fun <T> keys(item: Item<T>, content: Boolean, metadata: Boolean): List<String> {
        val keys = ArrayList<String>()
        val scope = "${item.type}:"
        if (metadata && !item.name.isNullOrBlank()) {
            keys += "${scope}name:${item.name}"
        }
        if (metadata && item.print.size >= 0) {
            keys += "${scope}size:${item.print.size}"
        }
        if (content) {
            if (item.print.audio) {
                keys += "${scope}audio"
            } else if (item.print.digest.startsWith("file:")) {
                keys += "$scope${item.print.digest}"
            } else {
                keys += VideoSimilarity.segments(item.print).map { "${scope}content:$it" }
            }
        }
        return keys
    }
}
