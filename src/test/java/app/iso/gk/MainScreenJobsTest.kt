/*
 * Drives MainActivity under Robolectric from a launch intent, over media that TestMediaStore
 * installs before each test, and checks what the albums, library, favorites, files and search
 * destinations show and what their taps, long presses and dialogs do. Tests read the screen in two
 * ways: by walking the plain View tree and by walking the Compose semantics tree under each
 * ViewRootForTest; some also call fragments or view models directly. After each state change a
 * test calls settle(), so that loading posted to the main looper finishes before texts() or
 * views() read the screen. Dialog buttons go through clickInDialog, which polls until the wanted
 * text appears. State that outlives a test, such as CrossAlbumSelection, is cleared by the test
 * that sets it.
 */
package app.iso.gk

import android.app.AppOpsManager
import android.content.Intent
import android.os.Looper
import android.provider.DocumentsContract
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.findNavController
import app.iso.gk.databinding.ActivityMainBinding
import app.iso.gk.main.App
import app.iso.gk.ui.MainActivity
import app.iso.gk.ui.mainnavigation.FilesFragment
import app.iso.gk.ui.offcanvas.SelectionOffCanvas
import app.iso.gk.utils.FileBrowser
import app.iso.gk.utils.FilesFolderLayouts
import app.iso.gk.utils.FolderGridLayout
import app.iso.gk.utils.LibraryViewType
import app.iso.gk.ui.gallery.GalleryPagerActivity
import app.iso.gk.ui.mainnavigation.LibraryFragment
import app.iso.gk.ui.viewer.PdfViewerActivity
import app.iso.gk.ui.viewer.VideoPlayerActivity
import app.iso.gk.utils.CrossAlbumSelection
import app.iso.gk.viewmodel.FavoritesViewModel
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** From the app's start: the albums tab and its search, the library, favorites and files tabs of MainActivity on the test's media. */
@RunWith(RobolectricTestRunner::class)
class MainScreenJobsTest {
    /**
     * Root of the media tree that TestMediaStore.install returns; tests build every expected path
     * from it.
     */
    private lateinit var storage: File
    private lateinit var activity: MainActivity

    /**
     * Order matters: the media must exist before the activity is set up, so that its first load
     * sees both albums; settle then lets that load finish.
     */
    @Before
    fun start() {
        storage = TestMediaStore.install()
        TestMediaStore.addTwoAlbums(storage)
        activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        settle()
    }

