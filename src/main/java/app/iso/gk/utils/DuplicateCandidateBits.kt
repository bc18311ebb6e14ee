/*
 * Growable bit set of candidate indices that tracks how many words hold bits, so clear zeros only
 * those words and previousSetBit searches downward from a position.
 */
package app.iso.gk.utils

internal class DuplicateCandidateBits {
    private var words = LongArray(1)
    private var usedWords = 0

    fun clear() {
        words.fill(0L, 0, usedWords)
        usedWords = 0
    }

    fun set(index: Int) {
        val word = index / 64
        // Grows to double size or just enough for the word, whichever is larger.
        if (word >= words.size) words = words.copyOf(maxOf(words.size * 2, word + 1))
        words[word] = words[word] or (1L shl (index % 64))
        usedWords = maxOf(usedWords, word + 1)
    }

    fun previousSetBit(from: Int): Int {
        if (from < 0 || usedWords == 0) return -1
        // Starts no higher than the last used word, since higher words are all zero.
        var word = minOf(from / 64, usedWords - 1)
        var bits = words[word]
        // Drop bits above `from` in its own word.
        if (word == from / 64) bits = bits and (-1L ushr (63 - from % 64))
        while (bits == 0L) {
            if (word == 0) return -1
            word--
            bits = words[word]
        }
        // If word 1 has bit 5 as its highest, 58 leading zeros give 64 + 63 - 58 = 69.
        return word * 64 + 63 - bits.countLeadingZeroBits()
    }
}
