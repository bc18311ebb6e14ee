package app.iso.gk.ui.edit

/**
 * Pure text-on-clip model: a caption script either shows as one cue for
 * the whole [startMs, endMs], or — if [wordMode] — each whitespace-separated word
 * becomes its own cue at [wordsPerSecond]. [cues] lays them out and [at] picks the
 * cue visible at a timeline instant. The script is capped at 1000 characters.
 */
data class TextTimeline(
    val script: String,
    val startMs: Long,
    val endMs: Long,
    val wordsPerSecond: Double,
    val wordMode: Boolean,
) {
    /**
     * A blank script passes these checks; cues() then returns nothing, so at() is null everywhere.
     */
    init {
        require(script.length <= 1000)
        require(startMs >= 0 && endMs > startMs)
        require(wordsPerSecond.isFinite() && wordsPerSecond > 0.0)
    }

    fun words(): List<String> = script.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }

    /** The cues, in order. Word mode yields one cue per word starting before [endMs]; single mode yields the whole script. */
    fun cues(): List<TextCue> {
        // Blank scripts give no cues in either mode, so at() always returns null.
        if (script.isBlank()) return emptyList()
        if (!wordMode) return listOf(TextCue(script, startMs, endMs))
        return words().mapIndexedNotNull { i, w ->
            val s = startMs + (i * 1000.0 / wordsPerSecond).toLong()
            // End is clamped to endMs. Example: startMs 1000, endMs 2200, 2 words/s gives
            // 1000–1500, 1500–2000, 2000–2200.
            val e = minOf(endMs, startMs + ((i + 1) * 1000.0 / wordsPerSecond).toLong())
            // Words starting at or after endMs are dropped, so a long script is cut off, not
            // compressed.
            if (s >= endMs) null else TextCue(w, s, e)
        }
    }

    /** The text visible at [timeMs], or null if none (before/after, or past the last word). */
    fun at(timeMs: Long): String? = cues().firstOrNull { timeMs >= it.startMs && timeMs < it.endMs }?.text
}
