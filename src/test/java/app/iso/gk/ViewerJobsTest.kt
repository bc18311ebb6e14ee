/*
 * Opens the photo pager, the media viewer, the document viewers, stories and the music player with
 * the same intents and shared lists the app's own code sets, then checks what ends up on screen.
 * Test media is real: images through TestMediaStore, videos and tones made by an ffmpeg process on
 * the host, and a PDF and a workbook written by hand. Results are read from the centre pixel of a
 * drawable, from view and Compose semantics text, and from player state, while idle() steps the
 * main looper until a condition holds. The shadows and RemoteBinder at the end let the isolated
 * PDF service, the media session service and the PDF processor run on the host.
 */
package app.iso.gk

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.ServiceConnection
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.graphics.pdf.LoadParams
import android.graphics.pdf.RenderParams
import android.net.Uri
import android.os.Binder
import android.os.IBinder
import android.os.IInterface
import android.os.Looper
import android.os.Parcel
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.widget.ImageView
import androidx.media3.common.Player
import androidx.media3.session.MediaSessionService
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.exifinterface.media.ExifInterface
import androidx.fragment.app.DialogFragment
import androidx.navigation.findNavController
import androidx.test.core.app.ApplicationProvider
import app.iso.gk.databinding.FragmentForYouBinding
import app.iso.gk.databinding.FragmentStoryBinding
import app.iso.gk.main.App
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ocr.ExtractedTextBottomSheet
import app.iso.gk.ui.MainActivity
import app.iso.gk.ui.foryou.StoriesActivity
import app.iso.gk.ui.foryou.StoryFragment
import app.iso.gk.ui.gallery.GalleryPagerActivity
import app.iso.gk.ui.mainnavigation.ForYouFragment
import app.iso.gk.ui.mainnavigation.GalleryBottomNavigationView
import app.iso.gk.ui.mainnavigation.LibraryFragment
import app.iso.gk.ui.viewer.DocumentViewerIntents
import app.iso.gk.ui.viewer.ExternalDocumentActivity
import app.iso.gk.ui.viewer.IsolatedDocumentService
import app.iso.gk.ui.viewer.MusicPlaybackService
import app.iso.gk.ui.viewer.MusicPlayerActivity
import app.iso.gk.ui.viewer.MusicPlaylists
import app.iso.gk.ui.viewer.MusicQueue
import app.iso.gk.ui.viewer.PaneMediaViewerFragment
import app.iso.gk.ui.viewer.PdfViewerActivity
import app.iso.gk.ui.viewer.VideoPlayerActivity
import app.iso.gk.utils.FileBrowser
import app.iso.gk.utils.NavigationCustomization
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.nio.file.Files
import java.time.Duration
import java.util.concurrent.Executor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.shadows.ShadowDialog

