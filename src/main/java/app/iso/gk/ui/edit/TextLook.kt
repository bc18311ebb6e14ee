/*
 * Enumerates text style presets with display labels; typeface() picks each preset's font, and
 * stored() turns a saved name back into a preset.
 */
package app.iso.gk.ui.edit

import android.graphics.Typeface

/** A visual style preset for text overlays. */
enum class TextLook(val label: String) {
    CLASSIC("Classic"),
    BOLD("Bold"),
    ROUNDED("Rounded"),
    SERIF("Serif"),
    MONO("Mono"),
    OUTLINE("Outline"),
    SHADOW("Shadow"),
    LABEL("Label"),
    NEON("Neon");

    /** Typeface used to draw this look. */
    fun typeface(): Typeface = when (this) {
        // These five presets all draw with the default typeface.
        CLASSIC, OUTLINE, SHADOW, LABEL, NEON -> Typeface.DEFAULT
        BOLD -> Typeface.DEFAULT_BOLD
        ROUNDED -> Typeface.create("sans-serif-medium", Typeface.NORMAL)
        SERIF -> Typeface.SERIF
        MONO -> Typeface.MONOSPACE
    }

    companion object {
        /**
         * Matches by enum name, so a null or unknown name falls back to CLASSIC.
         */
        fun stored(value: String?): TextLook = entries.firstOrNull { it.name == value } ?: CLASSIC
    }
}
