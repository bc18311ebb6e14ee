package app.iso.gk.ui

import android.content.res.TypedArray
import android.media.MediaDrm
import android.media.MediaMetadataRetriever

import java.util.concurrent.ExecutorService

/** Closes or releases a resource by its type; any other type is rejected. */
internal fun Any.closeResource() =
    when (this) {
        is AutoCloseable -> close()
        is ExecutorService -> shutdownAndAwait()
        is TypedArray -> recycle()
        is MediaMetadataRetriever -> release()
        is MediaDrm -> release()
        else -> throwIllegalArgument()
    }