/** The stories, the viewers and the music player, opened with the Intents the app's own code builds. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [IsolatedProcessContext::class, PageCountingPdfProcessor::class, HostLinux::class])
class ViewerJobsTest {
    /**
     * A getter, so each use returns the current test's application context.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Shared storage root from TestMediaStore.install(); the helpers below create files under it
     * by relative folder.
     */
    private lateinit var root: File

    /**
     * Runs before each test: fresh storage, and Glide's state cleared.
     */
    @Before
    fun setUp() {
        root = TestMediaStore.install()
        // The host's provider numbers rows from 1 in every test, where a device never reuses an id: Glide's cache starts empty.
        com.bumptech.glide.Glide.tearDown()
    }

    /**
     * Up to steps looper steps of tick ms, each followed by a 50 ms real sleep so background
     * decoders and players progress. It returns as soon as until holds after a step and never
     * fails by itself: the default of 100 × 100 ms covers ten seconds of looper time, and callers
     * assert afterwards.
     */
    private fun idle(until: () -> Boolean = { false }, steps: Int = 100, tick: Long = 100) {
        repeat(steps) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(tick))
            if (until()) return
            Thread.sleep(50)
        }
    }

    /** The colour at the centre of what [view] shows, or null while it shows nothing. */
    private fun centreColour(view: ImageView): Int? {
        val drawable: Drawable = view.drawable ?: return null
        // coerceAtLeast(1) keeps drawables with no intrinsic size, which report -1, from failing
        // createBitmap; such a drawable is drawn at 1×1.
        val bitmap = Bitmap.createBitmap(drawable.intrinsicWidth.coerceAtLeast(1), drawable.intrinsicHeight.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        drawable.setBounds(0, 0, bitmap.width, bitmap.height)
        drawable.draw(Canvas(bitmap))
        // The centre pixel, so letterboxing or borders at the edges do not affect the check.
        return bitmap.getPixel(bitmap.width / 2, bitmap.height / 2)
    }

    /**
     * Alpha is ignored, and red, green and blue may each differ by at most 39, which absorbs
     * compression and scaling. Pure red against (230, 20, 10) passes, but against (200, 0, 0) it
     * fails because red is 55 off.
     */
    private fun near(expected: Int, actual: Int?) = actual != null &&
        listOf(Color::red, Color::green, Color::blue).all { Math.abs(it(expected) - it(actual)) < 40 }

    /** The items the Files tab builds for files in shared storage (FilesFragment.open). */
    private fun media(vararg files: File): List<MediaItemObj> = files.map { FileBrowser.media(app, it) }

    private fun ffmpeg(vararg args: String) {
        // -y overwrites an existing output, and -loglevel error limits output to errors. stderr is
        // merged into stdout.
        val process = ProcessBuilder(listOf("ffmpeg", "-y", "-loglevel", "error") + args).redirectErrorStream(true).start()
        // Reads all output before waitFor, so a full pipe cannot stall the process. A nonzero exit
        // fails the test with that output as the message.
        val out = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0) { out }
    }

    private fun video(folder: String, name: String): File {
        val file = File(root, "$folder/$name").apply { parentFile!!.mkdirs() }
        // A two-second 160×120 test pattern at ten frames per second, encoded as H.264 in yuv420p.
        // The 1900–2100 ms duration window in playsAVideo rests on these two seconds.
        ffmpeg("-f", "lavfi", "-i", "testsrc=size=160x120:rate=10:duration=2", "-pix_fmt", "yuv420p", "-c:v", "libx264", file.path)
        // Registered under the video collection URI, so the media item built for it is a video.
        TestMediaStore.addFile(root, "$folder/$name", "video/mp4", MediaStore.Video.Media.EXTERNAL_CONTENT_URI)
        return file
    }

    private fun image(folder: String, name: String, colour: Int): File {
        // addImage writes the file itself, in the given colour, and registers it; the path
        // returned is where it wrote it.
        TestMediaStore.addImage(root, folder, name, colour)
        return File(root, "$folder/$name")
    }

    /**
     * The cast fails unless activity is a VideoPlayerActivity, and single() fails unless exactly
     * one pane fragment is attached.
     */
    private fun viewerPane(activity: Activity): PaneMediaViewerFragment =
        (activity as VideoPlayerActivity).supportFragmentManager.fragments.filterIsInstance<PaneMediaViewerFragment>().single()

    @Test
    fun viewsPhotosAndSwipes() {
        val items = media(image("DCIM/Camera", "a.jpg", Color.RED), image("DCIM/Camera", "b.jpg", Color.GREEN))
        // LibraryAdapter.open: the shared list and the tapped position, then the pager.
        App.mediaItems = items
        LibraryFragment.currentPosition = 0
        val activity = Robolectric.buildActivity(GalleryPagerActivity::class.java,
            Intent(app, GalleryPagerActivity::class.java).putExtra("viewer.fromFavorites", false)).setup().get()
        // findViewByPosition returns null for pages that are not laid out, so page(1) stays null
        // until the pager reaches it.
        fun page(position: Int) = activity.binding.recyclerView.layoutManager!!.findViewByPosition(position)
            ?.findViewById<ImageView>(R.id.thumbnail)
        // Waits for the first photo to be decoded and shown, not just for its page to exist.
        idle({ near(Color.RED, page(0)?.let(::centreColour)) })
        assertTrue(near(Color.RED, page(0)?.let(::centreColour)))
        assertEquals(items[0].id, activity.mediaSelected?.id)
        // A tap on the right half of the photo goes to the next one (the host's clock starts near 0, so time passes first,
        // or the viewer takes the tap for the second of a double tap).
        idle(steps = 5)
        val photo = page(0)!!
        // Only a DOWN event is dispatched, placing the touch at 80% of the photo's width, in its
        // right half. performClick then completes the tap.
        photo.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, photo.width * 0.8f, photo.height / 2f, 0))
        photo.performClick()
        // Waits for the selection and the shown colour to agree, since the pager can move before
        // the next photo is drawn.
        idle({ activity.mediaSelected?.id == items[1].id && near(Color.GREEN, page(1)?.let(::centreColour)) })
        assertEquals(items[1].id, activity.mediaSelected?.id)
        assertTrue(near(Color.GREEN, page(1)?.let(::centreColour)))
    }

    @Test
    fun showsThePhotosSavedLocationFromTheViewer() {
        val file = image("DCIM/Camera", "harbour.jpg", Color.CYAN)
        // Coordinates written into the JPEG's EXIF. The assertion below expects all six decimals
        // in the dialog.
        ExifInterface(file.path).apply { setLatLong(59.329323, 18.068581); saveAttributes() }
        // The user allowed the app to read media locations.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_MEDIA_LOCATION)
        // LibraryAdapter.open: an album's photo opens in the pager.
        App.mediaItems = media(file)
        LibraryFragment.currentPosition = 0
        val activity = Robolectric.buildActivity(GalleryPagerActivity::class.java,
            Intent(app, GalleryPagerActivity::class.java).putExtra("viewer.fromFavorites", false)).setup().get()
        // Before the wait, the location button may not be shown yet.
        val button = activity.binding.btnMediaLocation
        idle({ button.isShown })
        button.performClick()
        // The visible text of the dialog fragment tagged media_location. It is empty while the
        // fragment, its dialog or its window does not exist yet, so the waits can poll it.
        val shown = { (activity.supportFragmentManager.findFragmentByTag("media_location") as? DialogFragment)?.dialog?.window?.decorView?.let(::visibleText).orEmpty() }
        idle({ shown().any { "59.329323" in it } })
        assertTrue(shown().toString(), shown().any { "Latitude: 59.329323" in it && "Longitude: 18.068581" in it })
    }

    /** The user picks Set as wallpaper in the viewer's menu, turns the phone while Home, Lock or both is asked, then taps Home. */
    @Test
    fun restoredWallpaperSheetCropsThePhotoForHome() {
        val file = image("DCIM/Camera", "a.jpg", Color.RED)
        App.mediaItems = media(file)
        LibraryFragment.currentPosition = 0
        val viewer = Robolectric.buildActivity(GalleryPagerActivity::class.java,
            Intent(app, GalleryPagerActivity::class.java).putExtra("viewer.fromFavorites", false)).setup()
        // Waits until the pager has a selected item, which the menu actions work on.
        idle({ viewer.get().mediaSelected != null })
        viewer.get().binding.btnMoreActions.performClick()
        idle({ ShadowDialog.getLatestDialog() != null })
        // Set as wallpaper is a Compose entry in the menu dialog's own window, so that window's
        // decor view is searched.
        tap("Set as wallpaper", ShadowDialog.getLatestDialog().window!!.decorView)
        // recreate() destroys and rebuilds the activity as turning the phone would. The sheet is
        // then looked up on the new instance, where the fragment manager restored it.
        viewer.recreate()
        val activity = viewer.get()
        val sheet = { activity.supportFragmentManager.findFragmentByTag("wallaper")?.view }
        idle({ sheet() != null })
        sheet()!!.findViewById<android.view.View>(R.id.btnHome).performClick()
        // Home goes on to the crop screen, for the photo shown.
        val crop = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(App.mediaItems[0].uri, crop.getParcelableExtra(com.yalantis.ucrop.UCrop.EXTRA_INPUT_URI, Uri::class.java))
    }

    @Test
    fun playsAVideo() {
        val items = media(video("DCIM/Camera", "clip.mp4"))
        App.mediaItems = items
        LibraryFragment.currentPosition = 0
        val activity = Robolectric.buildActivity(VideoPlayerActivity::class.java,
            Intent(app, VideoPlayerActivity::class.java).putExtra("viewer.fromFavorites", false)).setup().get()
        // The player attached to the pane's PlayerView; !! fails if the pane has not set one up.
        val player = viewerPane(activity).ui!!.playerView.player!!
        idle({ player.playbackState == Player.STATE_READY })
        assertEquals(items[0].uri, player.currentMediaItem?.localConfiguration?.uri)
        assertEquals(Player.STATE_READY, player.playbackState)
        // About two seconds, from the clip ffmpeg made, within 100 ms either way.
        assertTrue(player.duration in 1900L..2100L)
    }

    @Test
    fun reopensAVideoWhereItStopped() {
        val items = media(video("DCIM/Camera", "clip.mp4"))
        // Each call sets the shared list again and builds a fresh viewer, as a new tap on the clip
        // would.
        fun open(): Pair<org.robolectric.android.controller.ActivityController<VideoPlayerActivity>, Player> {
            App.mediaItems = items
            LibraryFragment.currentPosition = 0
            val viewer = Robolectric.buildActivity(VideoPlayerActivity::class.java,
                Intent(app, VideoPlayerActivity::class.java).putExtra("viewer.fromFavorites", false)).setup()
            // Short steps until the pane is laid out: the clip plays on while the clock moves.
            idle({ viewer.get().supportFragmentManager.fragments.any { it is PaneMediaViewerFragment } }, tick = 10)
            return viewer to viewerPane(viewer.get()).ui!!.playerView.player!!
        }
        // The host moves its clock a frame on every frame asked for, so the reopened clip would play on before it is read.
        ShadowChoreographer.setPaused(true)
        val (first, player) = open()
        // The user pauses at 1.2 s and leaves.
        player.pause()
        player.seekTo(1200L)
        // Seeking is asynchronous; the viewer is left only once the player reports the new
        // position.
        idle({ player.currentPosition >= 1200L })
        // Destroying the first viewer is the user leaving.
        first.pause().stop().destroy()
        // The reopened clip must resume between 1200 and 1500 ms, which allows for what plays
        // before the position is read.
        assertTrue(open().second.currentPosition in 1200L..1500L)
    }

    @Test
    fun hidesTheControlsAfterTheSetDelay() {
        App.mediaItems = media(video("DCIM/Camera", "clip.mp4"))
        LibraryFragment.currentPosition = 0
        val viewer = Robolectric.buildActivity(VideoPlayerActivity::class.java,
            Intent(app, VideoPlayerActivity::class.java).putExtra("viewer.fromFavorites", false)).setup().windowFocusChanged(true)
        val controls = viewerPane(viewer.get()).ui!!.topToolbar
        assertTrue(controls.isShown)
        // The default delay is ten seconds.
        idle({ !controls.isShown }, steps = 150)
        assertTrue(!controls.isShown)
    }

    @Test
    fun extractsTextFromAnImage() {
        val file = File(root, "Pictures/sign.png").apply { parentFile!!.mkdirs() }
        val bitmap = Bitmap.createBitmap(800, 300, Bitmap.Config.ARGB_8888)
        // Large black text on white at 800×300 gives recognition high-contrast letters to read.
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
        // A few short steps let the pane lay out before its button is used.
        idle(steps = 5)
        pane.ui!!.btnExtractText.performClick()
        fun sheet() = pane.childFragmentManager.fragments.filterIsInstance<ExtractedTextBottomSheet>().firstOrNull()
        fun shown() = sheet()?.view?.let(::visibleText).orEmpty()
        // 300 steps give recognition up to 30 seconds of looper time.
        idle({ shown().any { "HARBOUR" in it } }, steps = 300)
        assertTrue(shown().toString(), shown().any { "HARBOUR" in it })
    }

    @Test
    fun viewsADocument() {
        val file = File(root, "Documents/notes.txt").apply { parentFile!!.mkdirs(); writeText("Pack the tent\nBuy stamps\n") }
        TestMediaStore.addFile(root, "Documents/notes.txt", "text/plain")
        // FilesFragment.open: a document opens in its viewer.
        val intent = DocumentViewerIntents.create(app, media(file).single())
        val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).setup().get()
        // visibleText reads both TextViews and Compose text, whichever the document viewer uses.
        idle({ visibleText(activity).any { "Buy stamps" in it } })
        assertTrue(visibleText(activity).toString(), visibleText(activity).any { "Pack the tent" in it && "Buy stamps" in it })
        // A workbook whose chart sheet sits beside its worksheet still previews the worksheet.
        val rel = "http://schemas.openxmlformats.org/officeDocument/2006/relationships"
        // Costs is sheet 1, pointing through rId1 to a worksheet, and Chart is sheet 2, pointing
        // through rId2 to a chartsheet. The preview has to reach the worksheet's inline string
        // Tent hire.
        java.util.zip.ZipOutputStream(File(root, "Documents/budget.xlsx").outputStream()).use { zip ->
            mapOf("xl/workbook.xml" to """<workbook xmlns:r="$rel"><sheets><sheet name="Costs" sheetId="1" r:id="rId1"/><sheet name="Chart" sheetId="2" r:id="rId2"/></sheets></workbook>""",
                "xl/_rels/workbook.xml.rels" to """<Relationships><Relationship Id="rId1" Type="$rel/worksheet" Target="worksheets/sheet1.xml"/><Relationship Id="rId2" Type="$rel/chartsheet" Target="chartsheets/sheet1.xml"/></Relationships>""",
                "xl/worksheets/sheet1.xml" to """<worksheet><sheetData><row r="1"><c r="A1" t="inlineStr"><is><t>Tent hire</t></is></c></row></sheetData></worksheet>""",
                "xl/chartsheets/sheet1.xml" to "<chartsheet/>"
            ).forEach { (name, xml) -> zip.putNextEntry(java.util.zip.ZipEntry(name)); zip.write(xml.toByteArray()) }
        }
        TestMediaStore.addFile(root, "Documents/budget.xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
        // The viewer intent for the workbook is built just as for the text file.
        val book = DocumentViewerIntents.create(app, media(File(root, "Documents/budget.xlsx")).single())
        val sheet = Robolectric.buildActivity(Class.forName(book.component!!.className).asSubclass(Activity::class.java), book).setup().get()
        idle({ "Tent hire" in visibleText(sheet) })
        assertTrue(visibleText(sheet).toString(), "Tent hire" in visibleText(sheet))
    }

    @Test
    fun opensAFileSharedByAnotherApp() {
        val shared = TestMediaStore.addImage(root, "Download", "shared.jpg", Color.MAGENTA)
        // A view intent from outside, aimed at ExternalDocumentActivity by class name, carrying
        // the content URI addImage returned.
        val external = Robolectric.buildActivity(ExternalDocumentActivity::class.java,
            Intent(Intent.ACTION_VIEW).setDataAndType(shared, "image/jpeg").setClassName(app, ExternalDocumentActivity::class.java.name)).setup().get()
        // ExternalDocumentActivity forwards to another activity rather than showing the file. For
        // a JPEG the intent must name VideoPlayerActivity, which is then built with that same
        // intent.
        val routed = shadowOf(external).nextStartedActivity
        assertEquals(VideoPlayerActivity::class.java.name, routed.component?.className)
        val viewer = Robolectric.buildActivity(VideoPlayerActivity::class.java, routed).setup().get()
        val photo = viewerPane(viewer).ui!!.photoView
        idle({ near(Color.MAGENTA, centreColour(photo)) })
        assertTrue(near(Color.MAGENTA, centreColour(photo)))
    }

    @Test
    fun rendersAPdfsPageCount() {
        val file = File(root, "Documents/plan.pdf").apply { parentFile!!.mkdirs() }
        writePdf(file, pages = 3)
        TestMediaStore.addFile(root, "Documents/plan.pdf", "application/pdf")
        // The renderer runs in an isolated process the host doesn't start: its binder is handed to the host, reached
        // through parcels as from another process.
        val service = Robolectric.buildService(IsolatedDocumentService::class.java).create()
        // Binding to the service now yields its binder wrapped in RemoteBinder, so the viewer's
        // calls pass through transact with parcels.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, IsolatedDocumentService::class.java),
            RemoteBinder(service.get().onBind(Intent())))
        // FilesFragment.open: a document opens in its viewer.
        val intent = DocumentViewerIntents.create(app, media(file).single())
        val activity = Robolectric.buildActivity(PdfViewerActivity::class.java, intent).setup().get()
        idle({ visibleText(activity).any { it.startsWith("Page ") } })
        // Page 1 of 3 comes from the page count PageCountingPdfProcessor reads from the file.
        assertTrue(visibleText(activity).toString(), "Page 1 of 3" in visibleText(activity))
    }

    /** A small valid PDF of [pages] blank Letter pages: catalog, page tree, pages, cross-reference table. */
    private fun writePdf(file: File, pages: Int) {
        // Object 1 is the catalog, 2 the page tree, and the pages are objects 3 to 2 + pages. With
        // pages = 3, Kids is [3 0 R 4 0 R 5 0 R] and Count is 3.
        val objects = listOf("<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [${(3 until 3 + pages).joinToString(" ") { "$it 0 R" }}] /Count $pages >>") +
            List(pages) { "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] >>" }
        val out = StringBuilder("%PDF-1.4\n")
        // Each object's offset is the builder's length just before the object is appended. The
        // text is ASCII, so this character count equals the byte offset the cross-reference table
        // needs.
        val offsets = objects.mapIndexed { i, body -> out.length.also { out.append("${i + 1} 0 obj\n$body\nendobj\n") } }
        val xref = out.length
        // The table starts at object 0, the head of the free list, so its size is the object count
        // plus one.
        out.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
        // Each in-use entry is a ten-digit zero-padded offset, generation 00000 and n, ending in a
        // space and a newline: 20 bytes in all.
        offsets.forEach { out.append("%010d 00000 n \n".format(it)) }
        // startxref gives the byte offset where the table begins, and Size matches the table's
        // entry count.
        out.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        file.writeText(out.toString())
    }

    @Test
    fun forYouTabPlaysAStoryAndGoesBackAPhoto() {
        val colours = mapOf("a.jpg" to Color.RED, "b.jpg" to Color.GREEN, "c.jpg" to Color.BLUE)
        colours.forEach { (name, colour) -> image("DCIM/Camera", name, colour) }
        // The user shows For You in the bottom bar (Bottom bar settings) and taps it.
        val bar = NavigationCustomization.defaultArrangement
        // Adds For You to the default arrangement's shown items before MainActivity reads it.
        NavigationCustomization.save(app, bar.copy(shown = bar.shown + R.id.forYouFragment))
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        main.findViewById<GalleryBottomNavigationView>(R.id.nav_view).selectedItemId = R.id.forYouFragment
        // The For You fragment's toolbar, or null until the fragment's view exists and the stories
        // item is visible on it.
        val toolbar = { main.supportFragmentManager.findFragmentById(R.id.main_nav_host_fragment)!!.childFragmentManager.fragments
            .filterIsInstance<ForYouFragment>().firstOrNull()?.view?.let { FragmentForYouBinding.bind(it).toolbar }
            ?.takeIf { it.menu.findItem(R.id.btnStories)?.isVisible == true } }
        idle({ toolbar() != null })
        toolbar()!!.menu.performIdentifierAction(R.id.btnStories, 0)
        // The host moves its clock a frame on every frame asked for, so a story would play to its end at once: the
        // clock moves only as the test idles.
        ShadowChoreographer.setPaused(true)
        // Built from the intent MainActivity started when the stories item was chosen.
        val stories = Robolectric.buildActivity(StoriesActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // Expected colours in story order, looked up by file name for the first of App.stories.
        // getValue fails if the story holds a photo not made here.
        val shown = App.stories.first().mediaItems.map { colours.getValue(it.nameRaw!!) }
        // Only the resumed story fragment counts, so a neighbouring story kept by the pager is
        // ignored.
        val story = { stories.supportFragmentManager.fragments.filterIsInstance<StoryFragment>().firstOrNull { it.isResumed }
            ?.view?.let(FragmentStoryBinding::bind) }
        // True when the progress bar's index and the colour on screen both point at photo index.
        fun at(index: Int) = story()?.let { it.storiesProgressView.current == index && near(shown[index], centreColour(it.image)) } == true
        // 800 steps of 10 ms are 8 seconds of looper time, enough for the first photo's turn to
        // end.
        idle({ at(1) }, steps = 800, tick = 10)
        // Previous shows the first photo again, and the story goes on from there.
        story()!!.btnPreviousStory.performClick()
        // After Previous, the progress and the photo must both return to index 0.
        idle({ at(0) }, steps = 400, tick = 10)
        assertTrue(at(0))
        // The story then advances on its own from the first photo.
        idle({ at(1) })
        assertTrue(at(1))
    }

    private fun visibleText(activity: Activity): List<String> = visibleText(activity.window.decorView)

    /**
     * Collects TextView texts and the Text values of Compose's unmerged semantics trees under
     * root, without checking visibility. A Compose root is read through its semantics alone, not
     * through its child views.
     */
    private fun visibleText(root: android.view.View): List<String> {
        fun texts(view: android.view.View): List<String> = when (view) {
            is androidx.compose.ui.platform.ViewRootForTest -> nodeTexts(view.semanticsOwner.unmergedRootSemanticsNode)
            is android.widget.TextView -> listOf(view.text.toString())
            is android.view.ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> emptyList()
        }
        return texts(root)
    }

    /**
     * Every unmerged semantics node of the activity's Compose roots, searched below for content
     * descriptions and click actions.
     */
    private fun semanticsNodes(activity: Activity): List<androidx.compose.ui.semantics.SemanticsNode> {
        fun all(node: androidx.compose.ui.semantics.SemanticsNode): List<androidx.compose.ui.semantics.SemanticsNode> = listOf(node) + node.children.flatMap(::all)
        fun roots(view: android.view.View): List<androidx.compose.ui.semantics.SemanticsNode> = when (view) {
            is androidx.compose.ui.platform.ViewRootForTest -> all(view.semanticsOwner.unmergedRootSemanticsNode)
            is android.view.ViewGroup -> (0 until view.childCount).flatMap { roots(view.getChildAt(it)) }
            else -> emptyList()
        }
        return roots(activity.window.decorView)
    }

    /**
     * Only Text values of the node and its descendants; editable text and content descriptions are
     * not included.
     */
    private fun nodeTexts(node: androidx.compose.ui.semantics.SemanticsNode): List<String> =
        node.config.getOrNull(androidx.compose.ui.semantics.SemanticsProperties.Text).orEmpty().map { it.text } +
            node.children.flatMap { nodeTexts(it) }

    @Test
    fun playsMusicAndMovesToTheNextSong() {
        // A 440 Hz sine tone of the given length, written as WAV and registered as audio.
        fun song(name: String, seconds: Int) = File(root, "Music/$name").also {
            it.parentFile!!.mkdirs()
            ffmpeg("-f", "lavfi", "-i", "sine=frequency=440:duration=$seconds", it.path)
            TestMediaStore.addFile(root, "Music/$name", "audio/x-wav", MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)
        }
        // 30 and 20 seconds, so the duration checks below can tell which song is current.
        val files = listOf(song("tone.wav", 30), song("chime.wav", 20))
        // The host binds no service on its own: the playback service's session binder is handed to it, as the device would.
        val service = Robolectric.buildService(MusicPlaybackService::class.java).create()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, MusicPlaybackService::class.java),
            service.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE)))
        // LibraryAdapter.open: a song opens the player over the songs around it.
        val songs = media(*files.toTypedArray())
        // The shared queue the player screen starts from, at queueIndex 0.
        MusicQueue.items = songs
        val screen = Robolectric.buildActivity(MusicPlayerActivity::class.java, Intent(app, MusicPlayerActivity::class.java)
            .putExtra("queueIndex", 0).putExtra("MediaKey", songs[0])).setup()
        val activity = screen.get()
        // The host's audio output takes samples as fast as they come, so the track may already have played to its end.
        idle({ activity.controller?.playbackState.let { it == Player.STATE_READY || it == Player.STATE_ENDED } })
        val controller = activity.controller!!
        assertEquals(2, controller.mediaItemCount)
        assertEquals(songs[0].uri.toString(), controller.getMediaItemAt(0).mediaId)
        // Either the first song is still current, so its duration must be 30 seconds within 100
        // ms, or it has already ended and index 1 is current.
        assertTrue(controller.currentMediaItemIndex == 1 || controller.duration in 29900L..30100L)
        // Next song, on the player's own screen (or the first song ended on its own and the queue moved on already).
        semanticsNodes(activity).first { "Next song" in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }
            .config[SemanticsActions.OnClick].action!!.invoke()
        // Waits for the second item and its duration to be known, since the duration is unset
        // while it loads.
        idle({ controller.currentMediaItemIndex == 1 && controller.duration > 0 })
        assertEquals(songs[1].uri.toString(), controller.currentMediaItem?.mediaId)
        assertTrue(controller.duration in 19900L..20100L)
        // The session's player lives on after the test otherwise, and the next test's looper waits on it.
        screen.destroy()
        service.destroy()
    }

    /** Runs the click of the innermost Compose node under [roots] whose text or description holds [label]. */
    private fun tap(label: String, vararg roots: android.view.View) {
        fun all(node: androidx.compose.ui.semantics.SemanticsNode): List<androidx.compose.ui.semantics.SemanticsNode> = listOf(node) + node.children.flatMap(::all)
        fun nodes(view: android.view.View): List<androidx.compose.ui.semantics.SemanticsNode> = when (view) {
            is androidx.compose.ui.platform.ViewRootForTest -> all(view.semanticsOwner.unmergedRootSemanticsNode)
            is android.view.ViewGroup -> (0 until view.childCount).flatMap { nodes(view.getChildAt(it)) }
            else -> emptyList()
        }
        fun says(node: androidx.compose.ui.semantics.SemanticsNode) = (nodeTexts(node) +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()).any { label in it }
        // Of the clickable nodes whose text or description contains label, the one with the fewest
        // descendants wins. nodeTexts includes descendants' texts, so a clickable row holding a
        // matching button also matches, and the button is taken.
        fun found() = roots.flatMap(::nodes).filter { SemanticsActions.OnClick in it.config && says(it) }.minByOrNull { all(it).size }
        // No limit of its own: after 100 steps without a match, found()!! throws.
        idle({ found() != null })
        found()!!.config[SemanticsActions.OnClick].action!!.invoke()
        // A few steps let the click's dialog or state change show.
        idle(steps = 5)
    }

    @Test
    fun addsThePlayingSongToAPlaylistAndFavouritesIt() {
        val file = File(root, "Music/tone.wav").apply { parentFile!!.mkdirs() }
        ffmpeg("-f", "lavfi", "-i", "sine=frequency=440:duration=30", file.path)
        TestMediaStore.addFile(root, "Music/tone.wav", "audio/x-wav", MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)
        val service = Robolectric.buildService(MusicPlaybackService::class.java).create()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, MusicPlaybackService::class.java),
            service.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE)))
        val song = media(file).single()
        MusicQueue.items = listOf(song)
        val screen = Robolectric.buildActivity(MusicPlayerActivity::class.java, Intent(app, MusicPlayerActivity::class.java)
            .putExtra("queueIndex", 0).putExtra("MediaKey", song)).setup()
        val activity = screen.get()
        idle({ activity.controller?.currentMediaItem != null })
        // A playlist the user made before; the playing song's row in Up next adds to it.
        MusicPlaylists.save(app, null, "Road trip", emptyList())
        tap("Up next", activity.window.decorView)
        // Add to playlist and then the playlist's name are in dialogs, so each tap searches the
        // latest dialog's window.
        tap("Add to playlist", ShadowDialog.getLatestDialog().window!!.decorView)
        tap("Road trip", ShadowDialog.getLatestDialog().window!!.decorView)
        // The only playlist now holds exactly the playing song's URI.
        assertEquals(listOf(song.uri.toString()), MusicPlaylists.read(app).single().uris)
        tap("Add to Favorites", activity.window.decorView)
        // Favouriting is confirmed by the button's description switching to Remove from Favorites.
        val favourite = { semanticsNodes(activity).any { "Remove from Favorites" in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() } }
        idle(favourite)
        assertTrue(favourite())
        screen.destroy()
        service.destroy()
    }
}

