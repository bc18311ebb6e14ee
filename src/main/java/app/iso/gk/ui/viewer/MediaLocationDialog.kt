/*
 * Shows the GPS coordinates stored in an image's or video's metadata in a dialog, with an option
 * to open them in a map app. The companion's show adds the fragment with the uri and video flag as
 * arguments. onStart then either requests ACCESS_MEDIA_LOCATION or starts load, which runs read
 * and writes a LocationInfo into Compose state that the dialog content observes. read prefers the
 * MediaStore original so location tags aren't redacted. For videos it tries MediaMetadataRetriever
 * and falls back to an FFprobe query, and for images it uses ExifInterface.
 */
package app.iso.gk.ui.viewer

import android.Manifest
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.core.content.ContextCompat
import androidx.exifinterface.media.ExifInterface
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import app.iso.gk.ui.SharedAndroidTheme
import app.iso.gk.ui.edit.TextCompositionExport
import app.iso.gk.utils.MediaCoordinates
import app.obvoto.shared.controls.MessageDialogContent
import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.FFmpegKitConfig
import com.arthenica.ffmpegkit.FFprobeKit
import com.arthenica.ffmpegkit.LogCallback
import com.arthenica.ffmpegkit.MediaInformationSessionCompleteCallback
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

class MediaLocationDialog : DialogFragment() {
    /**
     * Set before the permission prompt is launched and kept in the saved state, so a recreated
     * dialog never prompts a second time; after that, onStart shows a message instead.
     */
    private var requested = false
    /**
     * Kept so load can skip starting a second read while one is still running, such as when
     * onStart runs again.
     */
    private var loadJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requested = savedInstanceState?.getBoolean(KEY_REQUESTED) ?: false
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val content = ComposeView(requireContext()).apply {
            // The ComposeView lives in the dialog's window, not the fragment's view, so its
            // composition is tied to window attachment.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
            setContent {
                SharedAndroidTheme(this@apply) {
                    // Reading the delegated location here subscribes the composition, so each
                    // assignment from load or the permission callback redraws the message; the map
                    // action is passed as null whenever mapUri is null.
                    val state = location
                    MessageDialogContent(
                        "Saved location",
                        state.message,
                        getString(android.R.string.ok),
                        ::dismiss,
                        "Open in Maps",
                        state.mapUri?.let { uri -> { openMaps(uri) } },
                    )
                }
            }
        }
        return AlertDialog.Builder(requireContext())
            .setView(content)
            .create()
    }

    override fun onStart() {
        super.onStart()
        // Before Android Q there is no ACCESS_MEDIA_LOCATION permission, so older versions go
        // straight to load.
        val needsMediaLocation = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.ACCESS_MEDIA_LOCATION,
            ) != PackageManager.PERMISSION_GRANTED

        if (needsMediaLocation) {
            if (!requested) {
                requested = true
                permission.launch(Manifest.permission.ACCESS_MEDIA_LOCATION)
            } else if (location.mapUri != null || location == LocationInfo()) {
                location = LocationInfo("Location metadata access is needed to read saved locations.")
            }
        } else {
            load()
        }
    }

    private fun load() {
        if (loadJob?.isActive == true) return
        loadJob = lifecycleScope.launch {
            try {
                val uri = Uri.parse(requireArguments().getString(EXTRA_URI))
                val isVideo = requireArguments().getBoolean(EXTRA_VIDEO)
                val coordinates = read(requireContext(), uri, isVideo)
                // Six decimals with Locale.US keep a dot as the decimal separator in both the text
                // and the geo: URI, e.g. 48.8583701 becomes "48.858370"; a null result from read
                // becomes the no-location message.
                location = coordinates?.let { coordinates ->
                    val latitude = String.format(Locale.US, "%.6f", coordinates.latitude)
                    val longitude = String.format(Locale.US, "%.6f", coordinates.longitude)
                    LocationInfo(
                        message = "Latitude: $latitude\nLongitude: $longitude\n\nLocation recorded in this file's metadata.",
                        mapUri = Uri.parse("geo:$latitude,$longitude?q=$latitude,$longitude"),
                    )
                } ?: LocationInfo("No location saved in this file.")
            } catch (cancelled: CancellationException) {
                // Rethrown so cancellation of the lifecycle scope stops the coroutine instead of
                // being reported as a read failure.
                throw cancelled
            } catch (_: Exception) {
                // Any other failure replaces the placeholder with a generic message, so the dialog
                // never stays on "Reading…".
                location = LocationInfo("Unable to read this file's location metadata.")
            }
        }
    }

    private fun openMaps(uri: Uri) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(context, "No map app is installed", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(KEY_REQUESTED, requested)
    }

    /**
     * Registered in a property initializer so it exists before the fragment is created, as the
     * Activity Result API requires; a grant starts load, a denial stores a message.
     */
    private val permission = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) load() else location = LocationInfo(
            "Location metadata access wasn't granted. Allow it in app permissions to read saved locations.",
        )
    }

    /**
     * Compose state, not saved with the instance, so a recreated dialog reads the file again; its
     * default is the placeholder that onStart compares against.
     */
    private var location by mutableStateOf(LocationInfo())

    private data class LocationInfo(
        val message: String = "Reading location metadata…",
        val mapUri: Uri? = null,
    )

    companion object {
        fun show(manager: FragmentManager, uri: Uri, video: Boolean) {
            // Skips showing when a dialog with this tag is already in the manager, so repeated
            // requests don't stack dialogs.
            if (manager.findFragmentByTag("media_location") != null) return
            MediaLocationDialog().apply {
                arguments = Bundle().apply {
                    putString(EXTRA_URI, uri.toString())
                    putBoolean(EXTRA_VIDEO, video)
                }
            }.show(manager, "media_location")
        }

        private const val EXTRA_URI = "uri"
        private const val EXTRA_VIDEO = "video"
        private const val KEY_REQUESTED = "requested"

        suspend fun read(context: Context, uri: Uri, video: Boolean): MediaCoordinates? =
            withContext(Dispatchers.IO) {
                // On Q and later, a content uri outside MediaStore is mapped to its MediaStore
                // counterpart when possible, and setRequireOriginal asks for the unredacted file;
                // if mapping fails or gives null, the given uri is used.
                val readableUri = if (
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && uri.scheme == "content"
                ) {
                    val mediaUri = if (uri.authority == MediaStore.AUTHORITY) {
                        uri
                    } else {
                        runCatching { MediaStore.getMediaUri(context, uri) }.getOrNull()
                    }
                    mediaUri?.let(MediaStore::setRequireOriginal) ?: uri
                } else {
                    uri
                }

                // The retriever is tried first; exceptions and unparsable values both give null,
                // and only then is FFprobe run, while finally releases the retriever on every
                // path.
                if (video) {
                    val retriever = MediaMetadataRetriever()
                    try {
                        retriever.setDataSource(context, readableUri)
                        val location = retriever.extractMetadata(
                            MediaMetadataRetriever.METADATA_KEY_LOCATION,
                        )
                        MediaCoordinates.parse(location)
                    } catch (_: RuntimeException) {
                        null
                    } finally {
                        retriever.release()
                    }?.let { return@withContext it }
                    probeVideo(context, readableUri)
                } else {
                    // ExifInterface's latLong gives latitude and longitude as a pair or null, and
                    // MediaCoordinates.valid checks them; a null stream makes read return null,
                    // and use closes the stream.
                    context.contentResolver.openInputStream(readableUri).use { stream ->
                        ExifInterface(stream ?: return@withContext null).latLong
                            ?.let { MediaCoordinates.valid(it[0], it[1]) }
                    }
                }
            }

        private suspend fun probeVideo(context: Context, uri: Uri): MediaCoordinates? {
            // A file uri gives its path directly; any other uri is turned into an FFmpegKit SAF
            // parameter so ffprobe reads it through the content resolver.
            val input = if (uri.scheme == "file") {
                uri.path!!
            } else {
                FFmpegKitConfig.getSafParameterForRead(context, uri)
            }
            // Requests only the three location format tags, as JSON; the input is passed through
            // TextCompositionExport.q before being appended.
            val command = "-v error -show_entries format_tags=location,location-eng,com.apple.quicktime.location.ISO6709 -of json ${TextCompositionExport.q(input)}"
            return suspendCancellableCoroutine { continuation ->
                val session = FFprobeKit.getMediaInformationFromCommandAsync(
                    command,
                    MediaInformationSessionCompleteCallback { session ->
                        val tags = session.mediaInformation?.tags
                        // Keys are tried in order and the first that parses wins, e.g. when
                        // "location" is missing or unparsable, "location-eng" is tried; null tags
                        // give null for every key.
                        val coordinates = listOf("location", "location-eng", "com.apple.quicktime.location.ISO6709")
                            .firstNotNullOfOrNull { key -> MediaCoordinates.parse(tags?.optString(key)) }
                        // The isActive check keeps the callback from resuming a continuation that
                        // was already cancelled.
                        if (continuation.isActive) continuation.resume(coordinates)
                    },
                    LogCallback { _ -> },
                    5_000,
                )
                // Cancelling the coroutine, for example when the dialog's scope ends, also cancels
                // the running ffprobe session.
                continuation.invokeOnCancellation { FFmpegKit.cancel(session.sessionId) }
            }
        }
    }
}
