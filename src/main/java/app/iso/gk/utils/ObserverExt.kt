/*
 * Registers one ContentObserver on the main looper for external video and image MediaStore URIs,
 * including their descendants. Each change is forwarded to the callback: null when the platform
 * supplies no URI, otherwise one call per changed URI. The returned observer is the handle for
 * unregistering.
 */
package app.iso.gk.utils

import android.annotation.SuppressLint
import android.content.ContentResolver
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore

@SuppressLint("InlinedApi")
internal fun ContentResolver.registerMediaObserver(observer: (Uri?) -> Unit): ContentObserver {
    val contentObserver = object : ContentObserver(Handler(Looper.getMainLooper())) {
        override fun onChange(change: Boolean) = observer(null)
        override fun onChange(change: Boolean, uri: Uri?) = observer(uri)
        override fun onChange(selfChange: Boolean, uris: Collection<Uri>, flags: Int) =
            uris.forEach(observer)
    }
    registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, contentObserver)
    registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, contentObserver)
    return contentObserver
}
