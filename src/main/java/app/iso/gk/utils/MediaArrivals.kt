package app.iso.gk.utils

import android.content.Context
import androidx.lifecycle.MutableLiveData
import app.iso.gk.model.MediaItemObj
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject

/**
 * Media that arrived in a folder by a copy or move, kept until it is viewed, so albums can show a
 * new-media badge. Items are keyed by [identity], the same key pins use.
 */
class MediaArrivals private constructor(private val context: Context) {
    private val prefs = context.getSharedPreferences("media_arrivals", Context.MODE_PRIVATE)
    private val revision = AtomicLong()
    val changes = MutableLiveData(0L)

    fun copied(item: MediaItemObj) = synchronized(this) { arrived(item, null) }

    fun moved(original: MediaItemObj, moved: MediaItemObj) = synchronized(this) {
        val previous = entry(identity(original))
        prefs.edit().remove(identity(original)).apply()
        arrived(moved, previous)
    }

    fun viewed(item: MediaItemObj) = synchronized(this) {
        val entry = entry(identity(item)) ?: return@synchronized
        if (!entry.unseen) return@synchronized
        prefs.edit().remove(identity(item)).apply()
        refreshIndicators()
    }

    /** Whether the folder holds arrivals not yet viewed; always false while indicators are off. */
    fun hasNew(path: String?): Boolean {
        val folder = path?.trimEnd('/')?.takeIf { it.isNotEmpty() } ?: return false
        if (!NewMediaIndicatorPrefs.enabled(context)) return false
        return prefs.all.keys.any { key -> entry(key)?.let { it.unseen && it.folder == folder } == true }
    }

    fun refreshIndicators() = changes.postValue(revision.incrementAndGet())

    private fun arrived(item: MediaItemObj, previous: ArrivalState.Entry?) {
        val folder = item.folderPath?.trimEnd('/')?.takeIf { it.isNotEmpty() } ?: return
        val entry = ArrivalState.next(previous ?: entry(identity(item)), folder, true)
        prefs.edit().putString(identity(item), JSONObject().put("folder", entry.folder).put("unseen", entry.unseen).toString()).apply()
        refreshIndicators()
    }

    private fun entry(key: String): ArrivalState.Entry? = prefs.getString(key, null)?.let {
        runCatching { JSONObject(it).let { json -> ArrivalState.Entry(json.getString("folder"), json.getBoolean("unseen")) } }.getOrNull()
    }

    companion object {
        @Volatile private var instance: MediaArrivals? = null

        fun get(context: Context): MediaArrivals = instance ?: synchronized(this) {
            instance ?: MediaArrivals(context.applicationContext).also { instance = it }
        }

        /** The stable key of a media item: its URI. */
        fun identity(item: MediaItemObj): String = item.uri.toString()
    }
}
