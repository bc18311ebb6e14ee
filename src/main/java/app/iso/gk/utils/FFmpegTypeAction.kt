/*
 * Seventeen edit actions, declared as plain constants with no fields or behaviour.
 */
package app.iso.gk.utils

enum class FFmpegTypeAction {
    FILTER,
    REMOVE_AUDIO,
    ROTATE,
    FLIP_HORIZONTAL,
    FLIP_VERTICAL,
    CROP,
    REVERSE,
    FAST_MOTION,
    SLOW_MOTION,
    STOP_MOTION,
    TEXT,
    TRIM,
    CUTOUT,
    ADD_BACKGROUND_MUSIC,
    FADE_IN,
    FADE_OUT,
    FADE_IN_OUT
}
