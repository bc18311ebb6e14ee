/*
 * Restores each item from the recycle bin and returns only those that succeeded.
 */
package app.iso.gk.ui.album

import android.content.Context

import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.RecycleOperationPendingException
import app.iso.gk.utils.restoreFromRecycleBin

internal fun restoreItems(
    itemsToRestore: List<MediaItemObj>,
    ctx: Context?,
    recoveryMessages: MutableSet<String>
): List<MediaItemObj> {
    val restored = mutableListOf<MediaItemObj>()
    // A pending-operation failure adds its message, or an empty string if it has none, to
    // recoveryMessages; other failures and false results are silently dropped.
    itemsToRestore.forEach { item ->
        runCatching { restoreFromRecycleBin(ctx!!, item) }
            .onFailure { if (it is RecycleOperationPendingException) recoveryMessages += it.message.orEmpty() }
            .onSuccess { success -> if (success) restored += item }
    }
    return restored
}
