package app.iso.gk

import android.app.Activity
import android.app.Application
import android.content.ContentUris
import android.content.Intent
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.exifinterface.media.ExifInterface
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.edit.GifExportActivity
import app.iso.gk.ui.edit.GifExportModel
import app.iso.gk.ui.edit.MergeActivity
import app.iso.gk.ui.edit.MergeSegmentBar
import app.iso.gk.ui.edit.PhotoEditActivity
import app.iso.gk.ui.edit.PipCompositionActivity
import app.iso.gk.ui.edit.TextCompositionActivity
import app.iso.gk.ui.edit.VideoEditActivity
import app.iso.gk.utils.ObvoToStorage
import app.iso.gk.viewmodel.EditVideoViewModel
import app.iso.gk.viewmodel.MergeVideoViewModel
import app.iso.gk.viewmodel.SaveVideoViewModel
import com.canhub.cropper.CropImageView
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

/** The editors opened as the app opens them, run on real files through Debian's ffmpeg. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [EditorJobsTest.ProbedRetriever::class, EditorJobsTest.ProbedExtractor::class])
class EditorJobsTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var root: File

    @Before
    fun setUp() {
        root = TestMediaStore.install()
        probed.clear()
    }

    /** The viewer's Edit on a new clip of [seconds] in the Camera album: the video editor, once its video is ready. */
    private fun videoEditor(seconds: Int): VideoEditActivity {
        val item = item(TestMediaStore.addVideo(root, "DCIM/Camera", "clip.mp4", seconds))
        val editor = Robolectric.buildActivity(VideoEditActivity::class.java,
            Intent(app, VideoEditActivity::class.java).putExtra("MediaKey", item)).setup().get()
        val edit = ViewModelProvider(editor)[EditVideoViewModel::class.java]
        waitFor { edit.rawVideoReady.value == true && edit.videoDurationMs > 0 }
        return editor
    }

    /** The viewer's Edit opens the video editor; trim the first second, turn it gray, then save a copy. */
    @Test
    fun trimsAndSavesAVideo() {
        val editor = videoEditor(3)
        val edit = ViewModelProvider(editor)[EditVideoViewModel::class.java]
        editor.performVideoTool(R.id.btnTrim)
        editor.moveFilmstripHandle(0, 1 / 3f)
        editor.applyTrimPanelSelection()
        waitFor { edit.pathEdited.value != null }
        val trimmed = edit.pathEdited.value!!
        assertEquals(2.0, duration(File(trimmed)), 0.25)

        editor.performVideoTool(R.id.btnVideoFilters)
        click("Gray")
        click("Apply Edit")
        waitFor { edit.pathEdited.value != trimmed }
        assertTrue(gray(File(edit.pathEdited.value!!)))

        editor.performVideoSave()
        click("Save copy")
        val save = ViewModelProvider(editor)[SaveVideoViewModel::class.java]
        waitFor { save.saveVideo.value != null }
        assertEquals(true, save.saveVideo.value)
        assertEquals(2.0, duration(File(save.savedUri!!.path!!)), 0.25)
    }

    /** The video editor's text tool opens the text composer; type a text, apply it, then save a copy of the new video. */
    @Test
    fun composesTextOntoAVideo() {
        val editor = videoEditor(3)
        val edit = ViewModelProvider(editor)[EditVideoViewModel::class.java]
        editor.performVideoTool(R.id.btnText)
        val request = next(editor)
        val text = Robolectric.buildActivity(TextCompositionActivity::class.java, request).setup().get()
        var field: SemanticsNode? = null
        waitFor {
            field = composeRoots(text.window.decorView).flatMap { nodes(it.semanticsOwner.rootSemanticsNode) }.firstOrNull {
                it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().contains("Text script") &&
                    it.config.getOrNull(SemanticsProperties.Disabled) == null
            }
            field != null
        }
        field!!.config[SemanticsActions.SetText].action!!(AnnotatedString("Hello"))
        click("Next: text timing", text.window.decorView)
        click("Apply text", text.window.decorView)
        waitFor { text.isFinishing }
        val composed = File(shadowOf(text).resultIntent.getStringExtra("pip_result")!!)
        assertEquals(3.0, duration(composed), 0.25)

        shadowOf(editor).receiveResult(request, Activity.RESULT_OK, shadowOf(text).resultIntent)
        waitFor { edit.pathEdited.value == composed.path }
        editor.performVideoSave()
        assertEquals(3.0, duration(savedVideoCopy(editor)), 0.25)
    }

    /** Saves a copy from the open save sheet of [owner] and returns the saved video. */
    private fun savedVideoCopy(owner: ViewModelStoreOwner): File {
        click("Save copy")
        val save = ViewModelProvider(owner)[SaveVideoViewModel::class.java]
        waitFor { save.saveVideo.value != null }
        return File(save.savedUri!!.path!!)
    }

    /** The video editor's crop tool opens at 16:9; its Done crops the 160x120 clip to a 160x90 video. */
    @Test
    fun cropsAVideo() {
        val editor = videoEditor(2)
        val edit = ViewModelProvider(editor)[EditVideoViewModel::class.java]
        val frame = editor.findViewById<CropImageView>(R.id.cropFrame)
        // While the crop panel is open its Done pulses without end, so the host's frames wait for its clock, stepped meanwhile.
        ShadowChoreographer.setPaused(true)
        try {
            editor.performVideoTool(R.id.btnCrop)
            waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)); frame.cropRect?.isEmpty == false }
            click("Done", editor.findViewById(R.id.cropToolbar))
        } finally {
            ShadowChoreographer.setPaused(false)
        }
        waitFor { edit.pathEdited.value != null }
        val video = ffprobe(File(edit.pathEdited.value!!)).getJSONArray("streams").getJSONObject(0)
        assertEquals(160 to 90, video.getInt("width") to video.getInt("height"))
        // The closed panel's last frames run here, so no frame of this test is left pending for the next.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /** The viewer's Edit opens the photo editor; rotate, then save a copy. */
    @Test
    fun rotatesAndSavesAPhoto() {
        val saved = photoEditSavedAsCopy { editor ->
            editor.performPhotoTool(R.id.btnPhotoRotate)
            waitFor { editor.binding.layoutProcessing.root.visibility == View.GONE }
        }
        assertEquals(48 to 64, saved.width to saved.height)
    }

    /** Opens the photo editor on a new 64x48 photo, makes [edit], saves a copy and reads it back. */
    private fun photoEditSavedAsCopy(edit: (PhotoEditActivity) -> Unit): android.graphics.Bitmap {
        val editor = photoEditor()
        edit(editor)
        click("Save", editor.binding.layoutButtonsTop)
        click("Save copy")
        val edits = ObvoToStorage.editsFolder()
        waitFor { edits.listFiles().orEmpty().isNotEmpty() }
        return android.graphics.BitmapFactory.decodeFile(edits.listFiles()!!.single().path)
    }

    private fun photoEditor(): PhotoEditActivity = photoEditorRun().get()

    /** The viewer's Edit on a new 64x48 photo in the Camera album: the photo editor's run, once its photo is ready. */
    private fun photoEditorRun(): ActivityController<PhotoEditActivity> {
        val item = item(TestMediaStore.addImage(root, "DCIM/Camera", "beach.jpg"))
        val run = Robolectric.buildActivity(PhotoEditActivity::class.java,
            Intent(app, PhotoEditActivity::class.java).putExtra("MediaKey", item)).setup()
        waitFor { run.get().binding.layoutProcessing.root.visibility == View.GONE }
        return run
    }

    /** Two clips chosen in the library open the merge editor; a tap on the second in the timeline opens its clip editor; with music picked for their sound, save renders one video. */
    @Test
    fun mergesClips() {
        val paths = listOf(TestMediaStore.addVideo(root, "DCIM/Camera", "a.mp4", 2), TestMediaStore.addVideo(root, "DCIM/Camera", "b.mp4", 3))
            .map { item(it).let { item -> File(item.folderPath, item.nameRaw!!).path } }
        val merge = Robolectric.buildActivity(MergeActivity::class.java, Intent(app, MergeActivity::class.java)
            .putStringArrayListExtra(MergeActivity.MEDIA_PATHS_KEY, ArrayList(paths)).putExtra(MergeActivity.MEDIA_NAME_KEY, "a.mp4"))
            .setup().get()
        val bar = views(merge.window.decorView).filterIsInstance<MergeSegmentBar>().single()
        // The clips' lengths are read off the main thread before the timeline shows them.
        waitFor { bar.clips.size == 2 }
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, bar.width * 0.8f, bar.height / 2f, 0))
        assertEquals(1, merge.adapter.getSelectedIndex())
        assertEquals(File(paths[1]).name, next(merge).getParcelableExtra<MediaItemObj>("MediaKey")!!.nameRaw)
        val music = File(root, "Music/tune.mp3").apply { parentFile!!.mkdirs() }
        check(ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=frequency=880:duration=8", music.path).start().waitFor() == 0)
        merge.findViewById<View>(R.id.layoutBackgroundAudio).performClick()
        shadowOf(merge).receiveResult(shadowOf(merge).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(music)))
        merge.saveMergedVideo()
        val model = ViewModelProvider(merge)[MergeVideoViewModel::class.java]
        waitFor { model.mergedVideoPath.value != null }
        val merged = ffprobe(File(model.mergedVideoPath.value!!))
        assertEquals(5.0, merged.getJSONObject("format").getString("duration").toDouble(), 0.3)
        assertEquals(2, merged.getJSONArray("streams").length())
        assertEquals(5.0, duration(savedVideoCopy(merge)), 0.3)
    }

    /** The video editor's GIF tool opens the merge editor in GIF mode, whose save hands the render to the GIF export; save the GIF. */
    @Test
    fun convertsAVideoToGif() {
        val editor = videoEditor(2)
        editor.performVideoTool(R.id.btnGif)
        val merge = Robolectric.buildActivity(MergeActivity::class.java, next(editor)).setup().get()
        merge.saveMergedVideo()
        waitFor { shadowOf(merge).peekNextStartedActivity() != null }
        val export = Robolectric.buildActivity(GifExportActivity::class.java, next(merge)).setup().get()
        val model = ViewModelProvider(export)[GifExportModel::class.java]
        waitFor { model.state.value?.busy == false }
        assertTrue(model.state.value!!.message, model.state.value!!.ready)
        assertEquals("gif", format(model.prepared!!))
        assertEquals(2.0, duration(model.prepared!!), 0.3)

        views(export.window.decorView).filterIsInstance<android.widget.Button>().single { it.text == "Save" }.performClick()
        click("Save copy")
        waitFor { model.state.value?.uri != null }
        assertEquals("gif", format(File(model.state.value!!.uri!!.path!!)))
    }

    /** The merge editor's Add videos opens the editors' picker; a clip tapped in its album is added to the merge. */
    @Test
    fun mergePickerAddsATappedClip() {
        val first = item(TestMediaStore.addVideo(root, "DCIM/Camera", "a.mp4", 2))
        TestMediaStore.addVideo(root, "DCIM/Camera", "b.mp4", 2)
        val merge = Robolectric.buildActivity(MergeActivity::class.java, Intent(app, MergeActivity::class.java)
            .putStringArrayListExtra(MergeActivity.MEDIA_PATHS_KEY, arrayListOf(File(first.folderPath, first.nameRaw!!).path))).setup().get()
        click("Add videos", merge.window.decorView)
        click("Done 1", tapInPicker(merge, "merge_albums", 1))
        waitFor { merge.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount == 2 }
    }

    /**
     * Opens the one album in the editors' picker that [activity] shows under [tag] and taps [count] of its items; returns
     * the picker's window. The host draws no window, so the picker's Compose grid is laid out as Compose's test rule lays it out.
     */
    @OptIn(ExperimentalComposeUiApi::class)
    private fun tapInPicker(activity: androidx.fragment.app.FragmentActivity, tag: String, count: Int): View {
        shadowOf(Looper.getMainLooper()).idle()
        val picker = (activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).requireDialog().window!!.decorView
        fun tiles(least: Int, shows: (View) -> Boolean): List<View> {
            var found = emptyList<View>()
            waitFor {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                composeRoots(picker).forEach { it.measureAndLayoutForTest() }
                found = views(picker).filter(shows)
                found.size >= least
            }
            return found
        }
        tiles(1) { it.isClickable && it.getTag(R.id.albumLoopIdentity) != null }.first().performClick()
        tiles(count) { it.getTag(R.id.viewerFavoritesSource) != null }.take(count).forEach { it.performClick() }
        return picker
    }

    /** The photo editor's Slideshow opens the editors' picker; with two photos tapped, the merge editor opens on the photo and both, and saves a video. */
    @Test
    fun makesASlideshowOfPickedPhotos() {
        TestMediaStore.addImage(root, "DCIM/Camera", "dune.jpg", android.graphics.Color.YELLOW)
        TestMediaStore.addImage(root, "DCIM/Camera", "reef.jpg", android.graphics.Color.GREEN)
        val editor = photoEditor()
        editor.performPhotoTool(R.id.btnSlideshow)
        click("Done 2", tapInPicker(editor, "photo_slideshow", 2))
        waitFor { shadowOf(editor).peekNextStartedActivity() != null }
        val merge = Robolectric.buildActivity(MergeActivity::class.java, next(editor)).setup().get()
        waitFor { merge.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount == 3 }
        merge.saveMergedVideo()
        val model = ViewModelProvider(merge)[MergeVideoViewModel::class.java]
        waitFor { model.mergedVideoPath.value != null }
        assertEquals(9.0, duration(savedVideoCopy(merge)), 0.5)
    }

    /** Text added in the photo editor is drawn into the photo, and the saved copy keeps the photo's 64x48. */
    @Test
    fun savesATextPhotoAtItsSize() {
        val saved = photoEditSavedAsCopy { editor ->
            editor.performPhotoTool(R.id.btnPhotoText)
            shadowOf(Looper.getMainLooper()).idle()
            val text = editor.supportFragmentManager.findFragmentByTag("photo_text")!!.requireView()
            text.findViewById<android.widget.EditText>(R.id.txtPhoto).setText("Hello")
            text.findViewById<View>(R.id.btnAddText).performClick()
        }
        assertEquals(64 to 48, saved.width to saved.height)
    }

    /** The photo editor's Text tool is open when the system recreates the editor (a rotation); text typed in the restored tool goes onto the photo. */
    @Test
    fun addsTextInAToolRestoredWithTheEditor() {
        val run = photoEditorRun()
        run.get().performPhotoTool(R.id.btnPhotoText)
        shadowOf(Looper.getMainLooper()).idle()
        val editor = run.recreate().get()
        waitFor { editor.binding.layoutProcessing.root.visibility == View.GONE }
        val text = editor.supportFragmentManager.findFragmentByTag("photo_text")!!.requireView()
        text.findViewById<android.widget.EditText>(R.id.txtPhoto).setText("Hello")
        text.findViewById<View>(R.id.btnAddText).performClick()
        shadowOf(Looper.getMainLooper()).idle() // Compose's queued recomposition runs here, not lost at the test's end.
        assertTrue(views(editor.binding.photoEditorView).any { it is android.widget.TextView && it.text.toString() == "Hello" })
    }

    /** The merge editor's Video PiP on a red clip; Layout's Add media opens the editors' picker, whose tapped blue clip joins the grid, and Done renders both. */
    @Test
    fun composesATappedClipBesideAClip() {
        val (red, _) = listOf("red", "blue").map { color ->
            File(root, "DCIM/Camera/$color.mp4").also {
                it.parentFile!!.mkdirs()
                check(ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "color=c=$color:s=160x120:d=2", "-pix_fmt", "yuv420p", it.path).start().waitFor() == 0)
            }
        }
        // Only the blue clip is in the library, so the picker's Camera album holds it alone.
        TestMediaStore.addFile(root, "DCIM/Camera/blue.mp4", "video/mp4", MediaStore.Video.Media.EXTERNAL_CONTENT_URI)
        val merge = Robolectric.buildActivity(MergeActivity::class.java, Intent(app, MergeActivity::class.java)
            .putStringArrayListExtra(MergeActivity.MEDIA_PATHS_KEY, arrayListOf(red.path)).putExtra(MergeActivity.MEDIA_NAME_KEY, "red.mp4")).setup().get()
        click("Video PiP", merge.window.decorView)
        val pip = Robolectric.buildActivity(PipCompositionActivity::class.java, shadowOf(merge).nextStartedActivityForResult.intent).setup().get()
        waitFor { pip.grid.items.size == 1 }
        click("Layout", pip.window.decorView)
        click("Add media", pip.window.decorView)
        tapInPicker(pip, "pip_media", 1)
        waitFor { pip.grid.items.size == 2 }
        click("Done", pip.window.decorView)
        waitFor { pip.isFinishing }
        val frame = pixels(File(shadowOf(pip).resultIntent.getStringExtra("pip_result")!!))
        assertTrue(frame.any { (r, g, b) -> r > 200 && g < 60 && b < 60 })
        assertTrue(frame.any { (r, g, b) -> b > 200 && r < 60 && g < 60 })
    }

    /** The merge editor's Video PiP on a 64x48 photo stored sideways (EXIF orientation 6, as a camera held upright writes it): the photo enters the grid upright, 48x64. */
    @Test
    fun composesASidewaysPhotoUpright() {
        TestMediaStore.addImage(root, "DCIM/Camera", "portrait.jpg")
        val photo = File(root, "DCIM/Camera/portrait.jpg")
        ExifInterface(photo).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "6"); saveAttributes() }
        val merge = Robolectric.buildActivity(MergeActivity::class.java, Intent(app, MergeActivity::class.java)
            .putStringArrayListExtra(MergeActivity.MEDIA_PATHS_KEY, arrayListOf(photo.path))).setup().get()
        click("Video PiP", merge.window.decorView)
        val pip = Robolectric.buildActivity(PipCompositionActivity::class.java, shadowOf(merge).nextStartedActivityForResult.intent).setup().get()
        waitFor { pip.grid.items.size == 1 }
        assertEquals(48 to 64, pip.grid.items.single().let { it.width to it.height })
    }

    /** The row as the library reads it (LibraryViewModel.mediaItem). */
    private fun item(uri: Uri): MediaItemObj = app.contentResolver.query(uri, null, null, null, null)!!.use { c ->
        c.moveToFirst()
        fun s(column: String) = c.getString(c.getColumnIndexOrThrow(column))
        fun l(column: String) = c.getLong(c.getColumnIndexOrThrow(column))
        val folder = File(s("_data")).parent
        MediaItemObj(ContentUris.parseId(uri), uri, s("_display_name"), File(folder).name, folder, l("_size"), l("media_type").toInt(),
            s("mime_type"), c.getColumnIndex("duration").takeIf { it >= 0 }?.let(c::getLong) ?: 0, l("date_added"), l("date_modified"))
    }

    private fun next(activity: Activity): Intent = shadowOf(activity).nextStartedActivity

    private fun waitFor(seconds: Int = 60, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out; last message: ${ShadowToast.getTextOfLatestToast()}" }
            Thread.sleep(50)
        }
    }

    /** Taps the enabled Compose control labelled [label] in [view], or else in the dialog shown last, once it is there. */
    private fun click(label: String, view: View? = null) {
        var node: SemanticsNode? = null
        waitFor {
            val host = view ?: ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView
            node = host?.let(::composeRoots).orEmpty().flatMap { nodes(it.semanticsOwner.rootSemanticsNode) }.firstOrNull {
                it.config.getOrNull(SemanticsActions.OnClick) != null && it.config.getOrNull(SemanticsProperties.Disabled) == null &&
                    (it.config.getOrNull(SemanticsProperties.Text).orEmpty().any { t -> t.text == label } ||
                        it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().contains(label))
            }
            node != null
        }
        node!!.config[SemanticsActions.OnClick].action!!()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun composeRoots(view: View) = views(view).filterIsInstance<ViewRootForTest>()

    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    private fun nodes(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { nodes(it) }

    private fun duration(file: File) = ffprobe(file).getJSONObject("format").getString("duration").toDouble()

    /** Whether the first frame's pixels are all gray. */
    private fun gray(file: File): Boolean {
        val rgb = pixels(file)
        return rgb.isNotEmpty() && rgb.all { (r, g, b) -> maxOf(r, g, b) - minOf(r, g, b) <= 4 }
    }

    /** The first frame's pixels as (r, g, b). */
    private fun pixels(file: File): List<List<Int>> {
        val process = ProcessBuilder("ffmpeg", "-v", "error", "-i", file.path, "-frames:v", "1", "-f", "rawvideo", "-pix_fmt", "rgb24", "-").start()
        return process.inputStream.readBytes().map { it.toInt() and 0xff }.chunked(3)
    }

    private fun format(file: File) = ffprobe(file).getJSONObject("format").getString("format_name")

    companion object {
        private val probed = mutableSetOf<String>()

        fun ffprobe(file: File): JSONObject {
            val process = ProcessBuilder("ffprobe", "-v", "error", "-show_format", "-show_streams", "-of", "json", file.path).start()
            return JSONObject(process.inputStream.bufferedReader().readText().also { process.waitFor() })
        }
    }

    /** The device's retriever reads any file; the host's knows only registered ones, so each file is registered with what ffprobe reads. */
    @Implements(MediaMetadataRetriever::class)
    class ProbedRetriever : ShadowMediaMetadataRetriever() {
        @Implementation
        override fun setDataSource(path: String) {
            val info = ffprobe(File(path))
            val streams = info.optJSONArray("streams")
            for (i in 0 until (streams?.length() ?: 0)) {
                val stream = streams!!.getJSONObject(i)
                if (stream.getString("codec_type") == "video") {
                    addMetadata(path, MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes")
                    addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, stream.getInt("width").toString())
                    addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, stream.getInt("height").toString())
                    addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0")
                }
                if (stream.getString("codec_type") == "audio") addMetadata(path, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes")
            }
            info.optJSONObject("format")?.optString("duration")?.toDoubleOrNull()?.let {
                addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, (it * 1000).toLong().toString())
            }
            super.setDataSource(path)
        }
    }

    /** Likewise for the extractor: each file's tracks, with their MIME type and frame rate, as ffprobe reads them. */
    @Implements(MediaExtractor::class)
    class ProbedExtractor : ShadowMediaExtractor() {
        @Implementation
        override fun setDataSource(path: String) {
            if (probed.add(path)) {
                val streams = ffprobe(File(path)).optJSONArray("streams")
                for (i in 0 until (streams?.length() ?: 0)) {
                    val stream = streams!!.getJSONObject(i)
                    val format = MediaFormat()
                    format.setString(MediaFormat.KEY_MIME, stream.getString("codec_type") + "/" + stream.getString("codec_name"))
                    stream.optString("r_frame_rate").split('/').takeIf { it.size == 2 && it[1] != "0" }?.let {
                        format.setFloat(MediaFormat.KEY_FRAME_RATE, it[0].toFloat() / it[1].toFloat())
                    }
                    addTrack(DataSource.toDataSource(path), format, ByteArray(0))
                }
            }
            super.setDataSource(path)
        }
    }
}
