/*
 * Drives the app's tool screens end to end on the Robolectric host, starting each from
 * MainActivity through ToolNavigation.open and following the intents it starts with next(), which
 * builds each activity and records its controller in opened so close() can tear them down in
 * reverse order. Screen contents are read by walking every window's view tree: Compose roots give
 * semantics nodes for label(), texts(), click() and type(), and plain TextViews are added by
 * viewTexts(). Time moves only through idle() and until(), which step the main looper in 100 ms
 * slices and sleep briefly between them so background threads progress. start() runs first: it
 * resets process-wide holders, installs the test storage through TestMediaStore and opens
 * MainActivity.
 */
package app.iso.gk

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import app.iso.gk.cache.CacheCleanerRules
import app.iso.gk.notes.NotesRepository
import app.iso.gk.ui.BackupRestoreActivity
import app.iso.gk.ui.BackupRestoreModel
import app.iso.gk.ui.CacheCleanerActivity
import app.iso.gk.ui.EmptyFoldersActivity
import app.iso.gk.ui.MainActivity
import app.iso.gk.ui.NoteEditorActivity
import app.iso.gk.ui.NotesActivity
import app.iso.gk.ui.VoiceRecorderActivity
import app.iso.gk.ui.viewer.DocumentViewerIntents
import app.iso.gk.utils.AutoOrganizeRule
import app.iso.gk.utils.AutoOrganizeStore
import app.iso.gk.utils.FileBrowser
import app.iso.gk.utils.ToolNavigation
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder
import android.media.MediaRecorder
import org.robolectric.annotation.GraphicsMode

