/*
 * Tints storage icons with a colour that stays fixed per removable volume. Volume ids of the form
 * XXXX-XXXX are read from /storage paths or from document tree URIs, then upper-cased. Colours are
 * kept in the "external_volume_colors" preferences keyed by that id, so a stored colour is
 * returned even after the volume is detached. New colours go only to volumes in the attached set,
 * which refresh rebuilds from StorageManager at most once every 30 seconds. color and assign are
 * synchronized, so the check-then-store on preferences and the refresh state are not raced.
 */
package app.iso.gk.utils

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.os.storage.StorageManager
import android.provider.DocumentsContract
import android.widget.ImageView
import kotlin.random.Random

object ExternalStorageColors {

    private const val REFRESH_MS = 30_000L
    /**
     * Starting at minus the interval makes the first refresh run at once, because elapsed time is
     * never negative.
     */
    private var refreshed = -REFRESH_MS
    private var attached: Set<String> = emptySet()

    private val palette = listOf(
        0xFFFFB74D, 0xFF80CBC4, 0xFFCE93D8, 0xFF90CAF9,
        0xFFF48FB1, 0xFFA5D6A7, 0xFFFFF176, 0xFFB39DDB,
        0xFF80DEEA, 0xFFFFAB91, 0xFFC5E1A5, 0xFFB0BEC5
    ).map(Long::toInt)

    fun volume(path: String?): String? {
        val canonical = StorageTreePath.canonicalVolumePath(path ?: return null) ?: return null
        // Example: "/storage/1a2b-3c4d/DCIM" gives "1A2B-3C4D", while "/storage/emulated/0" gives
        // null.
        return Regex("^/storage/([0-9a-fA-F]{4}-[0-9a-fA-F]{4})(?:/.*)?$")
            .matchEntire(canonical)?.groupValues?.get(1)?.uppercase()
    }

    /** Volume identity decoded from a SAF document URI; null for the primary volume. */
    fun grantVolume(uri: Uri): String? = try {
        // The tree id "1A2B-3C4D:Music" becomes "/storage/1A2B-3C4D". Any exception, such as one
        // raised for a non-tree URI, yields null.
        if (uri.authority != "com.android.externalstorage.documents") null
        else volume("/storage/${DocumentsContract.getTreeDocumentId(uri).substringBefore(':')}")
    } catch (_: Throwable) { null }

    private fun refresh(context: Context) {
        val now = SystemClock.elapsedRealtime()
        if (now - refreshed < REFRESH_MS) return
        refreshed = now
        val app = context.applicationContext
        // These are volumes where the app already has its own files directory.
        val stable = app.getExternalFilesDirs(null).filterNotNull()
            .mapNotNull { volume(it.path) }.toSet()
        val manager = app.getSystemService(StorageManager::class.java)
        attached = manager.storageVolumes.mapNotNull { volume ->
            val uuid = volume.uuid?.uppercase() ?: return@mapNotNull null
            val label = volume.getDescription(app).lowercase()
            // Before API 30 the directory is empty, so the /mnt/media_rw rule never matches.
            val directory =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) volume.directory?.path.orEmpty()
                else ""
            when {
                !volume.isRemovable -> null
                // Removable volumes already reachable through app storage are left out
                // unless mounted from /mnt/media_rw or labelled as USB/SSD.
                directory.startsWith("/mnt/media_rw/") -> uuid
                label.contains("usb") || label.contains("ssd") -> uuid
                uuid in stable -> null
                else -> uuid
            }
        }.toSet()
    }

    @Synchronized
    fun color(context: Context, id: String?): Int? {
        val volume = id?.uppercase() ?: return null
        val appContext = context.applicationContext
        val preferences = appContext.getSharedPreferences(
            "external_volume_colors", Context.MODE_PRIVATE
        )
        // A stored colour is returned without refreshing or checking attachment.
        if (preferences.contains(volume)) return preferences.getInt(volume, Color.WHITE)
        refresh(context)
        // Only a currently attached volume gets a new colour.
        if (volume !in attached) return null
        return assign(context, volume)
    }

    @Synchronized
    internal fun assign(context: Context, id: String): Int {
        val preferences = context.applicationContext.getSharedPreferences(
            "external_volume_colors", Context.MODE_PRIVATE
        )
        val volume = id.uppercase()
        if (preferences.contains(volume)) return preferences.getInt(volume, Color.WHITE)

        // Every Int in the file counts as taken, including colours of detached volumes.
        val used = preferences.all.values.filterIsInstance<Int>().toSet()
        // A random unused entry from the 12-colour palette is picked. Once all twelve are used, a
        // random hue at saturation 0.45 and full value is drawn instead.
        var color = palette.filterNot { it in used }.randomOrNull()
            ?: Color.HSVToColor(floatArrayOf(Random.nextFloat() * 360f, .45f, 1f))
        // Keep drawing until the colour is not used by another volume.
        while (color in used) {
            color = Color.HSVToColor(floatArrayOf(Random.nextFloat() * 360f, .45f, 1f))
        }
        // apply() writes to disk later, but the in-memory preferences already hold the colour for
        // the next contains check.
        preferences.edit().putInt(volume, color).apply()
        return color
    }

    fun bind(view: ImageView?, path: String?, location: String? = path) {
        view ?: return
        StorageLocationBadge.bind(view, location)
        // The tint follows the volume of path, while the badge uses location, which defaults to
        // path. A null colour clears the tint.
        val color = color(view.context, volume(path))
        view.imageTintList = color?.let(ColorStateList::valueOf)
    }
}
