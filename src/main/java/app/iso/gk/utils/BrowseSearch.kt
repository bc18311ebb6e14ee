/*
 * Tests names against selected browse letters and splits input into letter-or-digit runs. Each
 * entry must match: "#" wants a blank name or a first non-blank character outside A–Z; any other
 * string must first occur, ignoring case, ending within end.
 */
package app.iso.gk.utils

fun matchesBrowseLetters(
    name: String,
    end: Int,
    letters: Set<String>,
    fold: (String) -> String
): Boolean {
    if (letters.isEmpty()) return true
    val text = if (name.any { it.code >= 0x80 }) fold(name.substring(0, end)) else name
    // An unfolded name keeps the caller's end; a folded prefix uses its own length.
    return matchesFoldedBrowseLetters(text, if (text === name) end else text.length, letters)
}

internal fun matchesFoldedBrowseLetters(text: String, end: Int, letters: Set<String>): Boolean {
    if (letters.isEmpty()) return true
    var initialIndex = 0
    while (initialIndex < end && text[initialIndex].isWhitespace()) {
        initialIndex += 1
    }
    val initial = if (initialIndex < end) text[initialIndex].uppercaseChar() else null
    return letters.all { letter ->
        if (letter == "#") {
            initial == null || initial !in 'A'..'Z'
        } else {
            val start = text.indexOf(letter, 0, ignoreCase = true)
            start >= 0 && start + letter.length <= end
        }
    }
}

internal fun letterOrDigitTerms(input: String): List<IntRange> = buildList {
    var index = 0
    while (index < input.length) {
        if (!input[index].isLetterOrDigit()) {
            index += 1
            continue
        }
        val start = index
        index += 1
        while (index < input.length && input[index].isLetterOrDigit()) {
            index += 1
        }
        // "ab, c1" yields 0..1 and 4..5.
        add(start until index)
    }
}
