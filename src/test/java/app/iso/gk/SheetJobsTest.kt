/*
 * Exercises sheets and background jobs from the launcher entry point under Robolectric: the theme
 * in Settings, the Pro prompt and its restore, the update check, two home-screen widgets, hiding
 * through the selection tray, duplicate scanning with compare, delete and pause/resume, and a
 * profile lock code. Plain views are found by walking the view tree with find. Compose content is
 * found by walking the unmerged semantics tree of every Compose root and invoking a node's click
 * action directly. Background work is driven by idle(), which advances the main looper in virtual
 * time, while waitFor polls a reader for up to 100 single rounds. startMain marks the first-run
 * theme sheet as seen before it installs storage and builds the activity.
 */
package app.iso.gk

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.app.AppOpsManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.AccessibilityAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getOrNull
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import app.iso.gk.billing.ProAccess
import app.iso.gk.billing.ProAccounts
import app.iso.gk.billing.ProRestoreSheet
import app.iso.gk.billing.ProSheet
import app.iso.gk.main.App
import app.iso.gk.release.UpdatePromptDialog
import app.iso.gk.ui.AppUnlockActivity
import app.iso.gk.ui.MainActivity
import app.iso.gk.ui.mainnavigation.DuplicateActivityFragment
import app.iso.gk.ui.offcanvas.DuplicateFinderSheet
import app.iso.gk.ui.offcanvas.ProfileSecuritySheet
import app.iso.gk.ui.offcanvas.ProfilesSheet
import app.iso.gk.ui.viewer.DuplicateCompareActivity
import app.iso.gk.ui.mainnavigation.GalleryBottomNavigationView
import app.iso.gk.ui.offcanvas.SelectionOffCanvas
import app.iso.gk.ui.offcanvas.SettingsOffCanvas
import app.iso.gk.ui.offcanvas.ThemeChooserSheet
import app.iso.gk.utils.DuplicateScanService
import app.iso.gk.utils.DuplicateScanSession
import app.iso.gk.utils.GalleryProfiles
import app.iso.gk.utils.NavigationCustomization
import app.iso.gk.utils.ProfileSecurity
import app.iso.gk.utils.SettingsSharedPrefs
import app.iso.gk.viewmodel.DuplicateFinderViewModel
import app.iso.gk.widgets.AlbumWidgetConfiguration
import app.iso.gk.widgets.AlbumsWidget
import app.iso.gk.widgets.LibraryWidget
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Settings, profile security, Pro, update prompt, widgets, selection tray and
 * duplicates, each from the app's own start (the widget from the launcher's update broadcast).
 */
@RunWith(RobolectricTestRunner::class)
// Deleting duplicates moves them to the Recycle Bin, which pins each file by its descriptor (as in SelectionJobsTest).
@Config(shadows = [AdoptedParcelFileDescriptor::class, HostLinux::class])
class SheetJobsTest {
    /**
     * Content URI of the beach.jpg that startMain's default media adds; selectionTrayHidesAnAlbum
     * compares its last path segment with the stored hidden ids.
     */
    private lateinit var photo: android.net.Uri
    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    /**
     * Each round advances the main looper by 100 ms of virtual time and sleeps 30 ms of real time,
     * so the default 20 rounds cover 2 s of virtual time.
     */
    private fun idle(rounds: Int = 20) = repeat(rounds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(30)
    }

    /** Starts the launcher activity of an install past its first run (no first-run theme sheet), with [media] in storage. */
    private fun startMain(media: (File) -> Unit = { photo = TestMediaStore.addImage(it, "DCIM/Camera", "beach.jpg") }): MainActivity {
        // commit() writes synchronously, so the flag is stored before the activity reads its
        // settings.
        app.getSharedPreferences("Settings", 0).edit().putBoolean("ThemeChooserSeen", true).commit()
        // media runs against the freshly installed storage root before launch, so the first
        // library load already sees the files.
        media(TestMediaStore.install())
        // The launcher category and the package make this the same intent a launcher sends.
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // idle() runs before the activity is returned, so callers start from a loaded screen.
        return Robolectric.buildActivity(MainActivity::class.java, launch).setup().get().also { idle() }
    }