/** A binder of another process: calls reach it as parcels, so a descriptor sent along arrives as the receiver's own. */
private class RemoteBinder(private val local: IBinder) : Binder() {
    /**
     * Returning null makes an interface's asInterface wrap this binder in a proxy instead of using
     * the service object, so every call is marshalled into parcels.
     */
    override fun queryLocalInterface(descriptor: String): IInterface? = null
    /**
     * Forwards each transaction, with its code, parcels and flags, to the real binder's transact.
     */
    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int) = local.transact(code, data, reply, flags)
}

/** The host binds no isolated service: it binds one as it binds any other service. */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
class IsolatedProcessContext : ShadowContextImpl() {
    /**
     * Drops instanceName and uses the executor overload of bindService, so the binder registered
     * with setComponentNameAndServiceForBindService answers an isolated bind too.
     */
    @Implementation
    protected fun bindIsolatedService(service: Intent, flags: Int, instanceName: String, executor: Executor, connection: ServiceConnection) =
        bindService(service, flags, executor, connection)
}

/**
 * The host lacks the native PDF library under PdfRenderer. This stand-in reads the document's page objects and their
 * media box from the file and draws no content, so a page renders blank.
 */
@Implements(className = "android.graphics.pdf.PdfProcessor", isInAndroidSdk = false)
class PageCountingPdfProcessor {
    /**
     * The page count from the last create(), zero before any document is loaded.
     */
    private var pages = 0
    /**
     * Letter size in points, used until a MediaBox is found.
     */
    private var size = listOf(612, 792)

