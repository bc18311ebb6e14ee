package app.iso.gk

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.widget.ImageView
import androidx.media3.common.Player
import androidx.media3.session.MediaSessionService
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import app.iso.gk.main.App
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ocr.ExtractedTextBottomSheet
import app.iso.gk.ui.gallery.GalleryPagerActivity
import app.iso.gk.ui.mainnavigation.LibraryFragment
import app.iso.gk.ui.viewer.DocumentViewerIntents
import app.iso.gk.ui.viewer.ExternalDocumentActivity
import app.iso.gk.ui.viewer.MusicPlaybackService
import app.iso.gk.ui.viewer.MusicPlayerActivity
import app.iso.gk.ui.viewer.MusicQueue
import app.iso.gk.ui.viewer.PaneMediaViewerFragment
import app.iso.gk.ui.viewer.VideoPlayerActivity
import app.iso.gk.utils.FileBrowser
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Jobs 6, 7, 15, 24, 26, 27: the viewers and the music player, opened with the Intents the app's own code builds. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ViewerJobsTest {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var root: File

    @Before
    fun setUp() {
        root = TestMediaStore.install()
        // The host's provider numbers rows from 1 in every test, where a device never reuses an id: Glide's cache starts empty.
        com.bumptech.glide.Glide.tearDown()
    }

    private fun idle(until: () -> Boolean = { false }, steps: Int = 100) {
        repeat(steps) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (until()) return
            Thread.sleep(50)
        }
    }

    /** The colour at the centre of what [view] shows, or null while it shows nothing. */
    private fun centreColour(view: ImageView): Int? {
        val drawable: Drawable = view.drawable ?: return null
        val bitmap = Bitmap.createBitmap(drawable.intrinsicWidth.coerceAtLeast(1), drawable.intrinsicHeight.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        drawable.setBounds(0, 0, bitmap.width, bitmap.height)
        drawable.draw(Canvas(bitmap))
        return bitmap.getPixel(bitmap.width / 2, bitmap.height / 2)
    }

    private fun near(expected: Int, actual: Int?) = actual != null &&
        listOf(Color::red, Color::green, Color::blue).all { Math.abs(it(expected) - it(actual)) < 40 }

    /** The items the Files tab builds for files in shared storage (FilesFragment.open). */
    private fun media(vararg files: File): List<MediaItemObj> = files.map { FileBrowser.media(app, it) }

    private fun ffmpeg(vararg args: String) {
        val process = ProcessBuilder(listOf("ffmpeg", "-y", "-loglevel", "error") + args).redirectErrorStream(true).start()
        val out = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0) { out }
    }

    private fun video(folder: String, name: String): File {
        val file = File(root, "$folder/$name").apply { parentFile!!.mkdirs() }
        ffmpeg("-f", "lavfi", "-i", "testsrc=size=160x120:rate=10:duration=2", "-pix_fmt", "yuv420p", "-c:v", "libx264", file.path)
        TestMediaStore.addFile(root, "$folder/$name", "video/mp4", MediaStore.Video.Media.EXTERNAL_CONTENT_URI)
        return file
    }

    private fun image(folder: String, name: String, colour: Int): File {
        TestMediaStore.addImage(root, folder, name, colour)
        return File(root, "$folder/$name")
    }

    private fun viewerPane(activity: Activity): PaneMediaViewerFragment =
        (activity as VideoPlayerActivity).supportFragmentManager.fragments.filterIsInstance<PaneMediaViewerFragment>().single()

    @Test
    fun job6_viewsPhotosAndSwipes() {
        val items = media(image("DCIM/Camera", "a.jpg", Color.RED), image("DCIM/Camera", "b.jpg", Color.GREEN))
        // LibraryAdapter.open: the shared list and the tapped position, then the pager.
        App.mediaItems = items
        LibraryFragment.currentPosition = 0
        val activity = Robolectric.buildActivity(GalleryPagerActivity::class.java,
            Intent(app, GalleryPagerActivity::class.java).putExtra("viewer.fromFavorites", false)).setup().get()
        fun page(position: Int) = activity.binding.recyclerView.layoutManager!!.findViewByPosition(position)
            ?.findViewById<ImageView>(R.id.thumbnail)
        idle({ near(Color.RED, page(0)?.let(::centreColour)) })
        assertTrue(near(Color.RED, page(0)?.let(::centreColour)))
        assertEquals(items[0].id, activity.mediaSelected?.id)
        // A tap on the right half of the photo goes to the next one (the host's clock starts near 0, so time passes first,
        // or the viewer takes the tap for the second of a double tap).
        idle(steps = 5)
        val photo = page(0)!!
        photo.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, photo.width * 0.8f, photo.height / 2f, 0))
        photo.performClick()
        idle({ activity.mediaSelected?.id == items[1].id && near(Color.GREEN, page(1)?.let(::centreColour)) })
        assertEquals(items[1].id, activity.mediaSelected?.id)
        assertTrue(near(Color.GREEN, page(1)?.let(::centreColour)))
    }

    @Test
    fun job7_playsAVideo() {
        val items = media(video("DCIM/Camera", "clip.mp4"))
        App.mediaItems = items
        LibraryFragment.currentPosition = 0
        val activity = Robolectric.buildActivity(VideoPlayerActivity::class.java,
            Intent(app, VideoPlayerActivity::class.java).putExtra("viewer.fromFavorites", false)).setup().get()
        val player = viewerPane(activity).ui!!.playerView.player!!
        idle({ player.playbackState == Player.STATE_READY })
        assertEquals(items[0].uri, player.currentMediaItem?.localConfiguration?.uri)
        assertEquals(Player.STATE_READY, player.playbackState)
        assertTrue(player.duration in 1900L..2100L)
    }

    @Test
    fun job15_extractsTextFromAnImage() {
        val file = File(root, "Pictures/sign.png").apply { parentFile!!.mkdirs() }
        val bitmap = Bitmap.createBitmap(800, 300, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).apply {
            drawColor(Color.WHITE)
            drawText("HARBOUR", 40f, 200f, Paint().apply { color = Color.BLACK; textSize = 140f; isAntiAlias = true })
        }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        TestMediaStore.addFile(root, "Pictures/sign.png", "image/png", MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        // FilesFragment.open: photos open in the viewer with their folder neighbours.
        val item = media(file).single()
        App.mediaItems = listOf(item)
        LibraryFragment.currentPosition = 0
        val activity = Robolectric.buildActivity(VideoPlayerActivity::class.java,
            Intent(app, VideoPlayerActivity::class.java).setDataAndType(item.uri, item.mimeType).putExtra("MediaKey", item)).setup().get()
        val pane = viewerPane(activity)
        idle(steps = 5)
        pane.ui!!.btnExtractText.performClick()
        fun sheet() = pane.childFragmentManager.fragments.filterIsInstance<ExtractedTextBottomSheet>().firstOrNull()
        fun shown() = sheet()?.view?.let(::visibleText).orEmpty()
        idle({ shown().any { "HARBOUR" in it } }, steps = 300)
        assertTrue(shown().toString(), shown().any { "HARBOUR" in it })
    }

    @Test
    fun job26_viewsADocument() {
        val file = File(root, "Documents/notes.txt").apply { parentFile!!.mkdirs(); writeText("Pack the tent\nBuy stamps\n") }
        TestMediaStore.addFile(root, "Documents/notes.txt", "text/plain")
        // FilesFragment.open: a document opens in its viewer.
        val intent = DocumentViewerIntents.create(app, media(file).single())
        val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).setup().get()
        idle({ visibleText(activity).any { "Buy stamps" in it } })
        assertTrue(visibleText(activity).toString(), visibleText(activity).any { "Pack the tent" in it && "Buy stamps" in it })
    }

    @Test
    fun job27_opensAFileSharedByAnotherApp() {
        val shared = TestMediaStore.addImage(root, "Download", "shared.jpg", Color.MAGENTA)
        val external = Robolectric.buildActivity(ExternalDocumentActivity::class.java,
            Intent(Intent.ACTION_VIEW).setDataAndType(shared, "image/jpeg").setClassName(app, ExternalDocumentActivity::class.java.name)).setup().get()
        val routed = shadowOf(external).nextStartedActivity
        assertEquals(VideoPlayerActivity::class.java.name, routed.component?.className)
        val viewer = Robolectric.buildActivity(VideoPlayerActivity::class.java, routed).setup().get()
        val photo = viewerPane(viewer).ui!!.photoView
        idle({ near(Color.MAGENTA, centreColour(photo)) })
        assertTrue(near(Color.MAGENTA, centreColour(photo)))
    }

    private fun visibleText(activity: Activity): List<String> = visibleText(activity.window.decorView)

    private fun visibleText(root: android.view.View): List<String> {
        fun texts(view: android.view.View): List<String> = when (view) {
            is androidx.compose.ui.platform.ViewRootForTest -> nodeTexts(view.semanticsOwner.unmergedRootSemanticsNode)
            is android.widget.TextView -> listOf(view.text.toString())
            is android.view.ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> emptyList()
        }
        return texts(root)
    }

    private fun nodeTexts(node: androidx.compose.ui.semantics.SemanticsNode): List<String> =
        node.config.getOrNull(androidx.compose.ui.semantics.SemanticsProperties.Text).orEmpty().map { it.text } +
            node.children.flatMap { nodeTexts(it) }

    @Test
    fun job24_playsMusic() {
        val file = File(root, "Music/tone.wav").apply { parentFile!!.mkdirs() }
        ffmpeg("-f", "lavfi", "-i", "sine=frequency=440:duration=30", file.path)
        TestMediaStore.addFile(root, "Music/tone.wav", "audio/x-wav", MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)
        // The host binds no service on its own: the playback service's session binder is handed to it, as the device would.
        val service = Robolectric.buildService(MusicPlaybackService::class.java).create()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, MusicPlaybackService::class.java),
            service.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE)))
        // LibraryAdapter.open: a song opens the player over the songs around it.
        val songs = media(file)
        MusicQueue.items = songs
        val screen = Robolectric.buildActivity(MusicPlayerActivity::class.java, Intent(app, MusicPlayerActivity::class.java)
            .putExtra("queueIndex", 0).putExtra("MediaKey", songs[0])).setup()
        val activity = screen.get()
        // The host's audio output takes samples as fast as they come, so the track may already have played to its end.
        idle({ activity.controller?.playbackState.let { it == Player.STATE_READY || it == Player.STATE_ENDED } })
        val controller = activity.controller!!
        assertEquals(songs[0].uri.toString(), controller.currentMediaItem?.mediaId)
        assertTrue(controller.playbackState == Player.STATE_READY || controller.playbackState == Player.STATE_ENDED)
        assertTrue(controller.duration in 29900L..30100L)
        // The session's player lives on after the test otherwise, and the next test's looper waits on it.
        screen.destroy()
        service.destroy()
    }
}
