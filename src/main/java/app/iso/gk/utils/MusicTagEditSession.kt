package app.iso.gk.utils

import android.net.Uri
import app.iso.gk.model.MediaItemObj
import java.util.UUID
import kotlinx.coroutines.sync.Mutex

/**
 * In-memory handoff of a track list to the tag editor, plus a lock that serializes tag saves.
 */
object MusicTagEditSession {
    val saveLock = Mutex()
    /**
     * Only one handoff is held, so a new put makes the earlier token useless.
     */
    private var pending: Pair<String, List<MediaItemObj>>? = null

    @Synchronized
    fun put(items: List<MediaItemObj>): String {
        val token = UUID.randomUUID().toString()
        // Keeps the first item for each Uri.
        val distinct = HashSet<Uri?>()
        val stable = items.filterTo(ArrayList()) { distinct.add(it.uri) }
        pending = token to stable
        return token
    }

    /**
     * Consumes the handoff: a repeated or stale token gets null.
     */
    @Synchronized
    fun take(id: String?): List<MediaItemObj>? =
        pending?.takeIf { it.first == id }?.second?.also { pending = null }
}
