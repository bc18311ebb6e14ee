/*
 * Three processing states, declared as plain constants without fields.
 */
package app.iso.gk.utils

enum class FFmpegProcessState {
    ON_START, PROCESSED, ERROR
}
