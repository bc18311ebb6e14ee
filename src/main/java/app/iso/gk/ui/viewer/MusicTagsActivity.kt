/*
 * Edits the tags of one song, of several songs, or the shared fields of an album, and can replace
 * the cover art. onCreate picks the items to edit and hands them, with any restored edits and
 * cover, to MusicTagsViewModel. It then builds a Compose form whose state fields mirror the
 * model's LiveData. Saving runs in the model, which may ask for write consent through an
 * IntentSender; the result goes back through permissionResult. When the model reports it has
 * finished, the item and the final values are returned as result extras.
 */
package app.iso.gk.ui.viewer

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.IntentCompat
import androidx.core.net.toUri
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.SharedActivityTheme
import app.iso.gk.ui.ThemedActivity
import app.iso.gk.ui.edit.EditorMediaPicker
import app.iso.gk.utils.MusicArtwork
import app.iso.gk.utils.MusicTagEditSession
import app.iso.gk.utils.MusicTags
import app.iso.gk.viewmodel.MusicTagsViewModel
import app.obvoto.shared.controls.HeaderAction
import app.obvoto.shared.screens.MusicTagsContent
import com.bumptech.glide.Glide

class MusicTagsActivity : ThemedActivity() {
    private val model by viewModels<MusicTagsViewModel>()
    private lateinit var artwork: ImageView
    /**
     * Compose reads this map, not model.values. It is replaced with a fresh toMap() copy after
     * each change so the form recomposes.
     */
    private var fieldValues by mutableStateOf<Map<String, String>>(emptyMap())
    private var formBusy by mutableStateOf(false)
    private var formLoaded by mutableStateOf(false)
    private var formMessage by mutableStateOf("")
    private var formProgress by mutableIntStateOf(0)
    /**
     * Registered as a field because AndroidX requires launchers to be registered before the
     * activity starts. Only RESULT_OK counts as consent granted.
     */
    private val permission = registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) {
        model.permissionResult(it.resultCode == RESULT_OK)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a "MediaKey" item there is nothing to show, so the activity closes before any UI
        // is built.
        val item = IntentCompat.getParcelableExtra(intent, "MediaKey", MediaItemObj::class.java) ?: return finish()
        // Tag edits saved in onSaveInstanceState under "tag:<key>"
        val restored = savedInstanceState?.let { saved ->
            MusicTags.fields.keys.mapNotNull { key -> saved.getString("tag:$key")?.let { key to it } }.toMap()
        } ?: emptyMap()
        val album = intent.getBooleanExtra("albumEdit", false)
        val items = when {
            // Items already held by the view model come first, so a recreated activity reuses them
            // instead of reading the session handle again.
            model.items.isNotEmpty() -> model.items
            intent.hasExtra("tagSession") -> MusicTagEditSession.take(intent.getStringExtra("tagSession"))
            else -> listOf(item)
        }
        // A null or empty list here means the session lookup found no items.
        if (items.isNullOrEmpty()) {
            Toast.makeText(this, "Album edit interrupted. Reopen the album to continue.", Toast.LENGTH_LONG).show()
            return finish()
        }
        // The restored map holds only keys from MusicTags.fields that were saved under
        // "tag:<key>". A null "cover" string leaves the cover null.
        model.initialize(items, album, restored, savedInstanceState?.getString("cover")?.toUri())
        artwork = ImageView(this).apply {
            contentDescription = "Song cover"
            scaleType = ImageView.ScaleType.CENTER_CROP
        }
        MusicArtwork.showMedia(artwork, item, 512)
        // The first item's own artwork is shown first. A cover already chosen in the model (for
        // example, after recreation) then replaces it.
        model.cover?.let { Glide.with(artwork).load(it).override(512, 512).centerCrop().into(artwork) }
        // The form is usable if at least one item has a supported format. Unsupported items are
        // not filtered out of the list.
        val supported = items.any { MusicTags.supported(it) }
        // Album edits only expose the fields shared by every song of the album
        val fields = MusicTags.fields.filterKeys { !album || it in setOf("album", "album_artist", "date", "genre") }
            .map { (key, label) -> key to if (album && key == "album") "Album name" else label }
        val title = if (album) "Edit album information" else "Edit ID3 tags"
        // With three items this reads "3 songs · …". A single song shows nameRaw, falling back to
        // name.
        val subject = if (items.size > 1) {
            "${items.size} songs · Showing the first song’s tags. Only changed fields apply to all."
        } else {
            item.nameRaw ?: item.name
        }
        setContentView(ComposeView(this).apply {
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                SharedActivityTheme(this@MusicTagsActivity) {
                    // The change callback updates the model first and then recopies its values, so
                    // fieldValues always matches model.values after an edit.
                    MusicTagsContent(
                        title,
                        subject,
                        fields,
                        fieldValues,
                        formBusy,
                        formLoaded,
                        supported,
                        model.saving,
                        formProgress,
                        items.size,
                        formMessage,
                        { key, value -> model.change(key, value); fieldValues = model.values.toMap() },
                        { pickCover() },
                        { model.save() },
                        {
                            HeaderAction("Close", {
                                // Close is ignored while the model is busy, the same rule the back
                                // handler applies.
                                if (!formBusy) finish()
                            }) {
                                Icon(Icons.Filled.Close, contentDescription = null)
                            }
                        },
                        {
                            AndroidView(
                                { artwork },
                                Modifier.fillMaxSize()
                            )
                        },
                        focusCover = savedInstanceState == null && intent.getBooleanExtra("focusCover", false),
                    )
                }
            }
        })
        if (!supported) {
            // Set after the content is built. A later value from model.message replaces it.
            formMessage = "Tag editing supports MP3, M4A and FLAC files."
        }
        model.loaded.observe(this) {
            formLoaded = it
            // Values are copied only once loading finishes, so the form never shows a partial map.
            if (it) fieldValues = model.values.toMap()
        }
        model.busy.observe(this) { formBusy = it }
        model.message.observe(this) { formMessage = it }
        model.progress.observe(this) { formProgress = it }
        model.consent.observe(this) { request ->
            request.getContentIfNotHandled()?.let {
                try {
                    permission.launch(IntentSenderRequest.Builder(it).build())
                } catch (_: Exception) {
                    model.permissionResult(false)
                }
            }
        }
        model.finished.observe(this) {
            if (!it) return@observe
            // Every value in the model, edited or not, is returned as a string extra keyed by its
            // tag key, next to the original item.
            setResult(RESULT_OK, Intent().putExtra("MediaKey", item).apply {
                model.values.forEach { (key, value) -> putExtra(key, value) }
            })
            finish()
        }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // A null busy value counts as not busy, so back works before the model has posted
                // anything.
                if (model.busy.value != true) finish()
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Reattach the callback to a picker that survived recreation
        val picker = supportFragmentManager.findFragmentByTag("song-cover-picker") as? EditorMediaPicker
        picker?.onPicked = { acceptCover(it) }
    }

    private fun acceptCover(uris: List<Uri>) {
        // Only the first URI is used, and an empty pick changes nothing.
        val uri = uris.firstOrNull() ?: return
        model.cover = uri
        Glide.with(artwork).load(uri).override(512, 512).centerCrop().into(artwork)
    }

    private fun pickCover() {
        // The fragment tag stops a second picker from opening on a double tap, and it is the same
        // tag onResume uses to find the picker again.
        if (supportFragmentManager.findFragmentByTag("song-cover-picker") != null) return
        EditorMediaPicker.create(1).apply { onPicked = { acceptCover(it) } }
            .show(supportFragmentManager, "song-cover-picker")
    }

    override fun onSaveInstanceState(out: Bundle) {
        // Only fields the user edited are saved, so untouched fields are reloaded from the files
        // after recreation.
        model.edited.forEach { out.putString("tag:$it", model.values[it]) }
        out.putString("cover", model.cover?.toString())
        super.onSaveInstanceState(out)
    }

    companion object {
        fun intent(c: Context, item: MediaItemObj, cover: Boolean = false) = Intent(
            c, MusicTagsActivity::class.java
        ).putExtra("MediaKey", item).putExtra("focusCover", cover)

        fun album(c: Context, items: List<MediaItemObj>) = batch(c, items, true)
        fun songs(c: Context, items: List<MediaItemObj>) = batch(c, items, false)

        private fun batch(c: Context, items: List<MediaItemObj>, album: Boolean) =
            intent(c, items.first()).putExtra("albumEdit", album)
                .putExtra("tagSession", MusicTagEditSession.put(items))
    }
}