    @Implementation
    fun create(input: ParcelFileDescriptor, params: LoadParams?) {
        // Reads the whole descriptor as ISO-8859-1, one character per byte, so binary streams in a
        // file do not break the text search.
        val text = FileInputStream(input.fileDescriptor).readBytes().toString(Charsets.ISO_8859_1)
        // A file that does not start with %PDF- fails to load with an IOException.
        if (!text.startsWith("%PDF-")) throw IOException("Unable to load the document!")
        // Counts /Type /Page not followed by a letter, so the page tree's /Type /Pages is
        // excluded: the three-page file from writePdf gives 3.
        pages = Regex("/Type\\s*/Page(?![A-Za-z])").findAll(text).count()
        // Only the first MediaBox is used, as width x2 − x1 and height y2 − y1: [0 0 612 792]
        // gives 612 × 792. Without one, the earlier size stays.
        Regex("/MediaBox\\s*\\[\\s*(\\S+)\\s+(\\S+)\\s+(\\S+)\\s+(\\S+)\\s*]").find(text)?.groupValues?.let { box ->
            size = listOf((box[3].toFloat() - box[1].toFloat()).toInt(), (box[4].toFloat() - box[2].toFloat()).toInt())
        }
    }

    @Implementation fun getNumPages() = pages
    /**
     * Every page reports the same size, whichever index is asked for.
     */
    @Implementation fun getPageWidth(page: Int) = size[0]
    @Implementation fun getPageHeight(page: Int) = size[1]
    @Implementation fun retainPage(page: Int) {}
    @Implementation fun releasePage(page: Int) {}
    @Implementation fun ensurePdfDestroyed() {}
    /**
     * Draws nothing, leaving the bitmap as the caller made it.
     */
    @Implementation
    fun renderPage(page: Int, bitmap: Bitmap, clip: android.graphics.Rect?, transform: android.graphics.Matrix?, params: RenderParams?, forPrinting: Boolean) {}
}
