/*
 * Exposes the activity's seekFilmstrip as a bound (Float) function value.
 */
package app.iso.gk.ui.edit

internal fun seekFilmstripReference(activity: VideoEditActivity): (Float) -> Unit =
    activity::seekFilmstrip
