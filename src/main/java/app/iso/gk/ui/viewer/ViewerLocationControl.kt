/*
 * Decides whether the location button is shown for the current media item. refresh builds a key
 * from the item's uri, modification date and media-location permission state. A missing permission
 * triggers at most one request, made only while resumed. Otherwise the result comes from a
 * 64-entry LRU cache or from a metadata read in a lifecycle coroutine. As a lifecycle observer,
 * the class re-checks with force on every resume and cancels a pending read on destroy.
 */
package app.iso.gk.ui.viewer

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.LruCache
import android.view.View
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import app.iso.gk.model.MediaItemObj
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/** Shows the location button for the current media item when its metadata holds a location. */
class ViewerLocationControl(
    private val owner: LifecycleOwner,
    private val context: Context,
    private val manager: FragmentManager,
    private val button: View,
    private val current: () -> MediaItemObj?,
    private val updateVisibility: (Int) -> Unit = { button.visibility = it },
    private val requestPermission: () -> Unit,
) : DefaultLifecycleObserver {
    // Maps keys built in refresh to whether a location was found. LruCache counts each entry as 1,
    // so at most 64 results are kept.
    private val cache = LruCache<String, Boolean>(64)
    // The key of the last check started, used to skip repeats and to reject results from older
    // reads.
    private var loadedKey: String? = null
    private var hasLocation = false
    private var loadJob: Job? = null

    init {
        updateVisibility(View.GONE)
        // Acts only once a read has found a location, and only when the item has a uri.
        button.setOnClickListener {
            if (hasLocation) current()?.let { item ->
                item.uri?.let { uri ->
                    MediaLocationDialog.show(manager, uri, item.isVideo)
                }
            }
        }
        owner.lifecycle.addObserver(this)
    }

    /** Re-checks the current item; [force] re-reads even when the item and permission are unchanged. */
    fun refresh(force: Boolean = false) {
        val item = current()
        val uri = item?.uri
        // Before Android Q there is no ACCESS_MEDIA_LOCATION permission, so it counts as granted.
        val granted = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_MEDIA_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        // Granting the permission changes the key, so an item checked without it is read again
        // instead of reusing the cached result.
        val key = "$uri:${item?.dateModified}:$granted"
        if (!force && loadedKey == key) return
        loadJob?.cancel()
        // Hidden before any read, so a button from the previous item never shows for the new one.
        updateVisibility(View.GONE)
        hasLocation = false
        loadedKey = key
        if (uri == null) return
        if (!granted) {
            // Ask for the permission only once, and only while resumed.
            if (owner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                val preferences = context.getSharedPreferences("media_location", Context.MODE_PRIVATE)
                // The "asked" flag is set before the request, so a denial is never followed by
                // another request from here.
                if (!preferences.getBoolean("asked", false)) {
                    preferences.edit().putBoolean("asked", true).apply()
                    requestPermission()
                }
            }
            return
        }
        cache[key]?.let { cached ->
            hasLocation = cached
            updateVisibility(if (cached) View.VISIBLE else View.GONE)
            return
        }
        loadJob = owner.lifecycleScope.launch {
            val value = try {
                // A non-null uri means current() returned an item, so the non-null assertion
                // holds.
                MediaLocationDialog.read(context, uri, item!!.isVideo) != null
            } catch (error: Exception) {
                // Cancellation is rethrown so that a cancelled job ends. Any other failure counts
                // as no location and is cached as false.
                if (error is CancellationException) throw error
                false
            }
            cache.put(key, value)
            // Shown only if no newer refresh has started and the item still has this uri.
            if (loadedKey == key && current()?.uri == uri) {
                hasLocation = value
                updateVisibility(if (value) View.VISIBLE else View.GONE)
            }
        }
    }

    // Forced, so that a permission granted in the system dialog or in settings takes effect on
    // return.
    override fun onResume(owner: LifecycleOwner) = refresh(force = true)

    override fun onDestroy(owner: LifecycleOwner) { loadJob?.cancel() }
}