    /**
     * Depth-first search that checks a view before its children and returns the first match. The
     * cast is unchecked, so each predicate tests the type itself before a typed result is used.
     */
    private fun <T : View> find(view: View, test: (View) -> Boolean): T? {
        @Suppress("UNCHECKED_CAST") if (test(view)) return view as T
        // Children are searched in index order, and the first non-null result ends the loop.
        if (view is ViewGroup) for (i in 0 until view.childCount) find<T>(view.getChildAt(i), test)?.let { return it }
        return null
    }

    /**
     * Gathers the Text values of a node and of all its descendants, so a label on a child still
     * counts for a clickable parent.
     */
    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap { texts(it) }

    /** The innermost clickable Compose node showing [label], searched in every Compose view under [view]. */
    private fun clickable(node: SemanticsNode, label: String, action: SemanticsPropertyKey<AccessibilityAction<() -> Boolean>>): SemanticsNode? =
        node.children.firstNotNullOfOrNull { clickable(it, label, action) }
            ?: node.takeIf { action in it.config && label in texts(it) }

    /**
     * Clicks a Compose node by label without touch events, and fails with a message naming the
     * label if no root holds such a node.
     */
    private fun clickCompose(view: View, label: String, action: SemanticsPropertyKey<AccessibilityAction<() -> Boolean>> = SemanticsActions.OnClick) {
        val roots = mutableListOf<ViewRootForTest>()
        // The predicate records each Compose root and always returns false, which makes find visit
        // the whole tree instead of stopping at the first match.
        find<View>(view) { if (it is ViewRootForTest) roots += it; false }
        // Roots are tried in the order found, and the first one with a matching node wins.
        val node = roots.firstNotNullOfOrNull { clickable(it.semanticsOwner.unmergedRootSemanticsNode, label, action) }
        assertNotNull("no clickable \"$label\"", node)
        // The semantics action is invoked directly, then five idle rounds let its effects post.
        node!!.config[action].action!!.invoke()
        idle(5)
    }

    /**
     * Includes fragments nested in child managers, where sheets shown by screen fragments are
     * registered.
     */
    private fun allFragments(manager: FragmentManager): List<Fragment> =
        manager.fragments.flatMap { listOf(it) + allFragments(it.childFragmentManager) }

    /**
     * The !! makes a missing label fail immediately.
     */
    private fun button(view: View, label: String) = find<TextView>(view) { it is TextView && it.text.toString() == label }!!

    @Test
    fun settingsThemeIsStoredAndApplied() {
        val activity = startMain()
        // The Settings item of the bottom bar opens the settings sheet of the current (Library) screen.
        activity.findViewById<GalleryBottomNavigationView>(R.id.nav_view).selectedItemId = R.id.bottomSettings
        idle()
        // The settings sheet is looked up by its tag; the cast fails if another fragment holds
        // that tag.
        val settings = activity.supportFragmentManager.findFragmentByTag("settings") as SettingsOffCanvas
        settings.requireView().findViewById<View>(R.id.btnTheme).performClick()
        idle()
        val theme = activity.supportFragmentManager.findFragmentByTag(ThemeChooserSheet.TAG) as ThemeChooserSheet
        // Tapping Dark only selects the option; Apply theme commits it.
        clickCompose(theme.requireView(), "Dark")
        clickCompose(theme.requireView(), "Apply theme")
        idle()
        // The theme is checked both in the stored preference and in AppCompat's process-wide night
        // mode.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, SettingsSharedPrefs.getTheme(activity))
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        // Applying closes both the theme sheet and the settings sheet.
        assertTrue(activity.supportFragmentManager.fragments.none { it is SettingsOffCanvas || it is ThemeChooserSheet })
    }

    @Test
    fun proPromptLeavesTheAppUnpaid() {
        val activity = startMain()
        activity.findViewById<GalleryBottomNavigationView>(R.id.nav_view).selectedItemId = R.id.favoritesFragment
        idle()
        // Syncing favourites needs Pro: the prompt opens instead.
        find<View>(activity.window.decorView) { it.contentDescription == "Sync Favorites" }!!.performClick()
        idle()
        val pro = activity.supportFragmentManager.findFragmentByTag(ProSheet.TAG) as ProSheet
        // ProSheet is a dialog fragment, and its dialog must be showing.
        assertTrue(pro.dialog!!.isShowing)
        button(pro.requireView(), "Subscribe").performClick()
        idle()
        // Subscribe charges nothing here; it only shows this message inside the sheet.
        assertNotNull(find<TextView>(pro.requireView()) { it is TextView && it.text.toString() == "Purchases are not available yet." })
        // Restoring through the account asks the licence server, which refuses here.
        button(pro.requireView(), "Restore purchases").performClick()
        idle()
        val restore = activity.supportFragmentManager.findFragmentByTag("obvoto-pro-restore") as ProRestoreSheet
        button(restore.requireView(), "Sign in with Google").performClick()
        // Polls one round at a time, for at most 100 rounds, until the Verifying text is gone,
        // meaning the check has ended.
        for (i in 0 until 100) { idle(1); if (find<View>(restore.requireView()) { it is TextView && it.text.toString() == "Verifying…" } == null) break }
        assertEquals("", ProAccounts.email)
        // Pro stays off after the refused check.
        assertFalse(ProAccess.active)
    }

