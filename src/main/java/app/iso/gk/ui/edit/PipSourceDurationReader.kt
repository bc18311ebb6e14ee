/*
 * Returns the third value of mediaInfo for the shared path, read on the IO dispatcher.
 */
package app.iso.gk.ui.edit

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class PipSourceDurationReader(private val activity: PipCompositionActivity, private val path: Ref.ObjectRef<String>) {
    suspend fun read(): Long {
        return withContext(Dispatchers.IO) { activity.mediaInfo(path.element!!, true).third }
    }
}
