/*
 * Stores per-category sync switches under the contentCategories object of a JSON config and sorts
 * file paths into albums, music or files. Nearly every helper first builds a Selection from the
 * config, then passes the question (transfer signature, folder, peer acceptance or file access) to
 * SyncContentCategories. Reads never need the flags object to exist.
 */
package app.iso.gk.sync

import android.webkit.MimeTypeMap
import app.iso.gk.utils.MediaTypeSupport
import org.json.JSONObject

object SyncCategories {
    private val allCategories = SyncContentCategories.items
    internal val categories: List<SyncContentCategories.Category> get() = allCategories
    const val KEY = "contentCategories"

    internal fun selection(cfg: JSONObject) = readFlags(cfg.optJSONObject(KEY))
    /**
     * A missing flags object or a missing key yields the fallback that Selection passes in for
     * that key.
     */
    internal fun readFlags(flags: JSONObject?) =
        SyncContentCategories.Selection { key, fallback -> flags?.optBoolean(key, fallback) ?: fallback }

    fun enabled(cfg: JSONObject, key: String) = selection(cfg).enabled(key)

    /**
     * An unknown key fails require with IllegalArgumentException. The flags object is created on
     * the first write, so later selection calls read it.
     */
    fun set(cfg: JSONObject, key: String, value: Boolean) {
        require(categories.any { it.key == key })
        val flags = cfg.optJSONObject(KEY) ?: JSONObject().also { cfg.put(KEY, it) }
        flags.put(key, value)
    }

    /**
     * Returns every known category already resolved, fallbacks included, whereas the stored object
     * may hold only the keys set explicitly.
     */
    fun flags(cfg: JSONObject): JSONObject {
        val selection = selection(cfg)
        return JSONObject().also { out -> categories.forEach { out.put(it.key, selection.enabled(it.key)) } }
    }

    fun transferSignature(cfg: JSONObject, tool: String, quick: Boolean = false) =
        selection(cfg).transferSignature(tool, quick)

    fun folderEnabled(cfg: JSONObject, tool: String) =
        selection(cfg).folderEnabled(tool)

    fun acceptsPeer(cfg: JSONObject, tool: String, peerVersion: Int) =
        selection(cfg).acceptsPeer(tool, peerVersion)

    internal fun fileAccess(
        local: SyncContentCategories.Selection,
        remote: SyncContentCategories.Selection,
        tool: String,
        path: String,
        sharedFileTypes: Boolean = false
    ): SyncContentCategories.Access {
        val key = SyncContentCategories.fileKey(tool) {
            if (sharedFileTypes) SyncContentCategories.classifyPath(path) else category(path)
        }
        return SyncContentCategories.access(local, remote, key)
    }

    fun category(path: String): String {
        // "IMG.JPG" gives "jpg" and "a.tar.gz" gives "gz". A name with no dot gives no extension.
        val extension = path.substringAfterLast('.', "").lowercase()
        val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
        val type = MediaTypeSupport.resolveMediaType(0, mime, path)
        // Media types 1 and 3 belong to albums, type 2 or a known audio extension to music
        return if (type == 1 || type == 3) {
            "albums"
        } else if (type == 2 || extension in setOf(
                "mp3", "m4a", "aac", "flac", "wav", "ogg", "opus", "wma",
                "aiff", "aif", "amr", "mid", "midi", "alac"
            )
        ) {
            "music"
        } else {
            "files"
        }
    }

    /**
     * True only when the access computed from both configs allows the path.
     */
    fun includesBoth(local: JSONObject, remote: JSONObject, tool: String, path: String) =
        fileAccess(selection(local), selection(remote), tool, path).allowed
}
