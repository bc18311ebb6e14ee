/*
 * Shows the details of one media item passed in the intent under MEDIA_KEY, and finishes at once
 * if there is none. MediaDetailsPage draws the rows built by fields, and fields adds only the
 * values the item actually has. Images and videos also get a center-cropped thumbnail preview. The
 * resolution starts as null, so its row is missing at first. A coroutine then reads the resolution
 * off the main thread, and writing it into Compose state recomposes the page with the extra row.
 */
package app.iso.gk.ui.info

import android.os.Bundle
import android.text.format.DateFormat
import android.widget.ImageView
import androidx.activity.compose.setContent
import androidx.compose.material3.Icon
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.IntentCompat
import androidx.lifecycle.lifecycleScope
import app.iso.gk.R
import app.iso.gk.model.MEDIA_KEY
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.SharedActivityTheme
import app.iso.gk.ui.ThemedActivity
import app.iso.gk.utils.getSize
import app.iso.gk.utils.readMediaResolution
import app.iso.gk.utils.setThumbnail
import app.obvoto.shared.screens.MediaDetailField
import app.obvoto.shared.screens.MediaDetailsPage
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Details of one media item (extra "MediaKey"): name, folder, size, type, resolution, length and
 * dates, under a thumbnail. The resolution is read from the file after the page shows.
 */
class DetailsMediaActivity : ThemedActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // IntentCompat reads the parcelable using the given class, which works across platform
        // versions.
        val item = IntentCompat.getParcelableExtra(intent, MEDIA_KEY, MediaItemObj::class.java)
        if (item == null) {
            finish()
            return
        }
        // This is Compose state read inside setContent, so assigning it later rebuilds the fields
        // list.
        var resolution by mutableStateOf<String?>(null)
        setContent {
            SharedActivityTheme(this) {
                MediaDetailsPage(
                    title = getString(R.string.details),
                    backLabel = "Back",
                    fields = fields(item, resolution),
                    onBack = ::finish,
                    backIcon = { Icon(painterResource(R.drawable.ic_close), null) },
                    preview = if (item.isImage || item.isVideo) { modifier ->
                        AndroidView(
                            factory = { context ->
                                ImageView(context).apply {
                                    scaleType = ImageView.ScaleType.CENTER_CROP
                                    // An item without a uri leaves the ImageView empty.
                                    // dateModified is passed as the signature.
                                    item.uri?.let { setThumbnail(it, signature = item.dateModified) }
                                }
                            },
                            modifier = modifier,
                        )
                    } else null,
                )
            }
        }
        // Without a uri there is nothing to read a resolution from, so the page stays as first
        // drawn.
        val uri = item.uri ?: return
        if (item.isImage || item.isVideo) lifecycleScope.launch {
            resolution = withContext(Dispatchers.IO) {
                // Any failure while reading the file becomes null, which keeps the Resolution row
                // hidden. The coroutine runs in lifecycleScope, so it ends with the activity.
                runCatching { readMediaResolution(this@DetailsMediaActivity, uri, item.isVideo) }.getOrNull()
            }
        }
    }

    /**
     * Builds the rows in display order. A value that is missing or empty adds no row: no folder, a
     * blank type, no resolution yet, a zero length or date, or no uri.
     */
    private fun fields(item: MediaItemObj, resolution: String?): List<MediaDetailField> = buildList {
        // Uses nameRaw when present, otherwise name.
        add(MediaDetailField("Name", item.nameRaw ?: item.name))
        (item.folderPath ?: item.folderName)?.let { add(MediaDetailField("Folder", it)) }
        add(MediaDetailField("Size", item.size.getSize(this@DetailsMediaActivity)))
        item.mimeType?.takeIf { it.isNotBlank() }?.let { add(MediaDetailField("Type", it)) }
        resolution?.let { add(MediaDetailField("Resolution", it)) }
        if (item.duration > 0) {
            // Milliseconds are cut to whole seconds and shown as h:mm:ss. For example, 3725500 ms
            // gives 3725 s: 3725 / 3600 = 1, 3725 / 60 % 60 = 2 and 3725 % 60 = 5, printed as
            // 1:02:05.
            val seconds = item.duration / 1000
            add(MediaDetailField("Length", String.format(Locale.getDefault(), "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)))
        }
        // MediaStore dates are in seconds.
        if (item.dateAdded > 0) add(MediaDetailField("Added", date(item.dateAdded)))
        if (item.dateModified > 0) add(MediaDetailField("Modified", date(item.dateModified)))
        item.uri?.let { add(MediaDetailField("Location", it.toString())) }
    }

    /**
     * Seconds are multiplied by 1000 to get the milliseconds Date expects, so 90 becomes 90000.
     * The result is formatted with the user's date and time settings.
     */
    private fun date(seconds: Long): String =
        DateFormat.getMediumDateFormat(this).format(Date(seconds * 1000)) + " " +
            DateFormat.getTimeFormat(this).format(Date(seconds * 1000))
}
