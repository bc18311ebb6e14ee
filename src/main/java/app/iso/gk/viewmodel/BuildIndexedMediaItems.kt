/*
 * Keeps only retained items whose uri authority is MediaStore's, then appends all added items
 * after them.
 */
package app.iso.gk.viewmodel

import android.provider.MediaStore
import app.iso.gk.model.MediaItemObj

internal class BuildIndexedMediaItems(
    private val retained: List<MediaItemObj>,
    private val added: ArrayList<MediaItemObj>,
) {
    suspend operator fun invoke(): List<MediaItemObj> {
        val indexed = ArrayList<MediaItemObj>()
        retained.forEach { item ->
            if (item.uri?.authority == MediaStore.AUTHORITY) indexed.add(item)
        }
        // A null uri fails the authority check.
        return indexed + added
    }
}
