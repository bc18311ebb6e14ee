/*
 * Drives MainActivity's library under Robolectric against a fake media store and checks real files
 * on disk after each selection job: rename, recycle and restore, move with undo, the selection
 * overlay on Library tiles, and sharing through Quick Send. Every test begins with start(), which
 * clears the view model factory holder, installs the fake storage, grants All files access, adds
 * the albums and launches the activity, in that order. The jobs run in the background, so each
 * step is followed by settle() before its effects are asserted. Media is looked up by display name
 * in App's shared library view model, and the click and view-walk helpers come from SyncJobsTest.
 */
package app.iso.gk

import android.app.AppOpsManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import app.iso.gk.main.App
import app.iso.gk.ui.MainActivity
import app.iso.gk.ui.QuickSendActivity
import app.iso.gk.ui.mainnavigation.GalleryBottomNavigationView
import app.iso.gk.ui.offcanvas.SelectionOffCanvas
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.iso.gk.utils.RecycleBinUtil
import app.iso.gk.utils.TransferCompletion
import app.iso.gk.utils.TransferProgress
import app.iso.gk.viewmodel.DeleteMediaViewModel
import app.iso.gk.viewmodel.MoveMediaViewModel
import app.iso.gk.viewmodel.RenameMediaViewModel
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** From the app's start: move, rename, recycle, restore and delete for good media of MainActivity's library with all files access. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AdoptedParcelFileDescriptor::class, HostLinux::class, TestMediaStore.AppFiles::class, TestMediaStore.Scanner::class])
class SelectionJobsTest {
    /**
     * Root of the fake external storage that TestMediaStore.install returns; every expected path
     * is resolved against it.
     */
    private lateinit var storage: File
    private lateinit var activity: MainActivity
    /**
     * A getter rather than a stored value, so each access reads the Application the runner made
     * for the current test.
     */
    private val app get() = ApplicationProvider.getApplicationContext<App>()

