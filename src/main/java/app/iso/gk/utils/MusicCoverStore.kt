package app.iso.gk.utils

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.net.Uri
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.edit.EditorMediaPicker
import com.bumptech.glide.Glide
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * App-owned local song covers.
 *
 * Each cover is a JPEG in app-private storage; its absolute path is stored in preferences under the
 * song's key. Missing preferences and deleted cover files both yield null.
 */
object MusicCoverStore {
    /**
     * Holds the last instance from prefs(). revision returns null until prefs has run once.
     */
    private var settings: SharedPreferences? = null

    fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("music_covers", Context.MODE_PRIVATE).also { settings = it }

    /** Stored cover path for [key], read from the most recently loaded preferences. */
    fun revision(key: String?): String? =
        key?.let { settings?.getString(it, null) }

    /** Returns the current custom cover only when its private file still exists. */
    fun file(context: Context, key: String): File? =
        prefs(context).getString(key, null)?.let(::File)?.takeIf(File::isFile)

    /**
     * Saves [source] as a centre-cropped app-private JPEG under [key]. Returns whether a previous cover
     * file was deleted, or null when there was none.
     */
    suspend fun save(context: Context, key: String, source: Uri) = withContext(Dispatchers.IO) {
        // Order matters: write the new file, then commit the mapping, then delete the old file. A
        // failure before the commit removes the new file and keeps the old cover in use.
        val directory = File(context.filesDir, "music-covers").apply { mkdirs() }
        val target = File(directory, "${UUID.randomUUID()}.jpg")
        try {
            writeArtwork(context, target, source)
            // Read before the mapping is overwritten, or the old file could not be found.
            val old = file(context, key)
            // commit rather than apply, so a failed write throws and the new file is removed.
            check(prefs(context).edit().putString(key, target.absolutePath).commit())
            old?.delete()
        } catch (error: Exception) {
            target.delete()
            throw error
        }
    }

    /** Decodes [source] with Glide into a 512px centre-cropped square and writes it to [output] as JPEG. */
    internal fun writeArtwork(context: Context, output: File, source: Uri) {
        val request = Glide.with(context.applicationContext)
            .asBitmap()
            .load(source)
            .override(512, 512)
            .centerCrop()
            .submit()
        try {
            // Blocks for up to 30 seconds; a timeout throws, and save then deletes the partial
            // file.
            val bitmap = request.get(30, TimeUnit.SECONDS)
            FileOutputStream(output).use { stream ->
                check(bitmap.compress(Bitmap.CompressFormat.JPEG, 92, stream))
            }
        } finally {
            // Runs on failure too, handing the request and its bitmap back to Glide once the JPEG
            // is written.
            Glide.with(context.applicationContext).clear(request)
        }
    }

    /** Opens a one-image picker for [item] and saves the picked image as its cover. */
    fun choose(activity: FragmentActivity, item: MediaItemObj, onChanged: () -> Unit = {}) {
        val manager = activity.supportFragmentManager
        // A second tap while the picker is open does nothing.
        if (manager.findFragmentByTag("song-cover-picker") != null) return
        EditorMediaPicker.create(1).apply {
            onPicked = picked@{ uris ->
                val source = uris.firstOrNull() ?: return@picked
                activity.lifecycleScope.launch {
                    // The key must match the Uri string that MusicArtwork.source looks covers up
                    // by.
                    runCatching { save(activity, item.uri.toString(), source) }
                        .onSuccess { onChanged() }
                        .onFailure {
                            Toast.makeText(
                                activity,
                                "Could not save song cover",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                }
            }
        }.show(manager, "song-cover-picker")
    }

    /** Moves an existing cover mapping from [old] to [new]. */
    fun renamed(context: Context, old: String, new: String) {
        if (old == new) return
        val path = prefs(context).getString(old, null) ?: return
        // Only the mapping moves; the cover file keeps its path.
        prefs(context).edit().remove(old).putString(new, path).apply()
    }
}