/** The tool screens of MainActivity's tools, each opened the way the app opens it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp", shadows = [ToolJobsTest.Microphone::class, HostLinux::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ToolJobsTest {
    /**
     * A getter rather than a stored value, so every use asks ApplicationProvider for the
     * application context of the running test.
     */
    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * Root of the host's shared storage returned by TestMediaStore.install(). Tests place files
     * under it by relative paths such as DCIM/Camera, then read the same paths to check what the
     * app moved or wrote.
     */
    private lateinit var storage: File
    /**
     * The MainActivity opened in start(). tool() navigates from it, and next(main) reads the
     * intents it starts.
     */
    private lateinit var main: MainActivity

    /**
     * Runs before each test, and its order matters: the holders are cleared before anything reads
     * them, the resources provider exists before MainActivity composes, and storage is installed
     * before MainActivity is built.
     */
    @Before
    fun start() {
        // The host makes a new Application for every test; process-wide holders of the last one start empty, as in a new process.
        listOf(androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory::class.java to "_instance",
            NotesRepository::class.java to "instance", BackupRestoreModel::class.java to "current").forEach { (type, name) ->
            type.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        // The device creates the manifest's providers at process start, the host only on first use: Compose resources'
        // provider, which only hands the shared UI's Res its context, is created here as the device would.
        @Suppress("UNCHECKED_CAST")
        Robolectric.setupContentProvider(Class.forName("org.jetbrains.compose.resources.AndroidContextProvider") as Class<android.content.ContentProvider>,
            "${app.packageName}.resources.AndroidContextProvider")
        storage = TestMediaStore.install()
        // setup() drives create, start and resume. opened is declared below this method but is a
        // property, so it already exists when JUnit calls start(); the controller added here lets
        // close() destroy MainActivity as well.
        main = Robolectric.buildActivity(MainActivity::class.java).setup().also(opened::add).get()
        // One second of looper time lets MainActivity's first frames and loads settle before any
        // test touches it.
        idle()
    }

    /** Every screen a test opened is closed again, so no loop of it runs on into the next test. */
    private val opened = mutableListOf<org.robolectric.android.controller.ActivityController<*>>()

    /**
     * Runs after each test, whether it passed or failed.
     */
    @After
    fun close() {
        // Reversed, so the screens opened last are destroyed first. runCatching swallows a failure
        // in one teardown so the remaining controllers still go through pause, stop and destroy.
        opened.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        idle()
    }

    /** Lets the main looper and the app's background work run for [millis]. */
    private fun idle(millis: Long = 1000) {
        // millis is cut into 100 ms steps of the looper's clock: the default 1000 gives ten steps,
        // and any value under 100 gives none. The 20 ms real sleep after each step gives executor
        // threads wall time, because idleFor moves only the simulated clock.
        repeat((millis / 100).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(20) }
    }

    /**
     * Polls done between 200 ms idles until it holds, measuring the limit in wall-clock time
     * rather than looper time. done is checked before the first idle, so a condition that is
     * already true costs nothing. On timeout, the failure message lists the visible texts.
     */
    private fun until(what: String, millis: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + millis
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; screen: ${texts()}" }
            idle(200)
        }
    }

    /** Opens the activity that [from] started last, with the intent it built. */
    private fun <T : Activity> next(from: Activity): T {
        // nextStartedActivity consumes the intent, so a second call for the same start finds
        // nothing. Waits that only need to know a start happened use peekNextStartedActivity,
        // which leaves the intent for this call.
        val intent = shadowOf(from).nextStartedActivity ?: error("nothing was started")
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<T>
        // The class comes from the intent's component, so T is an unchecked cast: a wrong type
        // argument only fails where the caller uses the result. The controller is recorded for
        // teardown, then a second of idle lets the new screen load.
        return Robolectric.buildActivity(type, intent).setup().also(opened::add).get().also { idle() }
    }

    /** A tool from MainActivity's tools, opened by the app's own navigation. */
    private fun <T : Activity> tool(id: Int): T {
        // open returns false when it does not handle the id. That fails the test here, before
        // next() could report that nothing was started.
        assertTrue(ToolNavigation.open(main, id))
        return next(main)
    }

    @Suppress("UNCHECKED_CAST")
    private fun windows(): List<View> {
        // Reads WindowManagerGlobal's private mViews list by reflection to get every window's root
        // view, including dialogs and sheets that no activity's decor view contains.
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        val field = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }
        // Copied, so windows added or removed later do not change the list a caller is iterating.
        return (field.get(global) as List<View>).toList()
    }

    /**
     * Depth-first. A Compose root is taken and its children are still searched, so Compose views
     * nested inside it are found too.
     */
    private fun composeRoots(view: View): List<ViewRootForTest> = listOfNotNull(view as? ViewRootForTest) +
        if (view is android.view.ViewGroup) (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) } else emptyList()

    @OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
    private fun nodes(): List<SemanticsNode> {
        // Lists a node before its children, so later entries lie deeper in the tree or in a later
        // window. click() relies on this order when it takes the last match.
        fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)
        // measureAndLayoutForTest brings each root's layout up to date before its semantics tree
        // is read, so nodes from a state change since the last frame are already present.
        return windows().flatMap(::composeRoots).flatMap { it.measureAndLayoutForTest(); all(it.semanticsOwner.rootSemanticsNode) }
    }

    /**
     * Joins the Text values and the EditableText value with spaces, then appends the content
     * descriptions with no separator between the two parts. For example, text "Save" with
     * description "icon" gives "Saveicon". A node with none of these gives an empty string.
     */
    private fun label(node: SemanticsNode): String =
        (node.config.getOrNull(SemanticsProperties.Text).orEmpty() + node.config.getOrNull(SemanticsProperties.EditableText).let { listOfNotNull(it) })
            .joinToString(" ") { it.text } + node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().joinToString(" ")

    /**
     * Compose labels come first, with blank ones dropped, then the TextView texts of all windows.
     * Used for assertions and for the timeout message in until().
     */
    private fun texts(): List<String> = nodes().map(::label).filter { it.isNotBlank() } +
        windows().flatMap(::viewTexts)

    private fun viewTexts(view: View): List<String> = when {
        // A view that is not VISIBLE hides its whole subtree, so a visible TextView inside a gone
        // or invisible parent is skipped.
        view.visibility != View.VISIBLE -> emptyList()
        view is android.widget.TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is android.view.ViewGroup -> (0 until view.childCount).flatMap { viewTexts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Taps the Compose control labelled [text], as a user would. */
    private fun click(text: String) {
        // Only nodes with an OnClick action are candidates, so a plain text label that merely
        // matches is never tapped.
        val clickable = nodes().filter { it.config.getOrNull(SemanticsActions.OnClick) != null }
        // An exact label match wins over one that only contains text. Among several matches, the
        // last in tree order is taken, so a control in a window added later, such as a dialog,
        // beats one with the same label beneath it.
        val node = clickable.lastOrNull { label(it) == text } ?: clickable.lastOrNull { label(it).contains(text) }
            ?: error("no control \"$text\" on screen: ${texts()}")
        // Invokes the semantics action directly rather than dispatching a touch, then idles so the
        // result can show.
        node.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Types [value] into the screen's Compose text field number [index] (from the last one if negative). */
    private fun type(index: Int, value: String) {
        // A negative index counts from the end: with three fields, -1 gives (-1 + 3) % 3 = 2, the
        // last field. An index below minus the field count stays negative, and a screen with no
        // fields divides by zero.
        val node = nodes().filter { it.config.getOrNull(SemanticsActions.SetText) != null }.let { it[(index + it.size) % it.size] }
        // SetText replaces the field's whole content with value rather than appending to it.
        node.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
    }

    @Test
    fun notesCreatesAndListsANote() {
        // Opens the Notes tool from MainActivity, as its tools menu would.
        val notes = tool<NotesActivity>(R.id.toolsNotes)
        // Taken right after tool(), while the Notes controller is still the last one in opened. It
        // is kept so the screen can be paused and resumed below.
        val notesScreen = opened.last()
        click("New note")
        // The editor may start only after the click's idle, so the test waits on peek, which
        // leaves the intent for next() to consume.
        until("the editor to open") { shadowOf(notes).peekNextStartedActivity() != null }
        val editor = next<NoteEditorActivity>(notes)
        // Fields in tree order: the first takes the title and the second the body. The final
        // checks look for both texts in the list.
        type(0, "Shopping")
        type(1, "milk and bread")
        // Back is how the user leaves the editor. The test then waits for isFinishing rather than
        // for a result.
        editor.onBackPressedDispatcher.onBackPressed()
        until("the editor to close") { editor.isFinishing }
        // The host does not move the covered list screen through its lifecycle when the editor
        // finishes, so the test pauses and resumes it by hand, and whatever the screen does on
        // resume runs.
        notesScreen.pause().resume()
        until("the note to be listed") { texts().any { it.contains("Shopping") } }
        assertTrue(texts().any { it.contains("milk and bread") })
    }

    /**
     * The alarm fires when the device's clock reaches it; the reminder code reads the host's clock (instrumented), the
     * pickers start from the real one, so a reminder picked an hour ahead is due once the host's clock is set to it.
     */
    @Test
    @Config(instrumentedPackages = ["app.iso.gk.notes"])
    fun todoReminderPostsItsNotification() {
        // Granted up front, so posting the notification later needs no permission prompt.
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        val lists = tool<NotesActivity>(R.id.toolsTodos)
        click("New list")
        until("the editor to open") { shadowOf(lists).peekNextStartedActivity() != null }
        next<NoteEditorActivity>(lists)
        click("Add task")
        // -1 addresses the last text field, the one the first Add task created.
        type(-1, "Buy milk")
        click("Add task")
        // The counter reading 0 / 1 completed shows one task saved, none done, before a reminder
        // is set.
        until("the task to be saved") { texts().contains("0 / 1 completed") }
        click("Set reminder")
        // The two pickers are answered in the order they appear, each keeping the value it was
        // preset with. cast throws if the latest dialog is not of the expected class, so the order
        // is checked as well.
        listOf(android.app.DatePickerDialog::class.java, android.app.TimePickerDialog::class.java).forEach {
            it.cast(org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
            idle()
        }
        until("the reminder to be saved") { texts().any { it.startsWith("Reminder saved") } }
        // close() tears down every opened screen. Clearing the list keeps the @After close() from
        // going through them a second time.
        close().also { opened.clear() } // the user leaves the app before the reminder is due
        // The next alarm still scheduled. !! fails the test if setting the reminder scheduled
        // none.
        val alarm = shadowOf(app.getSystemService(android.app.AlarmManager::class.java)).peekNextScheduledAlarm()!!
        // Moving the host's clock to the trigger time makes the reminder due for code that reads
        // the clock. send() then delivers the alarm's PendingIntent as the alarm manager would.
        android.os.SystemClock.setCurrentTimeMillis(alarm.triggerAtTime)
        alarm.operation!!.send()
        val posted = shadowOf(app.getSystemService(android.app.NotificationManager::class.java))
        until("the notification") { posted.allNotifications.isNotEmpty() }
        // single() also checks that exactly one notification was posted.
        val notification = posted.allNotifications.single()
        assertEquals("To-do reminder", notification.extras.getString(android.app.Notification.EXTRA_TITLE))
        // Tapping it opens the list with its task.
        val tapped = Robolectric.buildActivity(NotesActivity::class.java, shadowOf(notification.contentIntent).savedIntent)
            .setup().also(opened::add).get()
        // The list screen opened from the notification starts the editor in turn; next() fails if
        // it does not.
        next<NoteEditorActivity>(tapped)
        until("the task to be shown") { texts().contains("Buy milk") }
    }

    /** The host has no microphone: its recorder writes what one would have captured into the output file. */
    @Implements(MediaRecorder::class)
    class Microphone : ShadowMediaRecorder() {
        /**
         * Calls the shadow's start first so its recorder state advances, then writes 4096 bytes
         * counting 0, 1, 2 and so on, where 128 wraps to -128. voiceRecorderSavesARecording checks
         * that exact length.
         */
        @Implementation
        override fun start() { super.start(); File(outputPath).writeBytes(ByteArray(4096) { it.toByte() }) }
    }

    @Test
    fun voiceRecorderSavesARecording() {
        // Granted before the recorder opens, so Record starts recording instead of asking for the
        // microphone.
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        val recorder = tool<VoiceRecorderActivity>(R.id.toolsRecorder)
        click("Record")
        until("recording") { texts().any { it.contains("Stop & save") } }
        click("Stop & save")
        until("the recording to be saved") { texts().any { it.contains("Recording saved") } }
        assertTrue(texts().any { it.startsWith("Voice ") })
        // The recording must be the only file in notes-recordings under filesDir. A length of 4096
        // shows the Microphone shadow's output was kept whole.
        assertEquals(4096L, File(recorder.filesDir, "notes-recordings").listFiles()!!.single().length())
    }

    @Test
    fun emptyFoldersRecyclesAnEmptyFolder() {
        // Pictures/Old holds nothing and Pictures/Trips holds one image, so a scan of Pictures
        // finds exactly one empty folder.
        val empty = File(storage, "Pictures/Old").apply { mkdirs() }
        TestMediaStore.addImage(storage, "Pictures/Trips", "a.jpg")
        val screen = tool<EmptyFoldersActivity>(R.id.toolsEmptyFolders)
        click("Add folder")
        // Add folder starts a picker for a result. The answer carries the Pictures path in
        // MainActivity.EXTRA_SOURCE_PATH, the way the app's own picker returns a folder.
        val picker = shadowOf(screen).nextStartedActivityForResult
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK,
            Intent().putExtra(MainActivity.EXTRA_SOURCE_PATH, File(storage, "Pictures").path))
        idle()
        click("Run scan")
        until("the scan") { texts().any { it.startsWith("1 folders found") } }
        click("Move to Recycle Bin")
        until("the folder to be recycled") { texts().any { it.startsWith("1 folders moved to Recycle Bin") } }
        // The empty folder is gone from storage, and the folder holding a photo is untouched.
        assertFalse(empty.exists())
        assertTrue(File(storage, "Pictures/Trips/a.jpg").exists())
    }

    @Test
    fun cacheCleanerListsAppsAndAsksForItsService() {
        // One installed app with a launcher activity and a cache of 3,000,000 bytes, registered in
        // the package manager, the launcher query and the storage stats, so the cleaner can list
        // it.
        val reader = android.content.pm.ApplicationInfo().apply { packageName = "org.example.reader"; enabled = true; nonLocalizedLabel = "Reader" }
        shadowOf(app.packageManager).installPackage(android.content.pm.PackageInfo().apply { packageName = reader.packageName; applicationInfo = reader })
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
            android.content.pm.ResolveInfo().apply { activityInfo = android.content.pm.ActivityInfo().apply { packageName = reader.packageName; name = "Main"; applicationInfo = reader } })
        // StorageStats has no public constructor or setter, so the instance and its cacheBytes are
        // made by reflection.
        val stats = android.app.usage.StorageStats::class.java.getDeclaredConstructor().newInstance()
        android.app.usage.StorageStats::class.java.getDeclaredField("cacheBytes").apply { isAccessible = true }.setLong(stats, 3_000_000)
        shadowOf(app.getSystemService(android.app.usage.StorageStatsManager::class.java))
            .addStorageStats(android.os.storage.StorageManager.UUID_DEFAULT, reader.packageName, android.os.Process.myUserHandle(), stats)
        val screen = tool<CacheCleanerActivity>(R.id.toolsCacheCleaner)
        until("the app list") { texts().any { it.contains("Reader") } }
        click("Clean 1 apps")
        // With its accessibility service off, the cleaner sends the user to accessibility settings
        // and shows the prompt asked for below.
        assertEquals(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(screen).nextStartedActivity.action)
        assertTrue(texts().any { it.contains("Turn on the cache cleaner") })
    }

    /** What the cache cleaner's accessibility service looks for on an app's Settings pages. */
    @Test
    fun cacheCleanerRulesFindTheStorageRowAndTheClearCacheButton() {
        // The labels are lower case, while the screen's text below is "  Clear   CACHE ". The
        // expected match shows the comparison ignores case and extra spaces.
        val labels = CacheCleanerRules.Labels(setOf("clear cache"), setOf("storage & cache"))
        // Each node names its parent by its index in the list, with -1 for the root. Its children
        // list is left empty.
        fun node(parent: Int, text: String, clickable: Boolean = false, role: String = "", id: String = "", enabled: Boolean = true) =
            CacheCleanerRules.Node(parent, text, clickable, enabled, emptyList(), role, id)
        val details = listOf(node(-1, ""), node(0, "", clickable = true), node(1, "Storage & cache"), node(1, "2.1 MB used"))
        // Index 1 is the clickable row whose child at 2 shows "Storage & cache", so storageRow
        // returns the clickable row, not the text node.
        assertEquals(1, CacheCleanerRules.storageRow(details, labels))
        val storage = listOf(node(-1, ""), node(0, "Clear storage", true, "android.widget.Button"),
            node(0, "", true, "android.widget.Button", "com.android.settings:id/button2"), node(2, "  Clear   CACHE "))
        // The button at 1 shows Clear storage, not a cache label. The button at 2, with resource
        // id button2, holds the cache text in its child at 3, so the match is index 2.
        assertEquals(CacheCleanerRules.Match(2, true), CacheCleanerRules.cacheButton(storage, labels))
        // A button that shows more than the cache label is not the cache button.
        val mixed = listOf(node(-1, ""), node(0, "", true, "android.widget.Button"), node(1, "Clear cache"), node(1, "Clear data"))
        assertEquals(null, CacheCleanerRules.cacheButton(mixed, labels))
    }

    @Test
    fun backupIsSavedAndRestored() {
        // theme is dark when the backup is saved and light afterwards, so only a restore from the
        // file can bring dark back.
        val settings = app.getSharedPreferences("Settings", 0)
        settings.edit().putString("theme", "dark").commit()
        // Opened from the settings sheet: its Advanced page's "Backup & restore".
        main.findViewById<app.iso.gk.ui.mainnavigation.GalleryBottomNavigationView>(R.id.nav_view).selectedItemId = R.id.bottomSettings
        idle()
        // The settings button is looked up in whichever window holds it, the last such window if
        // several do.
        windows().last { it.findViewById<View>(R.id.btnSettings) != null }.findViewById<View>(R.id.btnSettings).performClick()
        idle()
        // single() fails if "Backup & restore" is missing or appears more than once across all
        // windows.
        ArrayList<View>().also { found -> windows().forEach { it.findViewsWithText(found, "Backup & restore", View.FIND_VIEWS_WITH_TEXT) } }.single().performClick()
        val screen = next<BackupRestoreActivity>(main)
        click("Save backup")
        until("the backup review") { texts().any { it.contains("Save reviewed backup") } }
        click("Save reviewed backup")
        // The document the create-document result points to. It is created empty here, and the
        // wait below needs it to grow.
        val file = File(storage, "Download/settings.obvoto").apply { parentFile!!.mkdirs() }
        val create = shadowOf(screen).nextStartedActivityForResult
        shadowOf(screen).receiveResult(create.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // Waits for bytes in the file and for the model to stop being busy, so loading does not
        // begin while the write is still going.
        until("the backup to be written") { file.length() > 0 && BackupRestoreModel.current?.busy?.value == false }
        // Changed after the backup, so the final wait proves the value came back from the file.
        settings.edit().putString("theme", "light").commit()
        click("Load backup")
        val open = shadowOf(screen).nextStartedActivityForResult
        shadowOf(screen).receiveResult(open.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        until("the backup to load") { texts().any { it.contains("Backup loaded") } }
        click("Review selected categories")
        until("the restore preview") { texts().any { it.contains("Merge from backup") } }
        click("Merge from backup")
        // Merge from backup chooses the mode, and Restore applies it.
        click("Restore")
        until("the restore") { settings.getString("theme", null) == "dark" }
    }

    /** All-files access, [photo] in Camera and rule [id], paused, which moves receipts from Camera to Pictures/Receipts: the two folders. */
    private fun receiptRule(id: String, photo: String): Pair<String, String> {
        // Setting MANAGE_EXTERNAL_STORAGE to MODE_ALLOWED for the app's uid is how the host grants
        // all-files access.
        shadowOf(app.getSystemService(android.app.AppOpsManager::class.java)).setMode(android.app.AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
            android.os.Process.myUid(), app.packageName, android.app.AppOpsManager.MODE_ALLOWED)
        TestMediaStore.addImage(storage, "DCIM/Camera", photo)
        val source = File(storage, "DCIM/Camera").path
        val target = File(storage, "Pictures/Receipts").apply { mkdirs() }.path
        // enabled = false keeps the rule from running by itself, so only the test's Run matching
        // now moves the photo. save must report success.
        assertTrue(AutoOrganizeStore.save(app, AutoOrganizeRule(id, source, "receipt", target, enabled = false)))
        return source to target
    }

    @Test
    fun autoOrganizeRuleMovesAMatchingPhoto() {
        val (source, target) = receiptRule("r1", "receipt_1.jpg")
        // The test follows no started activity here, and the automation screen's controls are
        // found among all windows.
        assertTrue(ToolNavigation.open(main, R.id.toolsAutomation))
        idle()
        click("Run matching now")
        // Running matching now asks for confirmation first, and its positive button starts the
        // run.
        val confirm = org.robolectric.shadows.ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        // Up to 20 seconds, since the run queries storage and moves the file on a background
        // thread.
        until("the photo to move", 20_000) { File(target, "receipt_1.jpg").exists() }
        assertFalse(File(source, "receipt_1.jpg").exists())
        // The rule's card counts the run.
        until("the run's counts") { texts().any { it.contains("1 found · 1 moved · 0 waiting · 0 failed") } }
    }

    /**
     * A ZIP opened from Files shows "Extract ZIP"; its sheet's CHOOSE FOLDER asks Android's folder picker, which answers
     * Download as a document tree; EXTRACT writes the archive's file into a new folder there.
     */
    @Test
    fun zipExtractsIntoAPickedFolder() {
        // Registered under the external storage documents authority, so the tree URI answered
        // below resolves to a folder on the host.
        Robolectric.setupContentProvider(TestDocumentsProvider::class.java, "com.android.externalstorage.documents")
        val zip = File(storage, "Download/trip.zip").apply { parentFile!!.mkdirs() }
        // One entry, notes.txt. use closes the stream, which also finishes the archive's central
        // directory.
        java.util.zip.ZipOutputStream(zip.outputStream()).use { it.putNextEntry(java.util.zip.ZipEntry("notes.txt")); it.write("Pack the tent".toByteArray()) }
        TestMediaStore.addFile(storage, "Download/trip.zip", "application/zip")
        // FilesFragment.open: a document opens in its viewer.
        val intent = DocumentViewerIntents.create(app, FileBrowser.media(app, zip))
        val viewer = Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent)
            .setup().also(opened::add).get()
        until("the archive preview") { texts().any { it.contains("Extract ZIP") } }
        click("Extract ZIP")
        click("CHOOSE FOLDER")
        val picker = shadowOf(viewer).nextStartedActivityForResult
        // CHOOSE FOLDER must ask for a document tree, not a single document.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.action)
        shadowOf(viewer).receiveResult(picker.intent, Activity.RESULT_OK,
            Intent().setData(android.provider.DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Download")))
        idle()
        click("EXTRACT")
        until("the extraction") { texts().any { it.startsWith("Extracted ") || it.startsWith("Extraction failed") } }
        assertTrue(texts().toString(), texts().any { it.startsWith("Extracted 1 files") })
        // The archive's name without .zip becomes the new folder: trip.zip extracts into
        // Download/trip.
        assertEquals("Pack the tent", File(storage, "Download/trip/notes.txt").readText())
    }

    /**
     * The user runs a rule's matches now and closes the app while its source folder is read: the run stops, and the
     * rule's status says so rather than that its source cannot be read.
     */
    @Test
    fun autoOrganizeRunClosedWhileReadingItsSourceIsStopped() {
        val (source, _) = receiptRule("r2", "receipt_2.jpg")
        // The source's query waits until the app is closed.
        val reading = java.util.concurrent.CountDownLatch(1)
        val closed = java.util.concurrent.CountDownLatch(1)
        // Blocks only the query whose first argument ends with DCIM/Camera/%, the source folder's
        // path pattern. It signals reading, then waits until closed is released.
        TestMediaStore.beforeQuery = { args -> if (args?.firstOrNull()?.endsWith("DCIM/Camera/%") == true) { reading.countDown(); closed.await() } }
        try {
            assertTrue(ToolNavigation.open(main, R.id.toolsAutomation))
            idle()
            click("Run matching now")
            // While the run waits, its progress animation would keep the host's frames, each moving its clock, going.
            org.robolectric.shadows.ShadowChoreographer.setPaused(true)
            (org.robolectric.shadows.ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog)
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
            // Runs the main looper's pending work without moving its clock, so the run starts and
            // reaches its read.
            shadowOf(Looper.getMainLooper()).idle()
            // Proceeds only once the background query is blocked in the hook; otherwise it fails
            // after ten seconds.
            assertTrue("the source is read", reading.await(10, java.util.concurrent.TimeUnit.SECONDS))
            // opened[0] is MainActivity, which hosts the automation screen. Destroying it while
            // the query is blocked is the user closing the app mid-read.
            opened.removeAt(0).pause().stop().destroy()
        } finally {
            // Released in finally, so the blocked thread ends even if an assertion above fails.
            // The hook and the paused frames are reset for the tests that follow.
            closed.countDown()
            TestMediaStore.beforeQuery = {}
            org.robolectric.shadows.ShadowChoreographer.setPaused(false)
        }
        // Waits until the status holds a run summary, which contains " found · ".
        until("the run to end") { AutoOrganizeStore.status(app, "r2").contains(" found · ") }
        // The status the rule's card shows.
        val status = AutoOrganizeStore.status(app, "r2")
        assertTrue(status, status.endsWith("Stopped · completed moves retained"))
        // The photo is still in Camera, because the run stopped before moving it.
        assertTrue(File(source, "receipt_2.jpg").exists())
    }
}
