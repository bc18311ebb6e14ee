/*
 * Enumerates animation presets and turns a cue, the current time and a speed into a TextPose;
 * pose() measures progress through the intro span that window() returns.
 */
package app.iso.gk.ui.edit

import kotlin.math.PI
import kotlin.math.absoluteValue
import kotlin.math.pow
import kotlin.math.sin

/** Animation presets. */
enum class TextMotion(val label: String) {
    STILL("Still"),
    POP("Pop"),
    BOUNCE("Bounce"),
    FADE("Fade"),
    SLIDE("Slide"),
    TYPEWRITER("Typewriter");

    /**
     * 40% of the cue's length, capped at 450, divided by speed clamped to 0.5–2: a 1000-long cue
     * at speed 1 gives 400; the floor of 1 keeps pose() from dividing by zero.
     */
    fun window(cue: TextCue, speed: Float): Long =
        (minOf(450.0, (cue.endMs - cue.startMs) * 0.4) / speed.coerceIn(0.5f, 2f)).toLong().coerceAtLeast(1L)

    fun pose(cue: TextCue, time: Long, speed: Float): TextPose {
        if (this == STILL) return TextPose()
        val p = ((time - cue.startMs).toFloat() / window(cue, speed)).coerceIn(0f, 1f)
        // Cubic ease-out: p = 0.5 gives 0.875.
        val eased = 1f - (1f - p).toDouble().pow(3.0).toFloat()
        return when (this) {
            STILL -> TextPose()
            POP -> TextPose(scale = 0.65f + 0.35f * eased)
            BOUNCE -> TextPose(
                scale = 0.85f + 0.15f * eased,
                y = -0.035f * sin(3 * p * PI).toFloat().absoluteValue * (1f - p),
            )
            FADE -> TextPose(alpha = p)
            SLIDE -> TextPose(scale = 0.9f + 0.1f * eased, x = -0.04f * (1f - eased), alpha = eased)
            // Reveals a growing count of code points, not chars.
            TYPEWRITER -> TextPose(reveal = (cue.text.codePointCount(0, cue.text.length) * p).toInt())
        }
    }

    companion object {
        fun stored(value: String?): TextMotion = entries.firstOrNull { it.name == value } ?: STILL
    }
}
