/*
 * Finds ids with no matching MediaStore item in source and splits them into chunks of at most 400.
 */
package app.iso.gk.viewmodel

import android.provider.MediaStore
import app.iso.gk.model.MediaItemObj
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

internal class MissingMediaIdChunks(
    private val ids: Set<Long>,
    private val source: List<MediaItemObj>,
) {
    suspend operator fun invoke(scope: CoroutineScope): List<List<Long>> {
        val missing = ids.toMutableSet()
        source.forEachIndexed { index, item ->
            if (index % 256 == 0) scope.ensureActive()
            if (item.uri?.authority == MediaStore.AUTHORITY) missing.remove(item.id)
        }
        // For example, 1000 missing ids give chunks of 400, 400 and 200.
        return missing.chunked(400)
    }
}
