/*
 * Exposes the activity's moveFilmstripHandle as a bound (Int, Float) function value.
 */
package app.iso.gk.ui.edit

internal fun moveFilmstripHandleReference(activity: VideoEditActivity): (Int, Float) -> Unit =
    activity::moveFilmstripHandle