    @Before
    fun start() {
        // The host makes a new Application for every test; the view model factory's holder of the last one starts empty, as in a new process.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // The returned root is where addTwoAlbums writes and where every test later looks for
        // files, so it must exist before either.
        storage = TestMediaStore.install()
        // The user granted All files access, as on a device (Environment.isExternalStorageManager reads this app op).
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
            app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_ALLOWED)
        TestMediaStore.addTwoAlbums(storage)
        // setup() runs the activity through create, start and resume, so the first library load
        // begins here; settle() lets it finish before any test calls media().
        activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        settle()
    }

    /**
     * Each of the 30 rounds advances the main looper by 100 ms of virtual time and then sleeps 30
     * ms of real time, so work on other threads can finish and post back. In total this is 3 s
     * virtual and about 0.9 s real.
     */
    private fun settle() = repeat(30) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(30) }

    /**
     * single throws when the name is missing or appears twice, so a test fails at once if the
     * library has not loaded or holds two items of that name.
     */
    private fun media(name: String) = app.libraryViewModel.mediaItems.value.orEmpty().single { it.nameRaw == name }

    @Test
    fun renamesOneItem() {
        // The view model is scoped to the activity, so the same instance lives for the whole test.
        val model = ViewModelProvider(activity)[RenameMediaViewModel::class.java]
        // The new name is passed without an extension; the assertions show the original .jpg
        // suffix is kept.
        model.start(listOf(media("beach.jpg")), "sunset")
        settle()
        assertEquals("Renamed 1 of 1.", model.summary.value)
        assertTrue(File(storage, "DCIM/Camera/sunset.jpg").isFile)
        assertFalse(File(storage, "DCIM/Camera/beach.jpg").exists())
    }

    @Test
    fun recyclesTwoItemsRestoresOneAndEmptiesTheBin() {
        val delete = ViewModelProvider(activity)[DeleteMediaViewModel::class.java]
        // Each item is deleted by its own call, not as one batch.
        listOf(media("beach.jpg"), media("dune.jpg")).forEach { delete.deleteMedia(it) }
        settle()
        assertFalse(File(storage, "DCIM/Camera/beach.jpg").exists())
        // The library reloads by itself once MediaStore lists the recycled files under new ids.
        val bin = { app.libraryViewModel.recycleBinItems.value.orEmpty() }
        assertEquals(setOf("beach.jpg", "dune.jpg"), bin().mapTo(HashSet()) { it.nameRaw })
        // restoreMedia reports success as a boolean, which is checked before settling.
        assertTrue(RecycleBinUtil.restoreMedia(app, bin().single { it.nameRaw == "beach.jpg" }))
        settle()
        assertTrue(File(storage, "DCIM/Camera/beach.jpg").isFile)
        // folderPath on the reloaded item shows that the library lists it in its original album
        // again, not only that the file is back.
        assertEquals(File(storage, "DCIM/Camera").path, media("beach.jpg").folderPath)
        // The Recycle Bin's "Empty Recycle Bin", confirmed.
        activity.openRecycleBin()
        settle()
        activity.findViewById<View>(R.id.btnEmptyRecycleBin).performClick()
        // The confirmation is the latest dialog shown, and its button is found by label inside
        // that dialog's decor view.
        SyncJobsTest.click(activity, "Delete permanently", ShadowDialog.getLatestDialog().window!!.decorView)
        settle()
        // Only dune.jpg is checked in the bin directory because beach.jpg was restored before the
        // bin was emptied.
        assertFalse(File(RecycleBinUtil.getRecycleBinDirectory(), "dune.jpg").exists())
        // bin() is read again after settling, so it reflects the reload that follows emptying.
        assertEquals(emptyList<Any>(), bin())
    }

    @Test
    fun restoresAPhotoRecycledFromTheStorageRoot() {
        // The photo sits directly in the storage root, the case where the folder it must return to
        // is the root itself.
        TestMediaStore.addImage(storage, "", "root.jpg")
        // Settling lets the library pick up the new image before media() looks it up.
        settle()
        ViewModelProvider(activity)[DeleteMediaViewModel::class.java].deleteMedia(media("root.jpg"))
        settle()
        assertFalse(File(storage, "root.jpg").exists())
        val bin = { app.libraryViewModel.recycleBinItems.value.orEmpty() }
        assertTrue(RecycleBinUtil.restoreMedia(app, bin().single { it.nameRaw == "root.jpg" }))
        settle()
        assertTrue(File(storage, "root.jpg").isFile)
    }

    @Test
    fun movesTwoItemsToAnAlbumAndUndoes() {
        val model = ViewModelProvider(activity)[MoveMediaViewModel::class.java]
        // startMove records the selection and moveToAlbum then chooses the destination, so the two
        // calls must come in this order.
        model.startMove(listOf(media("beach.jpg"), media("dune.jpg")))
        model.moveToAlbum(app.libraryViewModel.albums.value.orEmpty().single { it.name == "Trips" })
        settle()
        listOf("beach.jpg", "dune.jpg").forEach {
            assertTrue(File(storage, "Pictures/Trips/$it").isFile)
            assertFalse(File(storage, "DCIM/Camera/$it").exists())
        }
        // Undo targets the transfer by the id in TransferProgress's latest state, which must still
        // be set after the move.
        TransferCompletion.requestUndo(activity, TransferProgress.state.value!!.id)
        settle()
        listOf("beach.jpg", "dune.jpg").forEach { assertTrue(File(storage, "DCIM/Camera/$it").isFile) }
    }

    @Test
    fun aSelectedLibraryTileShowsItsSelectionOverlay() {
        // Switching the bottom bar to Library puts the tiles on screen.
        activity.findViewById<GalleryBottomNavigationView>(R.id.nav_view).selectedItemId = R.id.libraryFragment
        settle()
        // A tile is any shown view that accepts both a long click and a click; the lambda reads
        // them again after settling because the list may have rebound.
        val tiles = { SyncJobsTest.views(activity.window.decorView).filter { it.isLongClickable && it.hasOnClickListeners() && it.isShown }.toList() }
        tiles()[0].performLongClick()
        settle()
        // The long press selects only the first tile, so the second tile's overlay stays hidden.
        assertEquals(View.VISIBLE, tiles()[0].findViewById<View>(R.id.selectionOverlay).visibility)
        assertEquals(View.GONE, tiles()[1].findViewById<View>(R.id.selectionOverlay).visibility)
    }

    @Test
    fun sharesTwoPhotosToOtherApps() {
        activity.findViewById<GalleryBottomNavigationView>(R.id.nav_view).selectedItemId = R.id.libraryFragment
        settle()
        // A long press on a Library tile starts the selection, a tap adds the next.
        val tiles = SyncJobsTest.views(activity.window.decorView).filter { it.isLongClickable && it.hasOnClickListeners() && it.isShown }.toList()
        tiles[0].performLongClick()
        tiles[1].performClick()
        settle()
        // The tray's Share opens Quick Send with both; its Share to other apps opens the system's chooser.
        fun fragments(manager: FragmentManager): List<Fragment> = manager.fragments.flatMap { listOf(it) + fragments(it.childFragmentManager) }
        val tray = fragments(activity.supportFragmentManager).filterIsInstance<SelectionOffCanvas>().single()
        SyncJobsTest.click(activity, "Share", tray.requireView())
        // Drains the recorded activity starts until the one aimed at Quick Send, skipping any
        // earlier ones.
        val share = generateSequence { shadowOf(app).nextStartedActivity }.first { it.component?.className == QuickSendActivity::class.java.name }
        // Robolectric only records started activities, so Quick Send is built by hand from the
        // captured intent.
        val quick = Robolectric.buildActivity(QuickSendActivity::class.java, share).setup().get()
        SyncJobsTest.click(quick, "Share to other apps")
        val chooser = generateSequence { shadowOf(app).nextStartedActivity }.first { it.action == Intent.ACTION_CHOOSER }
        // The chooser carries the actual share intent in EXTRA_INTENT.
        val sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // Both selected items reach Quick Send, and the chooser forwards the same URI list
        // unchanged.
        assertEquals(2, uris.size)
        assertEquals(uris, sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java))
    }
}