    /**
     * Each of 30 rounds advances the main looper by 100 ms of fake time and then sleeps 30 ms of
     * real time, so that work finished on background threads can post back between rounds. One
     * call covers about 3 s of fake time and 0.9 s of wall time.
     */
    private fun settle() = repeat(30) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(30) }

    /**
     * Collects strings depth first; a view that is not VISIBLE hides its whole subtree.
     */
    private fun texts(view: View = activity.window.decorView): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        // A Compose host gives its semantics texts first and then its child views' texts. The cast
        // takes the Compose root to be a ViewGroup.
        view is ViewRootForTest -> nodes(view.semanticsOwner.unmergedRootSemanticsNode)
            .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { text -> text.text } } +
            (0 until (view as ViewGroup).childCount).flatMap { texts(view.getChildAt(it)) }
        // A TextView whose text is null adds nothing rather than the string "null".
        view is TextView -> listOfNotNull(view.text?.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Flattens a semantics tree in preorder, parent before children, so a first match is the
     * outermost node and a last match is the innermost one.
     */
    private fun nodes(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { nodes(it) }

    /** Taps the centre of the Compose node that shows [text], as a finger would. */
    private fun tap(text: String) {
        // Picks the first Compose root that has a node whose text equals text exactly;
        // firstNotNullOf throws when none does. The destructuring drops the root and keeps the
        // node.
        val (_, node) = views().filterIsInstance<ViewRootForTest>().firstNotNullOf { root ->
            nodes(root.semanticsOwner.unmergedRootSemanticsNode).firstOrNull { node ->
                node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }?.let { root to it } }
        // The node's bounds are in window coordinates, which are the coordinates the decor view's
        // dispatchTouchEvent takes.
        val center = node.boundsInWindow.center
        val view = activity.window.decorView
        // A down and an up at the same point, with the looper advanced 60 ms after each, so the
        // pair acts as a short tap and not a long press.
        listOf(android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP).forEach { action ->
            view.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 50, action, center.x, center.y, 0))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60))
        }
    }

    /**
     * Preorder list of a view and all its descendants, hidden ones included; callers filter on
     * isShown where that matters.
     */
    private fun views(view: View = activity.window.decorView): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    /**
     * Returns the first TextView in preorder whose text equals text exactly, or null; unlike texts
     * it does not skip hidden views.
     */
    private fun textView(text: String, view: View = activity.window.decorView): TextView? = when (view) {
        is TextView -> view.takeIf { it.text.toString() == text }
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { textView(text, view.getChildAt(it)) }
        else -> null
    }

    private fun tab(id: Int) {
        // bind reuses the layout that the activity already inflated, the first child of
        // android.R.id.content. Setting the bottom bar's selected item runs its item-selected
        // listener, as a user's tap would.
        ActivityMainBinding.bind(activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)).navView.selectedItemId = id
        settle()
    }

    @Test
    fun albumsTabListsTheFoldersAndOpensOne() {
        val shown = texts()
        // startsWith allows more text after an album's name in the same string.
        assertTrue(shown.toString(), shown.any { it.startsWith("Camera") } && shown.any { it.startsWith("Trips") })
        tap("Camera")
        settle()
        // Tapping an album tile navigates to albumInfoFragment.
        assertEquals(R.id.albumInfoFragment, activity.findNavController(R.id.main_nav_host_fragment).currentDestination?.id)
        val opened = texts()
        // The header counts the two photos of the Camera folder.
        assertTrue(opened.toString(), "No media found" !in opened && "2" in opened)
    }

    @Test
    fun headerSearchFiltersTheAlbumsByName() {
        (activity.window.decorView.findViewWithTag<View>("shared.header.search") as app.iso.gk.ui.custom.SharedHeaderSearch).query = "trip"
        settle()
        val shown = texts()
        assertTrue(shown.toString(), shown.any { it.startsWith("Trips") } && shown.none { it.startsWith("Camera") })
    }

    @Test
    fun libraryTabListsTheMedia() {
        tab(R.id.libraryFragment)
        assertEquals(R.id.libraryFragment, activity.findNavController(R.id.main_nav_host_fragment).currentDestination?.id)
        // Three items: two photos in Camera, as the album header test counts, and one in Trips.
        assertEquals(3, (activity.application as app.iso.gk.main.App).libraryViewModel.mediaItems.value?.size)
    }

    @Test
    fun favoritesTabShowsAFavourite() {
        // The !! relies on start's settle having let the library load.
        val item = (activity.application as app.iso.gk.main.App).libraryViewModel.mediaItems.value!!.first()
        // The Favorites tab and the viewer share the activity's model, as the app's screens do.
        androidx.lifecycle.ViewModelProvider(activity)[app.iso.gk.viewmodel.FavoritesViewModel::class.java].toggleFavorite(item)
        settle()
        tab(R.id.favoritesFragment)
        // One toggle gives the header its count of 1.
        assertTrue(texts().toString(), "Favorites 1" in texts())
    }

    @Test
    fun filesTabListsAFolder() {
        tab(R.id.filesFragment)
        val shown = texts()
        assertTrue(shown.toString(), shown.any { it == "DCIM" } && shown.any { it == "Pictures" })
    }

    /** Camera's own layout is a grid; the user opens DCIM, then Camera, in the Files tab, which lists by default. */
    @Test
    fun filesTabOpensAFolderInItsOwnLayout() {
        // A grid style is saved for Camera's path before the tab opens, so the layout is read when
        // the folder is opened.
        FilesFolderLayouts.save(activity, File(storage, "DCIM/Camera").path, false, FolderGridLayout.Style(LibraryViewType.GRID, 5))
        tab(R.id.filesFragment)
        listOf("DCIM", "Camera").forEach { name ->
            views().first { it.contentDescription?.startsWith("$name, ") == true }.performClick()
            settle()
        }
        // Camera's photos show as grid tiles, not as the tab's list rows.
        assertTrue(views().filter { it.contentDescription?.startsWith("beach.jpg, ") == true }.single().findViewById<View>(R.id.albumCover) != null)
    }

    /** The Albums tab marks Camera and Trips, folders of the device's shared storage, as device storage, not SD card. */
    @Test
    fun albumsTabMarksSharedStorageAlbumsAsDeviceStorage() {
        // Recomputed on each call; only views on screen count, and only the two storage badges.
        val badges = { views().filter { it.isShown }.mapNotNull { it.contentDescription?.toString() }.filter { it == "SD card" || it == "Device storage" } }
        // Up to ten more settles while fewer than two badges show. The exact list then requires
        // two device badges and no SD card badge.
        repeat(10) { if (badges().size < 2) settle() }
        assertEquals(listOf("Device storage", "Device storage"), badges())
    }

    @Test
    fun hiddenFilesShowInFilesOnceTheSettingIsOn() {
        // The dot-named folder is created after start and must appear only once hidden files are
        // on.
        File(storage, ".private").mkdirs()
        tab(R.id.filesFragment)
        assertTrue(texts().toString(), ".private" !in texts())
        // The Files header's menu opens its settings sheet, whose folder tools turn hidden files on.
        activity.findViewById<View>(R.id.btnMenu).performClick()
        clickInDialog("Show hidden files")
        assertTrue(texts().toString(), ".private" in texts())
    }

    @OptIn(ExperimentalComposeUiApi::class)
    @Test
    fun createAlbumFromThePickersAnswer() {
        // The folder picker's answer is a tree of the device's external storage documents provider.
        Robolectric.setupContentProvider(TestDocumentsProvider::class.java, "com.android.externalstorage.documents")
        activity.findViewById<View>(R.id.btnCreateAlbum).performClick()
        settle()
        // The name goes into the dialog's name field; Choose location asks Android's folder picker, which answers Pictures.
        val name = views(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<ViewRootForTest>().onEach { it.measureAndLayoutForTest() }
            .flatMap { nodes(it.semanticsOwner.unmergedRootSemanticsNode) }.first { SemanticsActions.SetText in it.config }
        name.config[SemanticsActions.SetText].action!!(AnnotatedString("Holiday"))
        clickInDialog(activity.getString(R.string.choose_location))
        // Choose location must have launched the tree picker for a result; the next lines answer
        // it in place of the system UI.
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.action)
        // The answer is a tree URI of the registered TestDocumentsProvider for Pictures, so the
        // album is expected at storage/Pictures/Holiday.
        shadowOf(activity).receiveResult(picker.intent, android.app.Activity.RESULT_OK,
            Intent().setData(DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Pictures")))
        settle()
        assertTrue(File(storage, "Pictures/Holiday").isDirectory)
        assertTrue(texts().toString(), texts().any { it.startsWith("Holiday") })
    }

    @Test
    fun aPinnedAlbumIsListedFirst() {
        // A long press on Trips' tile selects it; the selection tray's Pin pins it.
        val showsTrips = { v: View -> v is ViewRootForTest && nodes(v.semanticsOwner.unmergedRootSemanticsNode).any { n ->
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == "Trips" } } }
        // In preorder, the first long-clickable view with a Compose root showing Trips is the
        // outermost such view.
        views().first { it.isLongClickable && views(it).any(showsTrips) }.performLongClick()
        settle()
        // Collects fragments from every nested child manager, since the tray may sit under one of
        // them; single() fails on zero trays or on several.
        fun fragments(m: androidx.fragment.app.FragmentManager): List<androidx.fragment.app.Fragment> = m.fragments.flatMap { listOf(it) + fragments(it.childFragmentManager) }
        val tray = fragments(activity.supportFragmentManager).filterIsInstance<SelectionOffCanvas>().single()
        views(tray.requireView()).filterIsInstance<ViewRootForTest>().flatMap { nodes(it.semanticsOwner.unmergedRootSemanticsNode) }
            .last { n -> SemanticsActions.OnClick in n.config && nodes(n).any { d -> d.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == "Pin" } } }
            .config[SemanticsActions.OnClick].action!!()
        settle()
        // Maps each album name to the top and left of the first node showing that name.
        val place = listOf("Camera", "Trips").associateWith { name -> views().filterIsInstance<ViewRootForTest>().flatMap { nodes(it.semanticsOwner.unmergedRootSemanticsNode) }
            .first { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == name } }.boundsInWindow.let { it.top to it.left } }
        // Top is compared first and left second, so Trips must lie above Camera, or on the same
        // row to its left.
        assertTrue(place.toString(), compareValuesBy(place["Trips"]!!, place["Camera"]!!, { it.first }, { it.second }) < 0)
    }

    @Test
    fun searchTabFindsTheItemsOfAMonth() {
        // An image with a timestamp inside the month that the query names.
        TestMediaStore.addImage(storage, "DCIM/Camera", "spring.jpg", time = java.time.Instant.parse("2024-03-15T12:00:00Z").toEpochMilli())
        (activity.application as app.iso.gk.main.App).libraryViewModel.refreshMediaItems()
        settle()
        // Search is one of the bottom bar's destinations (Bottom bar settings can show it).
        tab(R.id.searchFragment)
        val input = activity.window.decorView.findViewWithTag<ViewGroup>("shared.search.input").getChildAt(0) as ViewRootForTest
        nodes(input.semanticsOwner.unmergedRootSemanticsNode).first { SemanticsActions.SetText in it.config }
            .config[SemanticsActions.SetText].action!!(AnnotatedString("March 2024"))
        settle()
        // The nav host's primary navigation fragment is the current destination, here the search
        // screen.
        val search = activity.supportFragmentManager.findFragmentById(R.id.main_nav_host_fragment)!!.childFragmentManager.primaryNavigationFragment!!
        // getAdapter is reached by reflection; its currentList is what the results grid shows, and
        // it must hold spring alone.
        val results = search.javaClass.getDeclaredMethod("getAdapter").apply { isAccessible = true }.invoke(search) as app.iso.gk.adapter.LibraryAdapter
        assertEquals(listOf("spring"), results.currentList.map { it.name })
    }

    @Test
    @Config(shadows = [TestMediaStore.Scanner::class])
    fun filesCopyShowsInTheFolderAtOnce() {
        // Grants the all-files access op, so the Files tab can work on storage directly.
        shadowOf(activity.getSystemService(AppOpsManager::class.java)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
            android.os.Process.myUid(), activity.packageName, AppOpsManager.MODE_ALLOWED)
        tab(R.id.filesFragment)
        val files = activity.supportFragmentManager.findFragmentById(R.id.main_nav_host_fragment)!!.childFragmentManager.primaryNavigationFragment as FilesFragment
        // Folders are opened through the fragment instead of by taps.
        files.open(FileBrowser.Entry(File(storage, "DCIM/Camera").path, "Camera", true))
        settle()
        // Selecting and then choosing copy starts a pending copy; opening the destination and
        // tapping Copy here completes it.
        files.selection.select(File(storage, "DCIM/Camera/beach.jpg").path)
        files.action(R.id.btnCopy)
        files.open(FileBrowser.Entry(File(storage, "Pictures/Trips").path, "Trips", true))
        settle()
        tap("Copy here")
        settle()
        // Trips lists its photo and the copy, and counts both.
        val shown = texts()
        // Count 2: the photo already in Trips plus the copied beach.jpg.
        assertTrue(shown.toString(), "This folder is empty" !in shown && activity.findViewById<TextView>(R.id.txtHeaderPhotoCount).text.toString() == "2")
    }

    @Test
    @Config(shadows = [TestMediaStore.Scanner::class])
    fun filesCopyStartedOnTheOverviewConfirmsInTheOpenedFolder() {
        shadowOf(activity.getSystemService(AppOpsManager::class.java)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
            android.os.Process.myUid(), activity.packageName, AppOpsManager.MODE_ALLOWED)
        // A file at the root of storage, which the storage overview lists.
        File(storage, "notes.txt").writeText("list")
        tab(R.id.filesFragment)
        val files = activity.supportFragmentManager.findFragmentById(R.id.main_nav_host_fragment)!!.childFragmentManager.primaryNavigationFragment as FilesFragment
        // The copy starts on the storage overview, where no folder is open yet; Trips is opened as its destination.
        files.selection.select(File(storage, "notes.txt").path)
        files.action(R.id.btnCopy)
        settle()
        files.open(FileBrowser.Entry(File(storage, "Pictures/Trips").path, "Trips", true))
        settle()
        tap("Copy here")
        settle()
        // takeIf turns a missing file into null, so the assertion fails instead of readText
        // throwing.
        assertEquals("list", File(storage, "Pictures/Trips/notes.txt").takeIf { it.exists() }?.readText())
    }

    @Test
    fun libraryTileOpensTheViewerAndALongPressSharesIt() {
        tab(R.id.libraryFragment)
        // The collection tags each tile with its place in the grid.
        val tiles = views().filter { it.getTag(R.id.viewerFavoritesSource) != null }.sortedBy { it.getTag(R.id.albumLoopIdentity) as Int }
        tiles[1].performClick()
        settle()
        assertEquals(GalleryPagerActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        // The library records the tapped tile's position, 1.
        assertEquals(1, LibraryFragment.currentPosition)
        // performLongClick returns true only when a listener handled the press, which here starts
        // selection.
        assertTrue(tiles[0].performLongClick())
        settle()
        // The selection tray's Share sends the selected photo.
        clickInDialog("Share")
        val sent = shadowOf(activity).nextStartedActivity
        // The shared stream must be the URI of the first media item, the one behind tile 0.
        assertEquals(App.mediaItems[0].uri, sent.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java))
        // The selection outlives the activity, as in the app's process; the next test starts without it.
        CrossAlbumSelection.clear()
    }

    @Test
    fun filesTabOpensAnIndexedPhotoAndPdf() {
        File(storage, "DCIM/Camera/guide.pdf").writeText("%PDF-1.4\n%%EOF\n")
        TestMediaStore.addFile(storage, "DCIM/Camera/guide.pdf", "application/pdf")
        tab(R.id.filesFragment)
        listOf("DCIM", "Camera", "beach.jpg").forEach { name ->
            views().first { it.contentDescription?.startsWith("$name, ") == true }.performClick()
            settle()
        }
        assertEquals(VideoPlayerActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        views().first { it.contentDescription?.startsWith("guide.pdf, ") == true }.performClick()
        settle()
        assertEquals(PdfViewerActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun favouriteUnderAnExpandedGroupMovesIntoACollection() {
        // The view model scoped to the activity, the same instance the Favorites tab uses.
        val favorites = ViewModelProvider(activity)[FavoritesViewModel::class.java]
        val item = (activity.application as App).libraryViewModel.mediaItems.value!!.first()
        // createCollection is a suspend function; its result is the id that the move must assign.
        val trips = runBlocking { favorites.createCollection("Trips") }
        favorites.toggleFavorite(item)
        settle()
        tab(R.id.favoritesFragment)
        // The first group, Uncollected, starts collapsed: its header expands it, and its favourite's tile is long-pressed.
        views().first { it.isClickable && it.getTag(R.id.albumLoopIdentity) != null }.performClick()
        settle()
        assertTrue(views().first { it.getTag(R.id.viewerFavoritesSource) == true }.performLongClick())
        settle()
        clickInDialog("Move to collection")
        // The choice is labelled with the collection's name and its count, 0 before the move.
        clickInDialog("Trips (0)")
        // single() also requires that exactly one favourite exists after the move.
        assertEquals(trips, favorites.favorites.value!!.single().favoriteCollectionId)
    }

    /**
     * Clicks the button or Compose control showing [text] in a dialog on screen, once it is there; the host draws no
     * window, so the dialogs' Compose content is laid out as Compose's test rule lays it out.
     */
    @OptIn(ExperimentalComposeUiApi::class)
    private fun clickInDialog(text: String) {
        // Up to 50 polls, each advancing fake time by 100 ms, about 5 s in all, before giving up.
        repeat(50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // Dismissed dialogs may still be in the shown list, so only dialogs still showing are
            // searched.
            val shown = ShadowDialog.getShownDialogs().filter { it.isShowing }.flatMap { views(it.window!!.decorView) }
            val roots = shown.filterIsInstance<ViewRootForTest>().onEach { it.measureAndLayoutForTest() }
            // Plain Buttons are tried before Compose nodes; return settle() leaves clickInDialog
            // after the click.
            shown.firstOrNull { it is Button && it.text == text }?.let { it.performClick(); return settle() }
            roots.flatMap { nodes(it.semanticsOwner.unmergedRootSemanticsNode) }
                .firstOrNull { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }
                ?.let { node -> generateSequence(node) { it.parent }.first { SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!() }
                ?.let { return settle() }
        }
        // Reached only after every poll failed to find the text.
        throw AssertionError("no \"$text\" in a dialog")
    }
}
