/*
 * Wraps showSongOptions as a zero-argument function object with Kotlin reference metadata (name
 * and JVM signature), usable as () -> Unit.
 */
package app.iso.gk.ui.viewer

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ShowSongOptionsReference(
    private val activity: MusicPlayerActivity,
) : FunctionReferenceImpl(
    0,
    activity,
    MusicPlayerActivity::class.java,
    "showSongOptions",
    "showSongOptions()V",
    0,
), Function0<Unit> {
    override fun invoke() {
        activity.showSongOptions()
    }
}