    @Test
    fun updateCheckOffersNoUpdate() {
        val activity = startMain()
        // reopenAppUpdate runs the check again; once it finishes with nothing found,
        // availableAppUpdate holds false rather than null.
        activity.reopenAppUpdate()
        idle()
        assertEquals(false, activity.availableAppUpdate.value)
        // No update prompt was shown at any point.
        assertTrue(ShadowDialog.getShownDialogs().none { it is UpdatePromptDialog })
    }

    /** The launcher places a widget of [provider] as [id]; returns its view once the provider has filled it. */
    private fun placeWidget(provider: Class<*>, id: Int): () -> View? {
        val manager = AppWidgetManager.getInstance(app)
        val component = ComponentName(app, provider)
        // Binding the id to the provider is what a launcher does before the first update.
        shadowOf(manager).bindAppWidgetId(id, component)
        // The update broadcast names only this id, so the provider fills just this widget.
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(component)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        // Returned as a reader because the provider fills the views asynchronously; callers poll
        // it with waitFor.
        return { shadowOf(manager).getViewFor(id) }
    }

    /**
     * Returns null if the reader gives nothing within 100 one-round idles, about 10 s of virtual
     * time.
     */
    private fun <T> waitFor(read: () -> T?): T? {
        for (i in 0 until 100) { idle(1); read()?.let { return it } }
        return null
    }

