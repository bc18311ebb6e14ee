/*
 * Sorts Browse items by a LibrarySortMode, using accessors the caller supplies and naturalCompare
 * for names. Every sort uses the stable sortedWith, so items that compare equal keep their input
 * order unless a name tie-break applies. naturalCompare compares letters case-insensitively and
 * whole digit runs by value through compareNumberRuns, which finds each run's bounds with
 * skipDigitRun and skipLeadingZeroes.
 */
package app.iso.gk.utils

/**
 * Shared Browse ordering by [LibrarySortMode]. When sorting by size, items
 * with an unknown size are placed after all items with a known size.
 */
fun <T, D : Comparable<D>> sortByBrowseMode(
    items: Collection<T>,
    mode: LibrarySortMode,
    name: (T) -> String,
    bytes: (T) -> Long?,
    created: (T) -> D,
    modified: (T) -> D,
    oldest: (T) -> D = created,
    sizeNameTies: Boolean = true,
    reverseNameTies: Boolean = false,
): List<T> {
    val byName = Comparator<T> { a, b -> naturalCompare(name(a), name(b)) }
    return when (mode) {
        LibrarySortMode.NAME_ASCENDING -> items.sortedWith(byName)
        LibrarySortMode.NAME_DESCENDING -> {
            // Reversing an ascending sort puts name ties in reverse input order, while reversing
            // the comparator keeps them in input order.
            if (reverseNameTies) items.sortedWith(byName).reversed()
            else items.sortedWith(byName.reversed())
        }
        LibrarySortMode.SIZE_ASCENDING,
        LibrarySortMode.SIZE_DESCENDING,
        -> {
            val primary = if (mode == LibrarySortMode.SIZE_ASCENDING) {
                Comparator { a: T, b: T -> compareValues(bytes(a), bytes(b)) }
            } else {
                Comparator { a: T, b: T -> compareValues(bytes(b), bytes(a)) }
            }
            val comparator = if (sizeNameTies) primary.then(byName) else primary
            // When every size is null the comparator sees only ties, so items come out by name if
            // sizeNameTies is set and in input order otherwise.
            if (items.all { bytes(it) == null }) {
                items.sortedWith(comparator)
            } else {
                // Unknown sizes keep their order and go after the sorted known sizes.
                val (known, unknown) = items.partition { bytes(it) != null }
                known.sortedWith(comparator) + unknown
            }
        }
        LibrarySortMode.DATE_ASCENDING -> {
            // Ascending dates use oldest, which defaults to created, while descending dates use
            // created.
            items.sortedWith(Comparator { a: T, b: T -> compareValues(oldest(a), oldest(b)) })
        }
        LibrarySortMode.DATE_DESCENDING -> {
            items.sortedWith(Comparator { a: T, b: T -> compareValues(created(b), created(a)) })
        }
        LibrarySortMode.LAST_MODIFIED_ASCENDING -> {
            items.sortedWith(Comparator { a: T, b: T ->
                compareValues(modified(a), modified(b))
            })
        }
        LibrarySortMode.LAST_MODIFIED_DESCENDING -> {
            items.sortedWith(Comparator { a: T, b: T ->
                compareValues(modified(b), modified(a))
            })
        }
    }
}

/** Natural ordering that compares digit runs by value (`IMG_2` before `IMG_10`). */
fun naturalCompare(left: String, right: String): Int {
    var a = 0
    var b = 0
    while (a < left.length && b < right.length) {
        val ca = left[a]
        val cb = right[b]
        if (ca.isDigit() && cb.isDigit()) {
            val sign = compareNumberRuns(left, a, right, b)
            if (sign != 0) return sign
            a = skipDigitRun(left, a)
            b = skipDigitRun(right, b)
        } else {
            // Because case is ignored, "a" and "A" compare equal.
            val sign = ca.lowercaseChar().compareTo(cb.lowercaseChar())
            if (sign != 0) return sign
            a++
            b++
        }
    }
    // When one string is used up, the shorter remainder sorts first, so "IMG" comes before
    // "IMG_1".
    return (left.length - a).compareTo(right.length - b)
}

private fun compareNumberRuns(
    left: String,
    a: Int,
    right: String,
    b: Int,
): Int {
    val endA = skipDigitRun(left, a)
    val endB = skipDigitRun(right, b)
    // Stops one short of the end, so "000" keeps a single 0.
    val trimmedA = skipLeadingZeroes(left, a, endA)
    val trimmedB = skipLeadingZeroes(right, b, endB)
    // A longer run of significant digits is the larger number.
    val lengthA = endA - trimmedA
    val lengthB = endB - trimmedB
    // For "IMG_2" against "IMG_10", the runs have 1 and 2 significant digits, so 2 sorts first.
    if (lengthA != lengthB) return lengthA.compareTo(lengthB)
    var ia = trimmedA
    var ib = trimmedB
    // "007" and "7" tie here, and the final step puts "7" first because its run is shorter.
    while (ia < endA && ib < endB) {
        val sign = left[ia].compareTo(right[ib])
        if (sign != 0) return sign
        ia++
        ib++
    }
    // Equal values: the spelling with fewer leading zeroes sorts first.
    return (endA - a).compareTo(endB - b)
}

private fun skipDigitRun(value: String, start: Int): Int {
    var index = start
    while (index < value.length && value[index].isDigit()) index++
    return index
}

private fun skipLeadingZeroes(value: String, start: Int, end: Int): Int {
    var index = start
    while (index < end - 1 && value[index] == '0') index++
    return index
}