    @Test
    fun libraryWidgetShowsTheNewestPhoto() {
        TestMediaStore.addImage(TestMediaStore.install(), "DCIM/Camera", "beach.jpg")
        // Only one photo exists, so row 0 shows it and row 1 stays hidden.
        val view = waitFor(placeWidget(LibraryWidget::class.java, 7))!!
        assertEquals("beach.jpg", view.findViewById<TextView>(R.id.widgetName0).text.toString())
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.widgetRow0).visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.widgetRow1).visibility)
        assertEquals("Recent library · Tap to open", view.findViewById<TextView>(R.id.widgetStatus).text.toString())
    }

    @Test
    fun albumsWidgetShowsTheAlbumChosenInItsConfiguration() {
        val root = TestMediaStore.install()
        TestMediaStore.addImage(root, "Pictures/Trips", "mountain.jpg")
        TestMediaStore.addImage(root, "DCIM/Camera", "beach.jpg")
        // The widget is bound before its configuration runs, as on a launcher.
        val widget = placeWidget(AlbumsWidget::class.java, 8)
        // The launcher opens the widget's configure activity, where the first album (by name) is picked and confirmed.
        val configure = Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setComponent(ComponentName(app, AlbumWidgetConfiguration::class.java))
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 8)
        val activity = Robolectric.buildActivity(AlbumWidgetConfiguration::class.java, configure).setup().get()
        // Waits until the album list has bound at least one row.
        val albums = waitFor { find<RecyclerView>(activity.window.decorView) { it is RecyclerView }?.takeIf { it.childCount > 0 } }!!
        albums.getChildAt(0).performClick()
        button(activity.window.decorView, "OK").performClick()
        // The waited value is not used; the result code checked next is what matters.
        waitFor { activity.isFinishing.takeIf { it } }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The widget is read again after the configuration, once the provider has redrawn it with
        // the chosen album.
        val view = widget()!!
        assertEquals("Camera", view.findViewById<TextView>(R.id.widgetName0).text.toString())
        // The status line counts the chosen albums, one here.
        assertEquals("1 albums selected · Tap to choose albums", view.findViewById<TextView>(R.id.widgetStatus).text.toString())
    }

    @Test
    fun selectionTrayHidesAnAlbum() {
        val activity = startMain()
        activity.findViewById<GalleryBottomNavigationView>(R.id.nav_view).selectedItemId = R.id.albumsFragment
        // Idles 80 rounds (8 s virtual) before searching the Albums screen.
        idle(80)
        // A long press on the album's tile selects it and opens the selection tray.
        val showsCamera = { v: View -> v is ViewRootForTest && "Camera" in texts(v.semanticsOwner.unmergedRootSemanticsNode) }
        // find checks parents before children, so the outermost long-clickable view containing
        // that root is the one pressed.
        find<View>(activity.window.decorView) { it.isLongClickable && find<View>(it, showsCamera) != null }!!.performLongClick()
        idle()
        // The tray is shown by the Albums screen's own fragment manager.
        val tray = allFragments(activity.supportFragmentManager).filterIsInstance<SelectionOffCanvas>().single()
        clickCompose(tray.requireView(), "Hide")
        idle()
        // Hiding the album stores the id of its only photo, the last path segment of that photo's
        // content URI.
        assertEquals(setOf(photo.lastPathSegment), SettingsSharedPrefs.getHiddenMediaIds(activity))
        // With its only photo hidden, the library lists no media.
        assertEquals(0, (activity.application as App).libraryViewModel.mediaItems.value?.size)
        // Hiding also closes the tray.
        assertTrue(allFragments(activity.supportFragmentManager).none { it is SelectionOffCanvas })
    }

    /** Writes a 64x48 JPEG shading [from] left to [to] right at [path] and lists it as a photo, as MediaStore would. */
    private fun addShadedPhoto(root: File, path: String, from: Int, to: Int) {
        val bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)
        // The gradient runs horizontally across the full 64-pixel width, from the first colour at
        // the left edge to the second at the right.
        Canvas(bitmap).drawPaint(Paint().apply { shader = LinearGradient(0f, 0f, 64f, 0f, from, to, Shader.TileMode.CLAMP) })
        // The parent folders are created first, then the bitmap is written as JPEG at quality 90.
        File(root, path).apply { parentFile!!.mkdirs() }.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // Registers the file as an image row in the fake MediaStore.
        TestMediaStore.addFile(root, path, "image/jpeg", MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
    }

    /**
     * The user shows the Duplicates tab in the bottom bar, has granted All files access and has sunset.jpg, a copy of it
     * and, [withDawn], dawn.jpg, then taps "Find duplicates in Library". The scan runs under the foreground service the
     * session started, run here as the device would. (The session keeps the last scan of the same files across tests.)
     */
    private fun findDuplicatesInLibrary(withDawn: Boolean = true): Triple<MainActivity, DuplicateFinderSheet, ServiceController<DuplicateScanService>> {
        // The Duplicates tab is added to the default bottom bar arrangement so it can be selected
        // below.
        val bar = NavigationCustomization.defaultArrangement
        NavigationCustomization.save(app, bar.copy(shown = bar.shown + R.id.duplicateActivityFragment))
        // Grants the All files access app op, as SelectionJobsTest does.
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
            app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_ALLOWED)
        val activity = startMain { root ->
            addShadedPhoto(root, "DCIM/Camera/sunset.jpg", Color.BLACK, Color.WHITE)
            // A byte-for-byte copy in another folder, registered separately so it has its own row.
            File(root, "DCIM/Camera/sunset.jpg").copyTo(File(root, "Pictures/Saved/sunset copy.jpg").apply { parentFile!!.mkdirs() })
            TestMediaStore.addFile(root, "Pictures/Saved/sunset copy.jpg", "image/jpeg", MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            // dawn.jpg is the mirrored gradient, a different picture.
            if (withDawn) addShadedPhoto(root, "DCIM/Camera/dawn.jpg", Color.WHITE, Color.BLACK)
        }
        activity.findViewById<GalleryBottomNavigationView>(R.id.nav_view).selectedItemId = R.id.duplicateActivityFragment
        idle()
        val tab = allFragments(activity.supportFragmentManager).filterIsInstance<DuplicateActivityFragment>().single()
        clickCompose(tab.requireView(), "Find duplicates in Library")
        // The tap starts a service, and the recorded intent must name DuplicateScanService.
        val started = waitFor { shadowOf(app).nextStartedService }!!
        assertEquals(DuplicateScanService::class.java.name, started.component!!.className)
        // Robolectric does not run started services, so the service is created and given the
        // recorded intent with start id 1.
        val service = Robolectric.buildService(DuplicateScanService::class.java, started).create().startCommand(0, 1)
        // The tap also opens DuplicateFinderSheet, which is returned together with the activity
        // and the service.
        return Triple(activity, allFragments(activity.supportFragmentManager).filterIsInstance<DuplicateFinderSheet>().single(), service)
    }

    @Test
    fun duplicateScanFindsTheCopiedPhoto() {
        val (activity, sheet, service) = findDuplicatesInLibrary()
        // Polls the session's model until its state is marked completed.
        val state = waitFor { DuplicateScanSession.model(app).state.value?.takeIf { it.completed } }!!
        idle()
        // Only sunset.jpg and its copy form a group; dawn.jpg is in none.
        assertEquals(listOf(setOf("sunset.jpg", "sunset copy.jpg")), state.groups.map { group -> group.map { it.media.nameRaw }.toSet() })
        assertNotNull(find<TextView>(sheet.requireView()) { it is TextView && it.text.toString() == "1 likely-match groups" })
        // With no scan left in its slot, the service takes itself down.
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        // Compare: the pair opens side by side; the user keeps the other version instead, then deletes the unkept one.
        button(sheet.requireView(), "Compare").performClick()
        // Compare starts DuplicateCompareActivity for a result, and it is built from that recorded
        // intent.
        val compare = Robolectric.buildActivity(DuplicateCompareActivity::class.java, shadowOf(activity).nextStartedActivityForResult.intent).setup().get()
        // Lists enabled Keep labels first and Kept labels after them.
        val keeps = { listOf("Keep", "Kept").mapNotNull { label -> find<TextView>(compare.window.decorView) { it is TextView && it.text == label && it.isEnabled } } }
        // Before any tap one version shows Keep and the other Kept, so the destructuring puts the
        // unkept version in other and the kept one in first.
        val (other, first) = waitFor { keeps().takeIf { it.size == 2 } }!!
        other.performClick()
        first.performClick()
        // Tapping other then first swaps which version is kept.
        assertEquals(listOf("Kept", "Keep"), listOf(other.text, first.text))
        val model = DuplicateScanSession.model(app)
        // Maps each group member to its file and whether its fingerprint key is in the model's
        // keeps; sorting by not-kept puts the kept file first.
        val (kept, unkept) = model.state.value!!.groups.single().map { File(it.media.folderPath!!, it.media.nameRaw!!) to (it.fingerprint.key in model.keeps) }
            .sortedBy { !it.second }.map { it.first }
        compare.finish()
        // The delete button is matched by its leading word, since the rest of its label can vary.
        find<TextView>(sheet.requireView()) { it is TextView && it.text.startsWith("Delete") }!!.performClick()
        idle()
        // The confirmation dialog is Compose, so its action is clicked through semantics.
        clickCompose(ShadowDialog.getShownDialogs().last().window!!.decorView, "Move to Recycle Bin")
        // Polls until the unkept file is gone from disk.
        assertNotNull(waitFor { true.takeIf { !unkept.exists() } })
        assertTrue(kept.exists())
    }

    @Test
    fun duplicateScanPausedPartwayResumesToTheEnd() {
        // The user pauses as soon as the first file's progress is published (the sheet's "Pause scan" calls
        // pauseSelected; the host draws no frame between the scan's files, so the button is not on screen yet).
        var shown: String? = null
        // Runs on every published progress state but pauses only once, when one file is scanned,
        // and keeps that state's message.
        val pauseAtFirstFile = Observer<DuplicateFinderViewModel.State> { s ->
            if (s.running && s.scanned == 1 && shown == null) {
                shown = s.message
                DuplicateScanSession.pauseSelected()
            }
        }
        // Registered before the scan starts, so the first progress update is not missed.
        DuplicateScanSession.progress.observeForever(pauseAtFirstFile)
        // Without dawn.jpg the scan has two files, which gives the "1 of 2" in the expected
        // message.
        val (_, sheet) = findDuplicatesInLibrary(withDawn = false)
        val model = DuplicateScanSession.model(app)
        val paused = waitFor { model.state.value?.takeIf { it.paused } }!!
        // Removed once paused; the shown guard already stops it from pausing a second time.
        DuplicateScanSession.progress.removeObserver(pauseAtFirstFile)
        idle()
        assertTrue(shown!!, "Batch 1/1 · Library\n1 of 2 · 0 reused fingerprints · 0 likely duplicates so far" in shown!!)
        // Paused: it stopped after the first file, says where, and has found nothing yet.
        assertEquals(1, paused.scanned)
        assertNotNull(find<TextView>(sheet.requireView()) { it is TextView && it.text.startsWith("Paused · progress saved · 1 of 2\n") })
        assertFalse(model.state.value!!.completed)
        // Resuming continues from the saved progress.
        button(sheet.requireView(), "Resume scan").performClick()
        val state = waitFor { model.state.value?.takeIf { it.completed } }!!
        // After resuming, the result is the same single group as a scan without a pause.
        assertEquals(listOf(setOf("sunset.jpg", "sunset copy.jpg")), state.groups.map { group -> group.map { it.media.nameRaw }.toSet() })
    }

    /** The row of a [GroupedMenuUi][app.iso.gk.ui.offcanvas.GroupedMenuUi] sheet titled [title]. */
    private fun row(view: View, title: String) =
        find<View>(view) { it.hasOnClickListeners() && find<TextView>(it) { t -> t is TextView && t.text.toString() == title } != null }!!

    @Test
    fun profileSecuritySetsACodeThatUnlocksTheProfile() {
        // The user shows Profiles in the bottom bar; a double tap on it opens the active profile's options.
        val bar = NavigationCustomization.defaultArrangement
        // Profiles is added to the default bottom bar so its tab appears.
        NavigationCustomization.save(app, bar.copy(shown = bar.shown + R.id.bottomProfiles))
        val activity = startMain()
        val roots = mutableListOf<ViewRootForTest>()
        // Collects the Compose roots inside the bottom bar only.
        find<View>(activity.findViewById(R.id.nav_view)) { if (it is ViewRootForTest) roots += it; false }
        fun nodes(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { nodes(it) }
        // The profile tab is the one node whose content description starts with "Profile:".
        val tab = roots.flatMap { nodes(it.semanticsOwner.unmergedRootSemanticsNode) }
            .single { n -> n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().any { it.startsWith("Profile:") } }
        // Invoking the click action twice stands for the double tap.
        repeat(2) { tab.config[SemanticsActions.OnClick].action!!() }
        idle()
        val profiles = activity.supportFragmentManager.findFragmentByTag(ProfilesSheet.TAG) as ProfilesSheet
        clickCompose(profiles.requireView(), "Security & lock")
        val security = activity.supportFragmentManager.findFragmentByTag(ProfileSecuritySheet.TAG) as ProfileSecuritySheet
        // A 5-digit code is refused, a 6-digit one is saved.
        row(security.requireView(), "Set profile code").performClick()
        // Fills both code fields with the same code, then saves.
        val enter = { code: String ->
            listOf("New profile code", "Confirm profile code").forEach { hint ->
                find<EditText>(security.requireView()) { it is EditText && it.hint == hint }!!.setText(code)
            }
            button(security.requireView(), "Save code").performClick()
        }
        enter("12345")
        // Five digits fail the 6 to 12 digit rule, and the error is set on the field.
        assertNotNull(find<EditText>(security.requireView()) { it is EditText && it.error == "Enter matching codes with 6–12 digits" })
        enter("123456")
        // The Lock now row only appears once a code is saved.
        assertNotNull(waitFor { find<View>(security.requireView()) { it is TextView && it.text.toString() == "Lock now" } })
        // Locking the active profile opens the unlock screen, which refuses a wrong code and takes the right one.
        row(security.requireView(), "Lock now").performClick()
        // Locking records a start of the unlock activity, which is built from that intent.
        val unlock = Robolectric.buildActivity(AppUnlockActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        idle(5)
        // The unlock screen asks for the code in an AppCompat alert dialog.
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        val input = find<EditText>(dialog.window!!.decorView) { it is EditText }!!
        input.setText("654321")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // A wrong code sets an error on the input and leaves the screen open.
        assertEquals("Incorrect profile code", waitFor { input.error?.toString() })
        input.setText("123456")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The right code finishes the unlock activity with RESULT_OK.
        assertEquals(Activity.RESULT_OK, waitFor { shadowOf(unlock).resultCode.takeIf { unlock.isFinishing } })
        // Afterwards the active profile counts as authorized.
        assertTrue(ProfileSecurity.authorized(activity, GalleryProfiles.active(activity).id))
    }
}
