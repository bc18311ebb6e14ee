/*
 * Runs the main gallery screen: a customizable bottom bar over a navigation host, plus back
 * handling, device-sync prompts, move and copy flows, and tab loading animations. Intents that
 * arrive in onCreate or onNewIntent pass through the same handle methods; each one checks a single
 * extra, removes it, then navigates or opens a sheet. Tab presses, reselections, back presses,
 * destination changes and menu edits all end in syncBottomTabSelection. That method works out
 * which tab owns the screen, records the visit, and enables or disables the tab-back callback.
 * Launching with the move-picker or source-picker extra hides the bar and makes Back return
 * RESULT_CANCELED.
 */
package app.iso.gk.ui

import android.animation.ValueAnimator
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.bundleOf
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.NavOptions
import androidx.navigation.findNavController
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.NavigationUI
import app.iso.gk.BuildConfig
import app.iso.gk.R
import app.iso.gk.databinding.ActivityMainBinding
import app.iso.gk.main.App
import app.iso.gk.model.MediaItemObj
import app.iso.gk.sync.DeviceSync
import app.iso.gk.sync.SyncDiagnostics
import app.iso.gk.sync.SyncFolderRequests
import app.iso.gk.sync.SyncPairing
import app.iso.gk.sync.SyncPeers
import app.iso.gk.sync.SyncUnpair
import app.iso.gk.ui.edit.AlbumsDestinationSheet
import app.iso.gk.ui.mainnavigation.FavoritesFragment
import app.iso.gk.ui.mainnavigation.FilesFragment
import app.iso.gk.ui.mainnavigation.MusicAlbumsFragment
import app.iso.gk.ui.offcanvas.BottomBarOrganizationSheet
import app.iso.gk.ui.offcanvas.DeviceSyncFragment
import app.iso.gk.ui.offcanvas.DuplicateFinderSheet
import app.iso.gk.ui.offcanvas.ProfilesSheet
import app.iso.gk.ui.offcanvas.SettingsOffCanvas
import app.iso.gk.ui.offcanvas.SyncFolderRequestDialog
import app.iso.gk.ui.offcanvas.ThemeChooserSheet
import app.iso.gk.ui.offcanvas.folderReviewKey
import app.iso.gk.ui.viewer.FloatingMusicShortcut
import app.iso.gk.utils.AppAppearance
import app.iso.gk.utils.AutoOrganizeActivity
import app.iso.gk.utils.AutoOrganizeRunner
import app.iso.gk.utils.AutoOrganizeSchedule
import app.iso.gk.utils.BottomTabSelection
import app.iso.gk.utils.DuplicateScanCompletion
import app.iso.gk.utils.DuplicateScanSession
import app.iso.gk.utils.FavoritesEntry
import app.iso.gk.utils.FilesEntry
import app.iso.gk.utils.GalleryProfiles
import app.iso.gk.utils.GuidedSpotlight
import app.iso.gk.utils.HeaderBottomNavigationLink
import app.iso.gk.utils.LibraryDebugLog
import app.iso.gk.utils.LocaleHelper
import app.iso.gk.utils.MoveNotificationHelper
import app.iso.gk.utils.NavigationCustomization
import app.iso.gk.utils.ProfileAvatars
import app.iso.gk.utils.ResourceUtil
import app.iso.gk.utils.SettingsSharedPrefs
import app.iso.gk.utils.StartupTabs
import app.iso.gk.utils.TabVisitHistory
import app.iso.gk.utils.ToolNavigation
import app.iso.gk.utils.TransferProgress
import app.iso.gk.utils.TransferQueueNotifications
import app.iso.gk.utils.ViewerActionCircles
import app.iso.gk.utils.WorkCoordinator
import app.iso.gk.viewmodel.FavoritesViewModel
import app.iso.gk.viewmodel.LibraryViewModel
import app.iso.gk.viewmodel.MoveMediaViewModel
import app.obvoto.shared.screens.SyncPage
import app.obvoto.shared.screens.SyncRequestReviewKey
import com.arthenica.ffmpegkit.FFmpegKitConfig
import com.google.android.material.color.MaterialColors
import dagger.hilt.android.AndroidEntryPoint
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

/**
 * Hilt generates Hilt_MainActivity as a subclass of the class given in the annotation, and this
 * class extends that generated class so injection happens inside super.onCreate.
 */
@AndroidEntryPoint(ThemedActivity::class)
open class MainActivity : Hilt_MainActivity() {
    private lateinit var binding: ActivityMainBinding
    private val favoritesViewModel: FavoritesViewModel by viewModels()
    /**
     * Comes from the App instance instead of viewModels(), so it is shared beyond this activity
     * and outlives configuration changes; lazy defers the cast until first use.
     */
    private val libraryViewModel: LibraryViewModel by lazy {
        (application as App).libraryViewModel
    }
    internal val moveMediaViewModel: MoveMediaViewModel by viewModels()
    /**
     * Runs tutorialCheck on the main thread; scheduleBottomBarTutorial and onStop are the only
     * places that post or remove it.
     */
    private val tutorialHandler = Handler(Looper.getMainLooper())
    /**
     * elapsedRealtime when the screen last became continuously ready for the tutorial; 0 means it
     * is not ready now.
     */
    private var tutorialReadySince = 0L
    /**
     * Polls once a second and shows the bottom-bar tutorial after 45 s of uninterrupted readiness.
     * Example: ready from t=10 s onward, the tick at t=55 s calls showBottomBarTutorial, and a
     * true result ends the loop. A single not-ready tick, such as a dialog appearing at t=40 s,
     * resets the clock.
     */
    private val tutorialCheck = object : Runnable {
        override fun run() {
            // Once the preference flag is set the loop stops for good, so the tutorial is never
            // offered again automatically.
            if (isFinishing || isDestroyed || getSharedPreferences("viewer_tutorial", MODE_PRIVATE).getBoolean("bottom_bar_long_press_v1", false)) return
            // Readiness needs a resumed, focused activity with the bar visible, no showing dialog
            // fragment, and no picker launch; any failure resets the 45 s window.
            val ready = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) && hasWindowFocus() && binding.navView.isShown &&
                supportFragmentManager.fragments.none { it is DialogFragment && it.dialog?.isShowing == true } &&
                !intent.getBooleanExtra(EXTRA_MOVE_PICKER, false) && !intent.getBooleanExtra(EXTRA_SOURCE_PICKER, false)
            val now = SystemClock.elapsedRealtime()
            if (!ready) tutorialReadySince = 0L else {
                if (tutorialReadySince == 0L) tutorialReadySince = now
                // When showBottomBarTutorial returns false, polling continues and the tutorial is
                // tried again on the next tick.
                if (now - tutorialReadySince >= 45_000 && showBottomBarTutorial()) return
            }
            tutorialHandler.postDelayed(this, 1_000)
        }
    }
    /**
     * The tree picker hands back null when the user cancels, and that null is passed on unchanged
     * to the view model.
     */
    private val moveFolderPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.OpenDocumentTree()    ) { uri ->
        moveMediaViewModel.folderAccessGranted(uri)
    }

    /**
     * Receives the result of the system write-access prompt; RESULT_OK starts the pending move,
     * and any other code counts as a denial.
     */
    private val movePermissionResultLauncher = registerForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult()
    ) { result ->
        LibraryDebugLog.mark(this, "move.write_permission.result", "result=${result.resultCode}")
        if (result.resultCode == RESULT_OK) moveMediaViewModel.beginMove()
        else moveMediaViewModel.permissionDenied()
    }
    /**
     * elapsedRealtime of the first Back press in a two-press exit; 0 means no exit is pending.
     */
    private var exitBackAt = 0L
    private val tabVisits = TabVisitHistory()
    /**
     * Starts disabled; syncBottomTabSelection enables it only while the current destination is
     * itself the owning tab root, so back inside nested screens falls through to the navigation
     * component.
     */
    private val tabBack = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() {
            val nav = findNavController(R.id.main_nav_host_fragment)
            val current = nav.currentDestination?.id ?: return
            // Library always steps back to Albums, and Albums, acting as the root tab, asks for
            // the second press before exiting.
            if (current == R.id.libraryFragment) return returnToAlbums()
            if (current == R.id.albumsFragment) return confirmExit()
            // Collects only the visible tab ids, so the history never steps back into a tab the
            // user has hidden.
            val available = binding.navView.menu.let { m -> (0 until m.size()).map { m.getItem(it) }.filter { it.isVisible }.map { it.itemId }.toSet() }
            // With no earlier tab in the history, Back turns into the exit confirmation instead of
            // a navigation.
            val target = tabVisits.previous(current, StartupTabs.landingId(this@MainActivity), available) ?: return confirmExit()
            // A failed tab switch also falls back to exit confirmation; a successful one is
            // resynced so the checked tab matches the new destination.
            if (!navigateToBottomTab(binding.navView.menu.findItem(target))) confirmExit() else syncBottomTabSelection()
        }
    }

    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
        // Both press and release of the button with action code 8 are consumed so views never see
        // them; only the press triggers Back, so one click goes back exactly once.
        if (event.actionButton == 8 && event.actionMasked in listOf(MotionEvent.ACTION_BUTTON_PRESS, MotionEvent.ACTION_BUTTON_RELEASE)) {
            if (event.actionMasked == MotionEvent.ACTION_BUTTON_PRESS) onBackPressedDispatcher.onBackPressed()
            return true
        }
        return super.dispatchGenericMotionEvent(event)
    }

    override fun onResume() {
        super.onResume()
        // The extra is removed before the queue is shown so a later resume with the same intent
        // does not reopen it.
        if (intent.getBooleanExtra("showTransferQueue", false)) {
            intent.removeExtra("showTransferQueue")
            TransferQueueNotifications.showQueue(this)
        }
        // Debug builds launched with this system property skip every sync hook; release builds
        // always run them.
        val deviceTest = BuildConfig.DEBUG && System.getProperty("obvoto.deviceTest") == "true"
        // whenReady may run the callback later, so it checks again that the activity is still
        // alive before showing any UI.
        if (!deviceTest) DeviceSync.whenReady(this) {
            if (!isFinishing && !isDestroyed) {
                showPairingSuccess()
                showSyncFolderNotice()
                SyncFolderRequests.flushAccepted(this)
            }
        }
        if (!deviceTest) {
            DeviceSync.whenReady(this) {
                // Pairing is resumed only while sync is enabled, and runCatching keeps a failure
                // there from crashing the resume.
                if (!isFinishing && !isDestroyed && DeviceSync.enabled(this))
                    runCatching { SyncPairing.resumeOnAppOpen(this) }
            }
        }
        // Resume restarts the tutorial poll, reapplies the tab layout, and flushes move receipts
        // queued while the screen was away.
        scheduleBottomBarTutorial()
        refreshBottomCustomization()
        MoveNotificationHelper.flushReceipts(this)
        // Posted so the pulse state is read after the bar has laid out its current items.
        binding.navView.post { refreshDuplicateAnimation() }
    }

    override fun onStop() {
        // Stops the poll and clears readiness so the 45 s window starts over after the next
        // resume.
        tutorialHandler.removeCallbacks(tutorialCheck)
        tutorialReadySince = 0L
        stopDuplicateAnimation()
        super.onStop()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Losing focus, for example to a system dialog, restarts the tutorial readiness window.
        if (!hasFocus) tutorialReadySince = 0L
    }
    override fun onUserInteraction() {
        super.onUserInteraction()
        // Reports every touch or key interaction to WorkCoordinator before it reaches any view.
        WorkCoordinator.interaction()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Night mode and the theme are set before super.onCreate so the first inflation already
        // uses the user's theme.
        AppCompatDelegate.setDefaultNightMode(SettingsSharedPrefs.getTheme(this))
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        // Draws edge to edge; the views handle system-bar insets themselves.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        setContentView(binding.root)
        ViewerActionCircles.bindHeaders(this, binding.root)
        FloatingMusicShortcut(this, binding.floatingMusicShortcut)
        // Each pairing revision change repeats the same success, folder-notice and flush steps
        // that onResume runs.
        SyncPairing.revision.observe(this) {
            DeviceSync.whenReady(this) {
                if (!isFinishing && !isDestroyed) {
                    showPairingSuccess()
                    showSyncFolderNotice()
                    SyncFolderRequests.flushAccepted(this)
                }
            }
        }
        // The saved tab order and library visibility are applied before navigation is wired, so
        // listeners see the final menu.
        binding.navView.restoreTabOrder()
        updateLibraryTabVisibility()
        // Restores whether the organizer shortcut was active; a fresh launch starts with it off.
        showOrganizerShortcut(savedInstanceState?.getBoolean("navigation.organizer.shortcut") ?: false)
        // While the user reorders tabs, the loading spinner and scan pulse are stopped because
        // they refer to item positions that are about to move.
        binding.navView.beforeTabsReordered = {
            stopCurrentBottomNavLoading()
            stopDuplicateAnimation()
        }
        // After a reorder the checked tab and pulse are restored on the next frame, once the bar
        // has laid out its new items.
        binding.navView.afterTabsReordered = {
            binding.navView.post {
                syncBottomTabSelection()
                refreshDuplicateAnimation()
            }
        }
        // History is restored before setupNavigation so its listeners add to the restored list; on
        // a fresh launch it is cleared afterwards, dropping any entry recorded while the listeners
        // were being attached.
        savedInstanceState?.getIntArray("navigation.tab.visits")?.let(tabVisits::restore)
        setupNavigation()
        if (savedInstanceState == null) tabVisits.clear()
        // The chosen landing tab is applied only on a fresh, ordinary launch; picker launches and
        // explicit Albums requests keep their own start, and a Library choice leaves whatever
        // destination the graph opened.
        if (savedInstanceState == null && !intent.getBooleanExtra(EXTRA_MOVE_PICKER, false) && !intent.getBooleanExtra(EXTRA_SOURCE_PICKER, false) && !intent.getBooleanExtra(EXTRA_START_ALBUMS_TAB, false)) {
            val startup = StartupTabs.landingId(this)
            if (startup != R.id.libraryFragment) binding.navView.selectedItemId = startup
        }
        syncBottomTabSelection()
        setListeners()
        setObservers()
        // The intent handlers run in this order for the launch intent, and onNewIntent repeats the
        // same order for later ones.
        handleDeviceSync(intent)
        handleDuplicateResults(intent)
        handleStartAlbumsIntent(intent)
        handleMusicNavigation(intent)
        handleMoveIntent(intent)

        // When launched strictly for a Source/Move picker, hide the main navigation bar
        if (intent.getBooleanExtra(EXTRA_MOVE_PICKER, false) || intent.getBooleanExtra(EXTRA_SOURCE_PICKER, false)) {
            // Picker launches hide the bar and register a Back callback that returns
            // RESULT_CANCELED and finishes.
            binding.navView.visibility = View.GONE
            onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    setResult(RESULT_CANCELED)
                    finish()
                }
            })
        }

        // The theme chooser opens on the next frame, and only if setup is still pending and
        // fragment state can still change.
        if (AppAppearance.offerSetup(this)) binding.root.post {
            if (!isFinishing && !supportFragmentManager.isStateSaved && AppAppearance.pending(this))
                ThemeChooserSheet.show(supportFragmentManager, true)
        }

        registerAppFont()

        // The auto-organize loop runs only while the activity is at least STARTED;
        // repeatOnLifecycle cancels it on stop and restarts it on start, and picker launches never
        // run it.
        if (!intent.getBooleanExtra(EXTRA_MOVE_PICKER, false) && !intent.getBooleanExtra(EXTRA_SOURCE_PICKER, false)) {
            AutoOrganizeSchedule.sync(applicationContext)
            val autoOrganize = AutoOrganizeRunner(applicationContext, moveMediaViewModel)
            lifecycleScope.launch { repeatOnLifecycle(Lifecycle.State.STARTED) { autoOrganizeForegroundLoop(this@MainActivity, autoOrganize) } }
        }

    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent, such as the picker checks in
        // syncBottomTabSelection and the tutorial poll, see the new extras.
        setIntent(intent)
        if (intent.getBooleanExtra("showTransferQueue", false)) {
            intent.removeExtra("showTransferQueue")
            TransferQueueNotifications.showQueue(this)
        }
        if (intent.getBooleanExtra("showTransferProgress", false)) {
            intent.removeExtra("showTransferProgress")
            TransferProgress.reveal()
        }
        handleDeviceSync(intent)
        handleDuplicateResults(intent)
        handleStartAlbumsIntent(intent)
        handleMusicNavigation(intent)
        handleMoveIntent(intent)
    }

    /**
     * The dialog currently showing a folder-share request; it is dismissed on leaving the screen,
     * when requests clear, and in onDestroy.
     */
    private var syncFolderNoticeDialog: Dialog? = null
    /**
     * Key of the request behind the open dialog, so repeated calls for the same request do not
     * reopen it.
     */
    private var shownSyncFolderNotice: SyncRequestReviewKey? = null
    /**
     * Completion id while showPairingSuccess waits for the Devices page; while set, it blocks a
     * second run from starting.
     */
    private var pairingNavigation: String? = null
    private fun showSyncFolderNotice() {
        // Shows the first pending folder request across all peers; with none it clears and
        // dismisses, with the same key it does nothing, and otherwise it replaces the dialog.
        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) || isFinishing) return
        val host = supportFragmentManager.findFragmentById(R.id.main_nav_host_fragment) as? NavHostFragment
        val nav = host?.navController ?: return
        // Skipped on the sync screen itself, and the destination listener also dismisses the
        // dialog when that screen opens.
        if (nav.currentDestination?.id == R.id.deviceSyncFragment) return
        val cfg = DeviceSync.config(this)
        val request = SyncPeers.views(cfg).flatMap { SyncFolderRequests.pending(it) }.firstOrNull()
        if (request == null) { shownSyncFolderNotice = null; dismissSyncFolderNotice(); return }
        val key = folderReviewKey(request)
        if (shownSyncFolderNotice == key) return
        dismissSyncFolderNotice(); shownSyncFolderNotice = key
        // Accepting opens the sync screen through handleDeviceSync, carrying the request id,
        // chosen folder name, consent version and peer pair id.
        syncFolderNoticeDialog = SyncFolderRequestDialog.show(
            this,
            SyncPeers.view(cfg, key.peer).optJSONObject("peer")?.optString("name", "Paired device") ?: "Paired device",
            request,
        ) { folder ->
            handleDeviceSync(Intent().putExtra("showDeviceSync", true).putExtra("sync.page", "Sync").putExtra("sync.folderRequest", key.id).putExtra("sync.folderName", folder).putExtra("sync.consent", SyncFolderRequests.consentVersion(request)).putExtra("sync.peer", request.getString("pair")))
        }
    }
    private fun dismissSyncFolderNotice() { syncFolderNoticeDialog?.dismiss(); syncFolderNoticeDialog = null }

    /** Success must be paired with the tab the user will see. */
    private fun showPairingSuccess() {
        // Bails out while not resumed, after state is saved, while an earlier run is waiting for
        // the Devices page, or while a pairing message is already showing.
        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) || supportFragmentManager.isStateSaved ||
            isFinishing || pairingNavigation != null ||
            DuplicateScanCompletion.hasPairingSuccess()) return
        val cfg = DeviceSync.config(this)
        // A pending unpair completion takes precedence over a pairing receipt; the receipt is read
        // only when no unpair is waiting, and with neither there is nothing to show.
        val unpair = SyncUnpair.pendingCompletion(cfg)
        val receipt = if (unpair == null) SyncPairing.pendingSuccess(this) else null
        val completionId = unpair?.first ?: receipt?.pairId ?: return
        // receipt cannot be null here, because completionId was taken from it when unpair was
        // null.
        val message = unpair?.second ?: receipt!!.message
        pairingNavigation = completionId
        // Clears focus and hides the keyboard so the Devices page is fully visible when the
        // message appears.
        currentFocus?.clearFocus()
        WindowCompat.getInsetsController(window, window.decorView)
            .hide(WindowInsetsCompat.Type.ime())
        val started = SystemClock.elapsedRealtime()
        // Navigates to the Devices page first; the message is shown only once that page is
        // reliably on screen.
        handleDeviceSync(Intent().putExtra("showDeviceSync", true).putExtra("sync.page", "Devices"))
        // Counts consecutive animation frames on which the Devices page was visible.
        val stableFrames = Ref.IntRef()
        fun present() {
            if (isFinishing || !lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                pairingNavigation = null
                return
            }
            val host = supportFragmentManager.findFragmentById(R.id.main_nav_host_fragment) as? NavHostFragment
            val devices = host?.childFragmentManager?.primaryNavigationFragment as? DeviceSyncFragment
            // Any frame without the page visible resets the count to 0.
            stableFrames.element = if (devices?.isDevicesPageVisible() == true) stableFrames.element + 1 else 0
            // Two visible frames in a row are needed. Retries follow each animation frame for up
            // to 5 s; for example, if the page is still not stable at 5.2 s, the wait is
            // abandoned, logged, and the lock is released.
            if (stableFrames.element < 2) {
                if (SystemClock.elapsedRealtime() - started < 5_000) window.decorView.postOnAnimation(::present)
                else {
                    pairingNavigation = null
                    SyncDiagnostics.event(
                        "pair.success_navigation_wait",
                        mapOf("receipt" to SyncDiagnostics.ref(completionId)),
                    )
                }
                return
            }
            SyncDiagnostics.event("pair.success_devices_navigation", mapOf("receipt" to SyncDiagnostics.ref(completionId)))
            pairingNavigation = null
            // Shows the message for 15 s under a title that depends on whether this was an unpair
            // or a pair.
            DuplicateScanCompletion.pairingSuccess(
                message,
                completionId,
                15_000L,
                if (unpair != null) "Device unpaired" else "Device paired",
            ) {
                // Acknowledging marks the completion as handled, then a post runs
                // showPairingSuccess again so any further pending completion is shown next.
                if (unpair != null) SyncUnpair.acknowledgeCompletion(applicationContext, completionId)
                else SyncPairing.acknowledgeSuccess(applicationContext, completionId)
                window.decorView.post { showPairingSuccess() }
            }
        }
        window.decorView.postOnAnimation(::present)
    }

    internal fun openSyncFromSettings(page: String, pairing: Boolean) {
        // Lets Settings open a specific sync page through the same path that intents use.
        handleDeviceSync(Intent().putExtra("showDeviceSync", true).putExtra("sync.page", page).putExtra("sync.pairing", pairing))
    }

    private fun handleDeviceSync(request: Intent) {
        // The extra is removed at once so the same intent, read again on resume or recreation,
        // does not navigate twice.
        if (!request.getBooleanExtra("showDeviceSync", false)) return
        request.removeExtra("showDeviceSync")
        // Navigation waits for the next frame and is dropped if the activity is finishing or its
        // state is saved; launchSingleTop keeps a single copy of the sync screen on top.
        window.decorView.post {
            if (isFinishing || supportFragmentManager.isStateSaved) return@post
            val nav = findNavController(R.id.main_nav_host_fragment)
            nav.navigate(R.id.deviceSyncFragment, Bundle().apply {
                // Settings sub-pages fall back to the folders page.
                val requested = SyncPage.fromRoute(request.getStringExtra("sync.page"))
                // A missing or unknown page becomes FOLDERS, and the settings and folder-editor
                // routes are redirected to FOLDERS as well.
                putString("page", (requested ?: SyncPage.FOLDERS).let {
                    if (it == SyncPage.SETTINGS || it == SyncPage.FOLDER_EDITOR) SyncPage.FOLDERS else it
                }.route)
                putBoolean("pairing", request.getBooleanExtra("sync.pairing", false))
                putString("folderRequest", request.getStringExtra("sync.folderRequest"))
                putString("folderName", request.getStringExtra("sync.folderName"))
                putString("incomingMode", request.getStringExtra("sync.consent"))
                putString("peerId", request.getStringExtra("sync.peer"))
                putString("nfcCode", request.getStringExtra("sync.nfcCode"))
            }, NavOptions.Builder().setLaunchSingleTop(true).build())
        }
    }

    private fun handleMusicNavigation(request: Intent) {
        // Only ids in this set are accepted; the default 0 or any other id returns and leaves the
        // extra in place.
        val target = request.getIntExtra("music.navigate.tab", 0).takeIf { it in setOf(R.id.albumsFragment, R.id.libraryFragment, R.id.musicAlbumsFragment, R.id.favoritesFragment, R.id.forYouFragment, R.id.searchFragment, R.id.duplicateActivityFragment, R.id.recycleBinNavItem, R.id.filesFragment, R.id.deviceSyncFragment, R.id.autoOrganizeFragment) } ?: return
        request.removeExtra("music.navigate.tab")
        // Setting selectedItemId goes through the bar's item-selected listener, so the normal tab
        // navigation runs.
        if (findNavController(R.id.main_nav_host_fragment).currentDestination?.id != target) binding.navView.selectedItemId = target
        syncBottomTabSelection()
    }

    private fun scheduleBottomBarTutorial() {
        if (BuildConfig.DEBUG && System.getProperty("obvoto.deviceTest") == "true") return
        // Removing before posting keeps exactly one poll loop running, even when resume and
        // setListeners both schedule it.
        tutorialHandler.removeCallbacks(tutorialCheck)
        tutorialHandler.post(tutorialCheck)
    }

    /** Public replay entry used by Settings; condition-gated dispatch is intentional. */
    fun replayBottomBarTutorial() { showBottomBarTutorial() }

    /**
     * The "seen" flag is saved only when the spotlight actually appeared; touching the highlighted
     * bar runs the same long-press action that opens the organization sheet.
     */
    private fun showBottomBarTutorial(): Boolean {
        val displayed = GuidedSpotlight.show(this, this,
            listOf(GuidedSpotlight.Step("Touch. Hold. Customize.",
                "Hold any icon below to choose and reorder your bottom-bar shortcuts.",
                binding.navView)), allowTargetTouch = true) { binding.navView.onCustomizeLongPress?.invoke() }
        if (displayed) getSharedPreferences("viewer_tutorial", MODE_PRIVATE).edit().putBoolean("bottom_bar_long_press_v1", true).apply()
        return displayed
    }

    override fun onResumeFragments() {
        super.onResumeFragments()
        // Gives duplicate results another chance once fragments are resumed, because the earlier
        // posted attempt bails while state is saved or the activity is not resumed.
        handleDuplicateResults(intent)
    }

    /**
     * The extra is checked again inside the post because another posted pass may already have
     * taken it. On a bail-out the extra stays, so a later call can retry: onCreate may post too
     * early, and onResumeFragments then succeeds.
     */
    private fun handleDuplicateResults(request: Intent) {
        if (!request.getBooleanExtra("openDuplicateResults", false)) return
        binding.root.post {
            if (!request.getBooleanExtra("openDuplicateResults", false) || isFinishing || !lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) || supportFragmentManager.isStateSaved) return@post
            request.removeExtra("openDuplicateResults")
            if (request.hasExtra("duplicateScanId")) {
                // hasExtra is checked first, so the -1 default is used only if the value stored
                // under that key is not a long.
                DuplicateScanSession.select(request.getLongExtra("duplicateScanId", -1L))
            }
            // The tag lookup keeps repeated intents from stacking a second finder sheet.
            if (supportFragmentManager.findFragmentByTag("duplicate-finder") == null) {
                DuplicateFinderSheet().show(supportFragmentManager, "duplicate-finder")
            }
        }
    }

    override fun attachBaseContext(newBase: Context) {
        // Wraps the base context with the chosen locale before the activity creates any resources.
        val updatedContext = LocaleHelper.onAttach(newBase)
        super.attachBaseContext(updatedContext)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Reapplies the locale after a configuration change and refreshes tab visibility, because
        // menu items can be reset.
        LocaleHelper.onAttach(this)
        updateLibraryTabVisibility()
    }

    private fun registerAppFont() {
        val fontsDirectory = cacheDir
        val fontFile = File(fontsDirectory, "roboto_bold.ttf")

        // The bundled font is copied into the cache directory so FFmpeg can load it from that
        // directory.
        // A failed copy is removed: the editors go without the font, and the app still starts.
        runCatching { ResourceUtil.rawToFile(R.raw.roboto_bold, resources, fontFile) }.onFailure { fontFile.delete() }

        // Map the font name to the bundled font in the FFmpeg font directory
        val fontMap = HashMap<String, String>()
        fontMap["MyFontName"] = "Roboto Bold"

        // Points FFmpegKit at the cache directory, with the name mapping, so text filters can look
        // up the copied font.
        FFmpegKitConfig.setFontDirectory(
            this, fontsDirectory.absolutePath, fontMap
        )
    }

    private fun setListeners() {
        scheduleBottomBarTutorial()
        // Long-pressing the bar closes any spotlight and opens the organization sheet; the tag
        // check stops a second copy from opening.
        binding.navView.onCustomizeLongPress = {
            GuidedSpotlight.dismiss(this)
            if (supportFragmentManager.findFragmentByTag("bottom-bar-organization") == null) BottomBarOrganizationSheet().show(supportFragmentManager, "bottom-bar-organization")
        }
        // Every auto-organize change refreshes the pulse and the unread badge on the shortcut
        // slot.
        AutoOrganizeActivity.changes.observe(this) { refreshDuplicateAnimation(); refreshShortcutNotification() }
        // Reselecting Devices returns to the pairs list, Duplicates goes through
        // openShortcutDestination, and other non-Albums tabs return to their root, navigating
        // there when the root is not on the back stack.
        binding.navView.setOnItemReselectedListener { item ->
            if (item.itemId == R.id.deviceSyncFragment) {
                val host = supportFragmentManager.findFragmentById(R.id.main_nav_host_fragment) as? NavHostFragment
                (host?.childFragmentManager?.primaryNavigationFragment as? DeviceSyncFragment)?.showPairs()
            }
            if (item.itemId == R.id.favoritesFragment) collapseFavoritesOnEntry()
            if (item.itemId == R.id.filesFragment) prepareFilesEntry()
            if (item.itemId == R.id.duplicateActivityFragment) return@setOnItemReselectedListener openShortcutDestination()
            val nav = findNavController(R.id.main_nav_host_fragment)
            if (item.itemId != R.id.albumsFragment && nav.currentDestination?.id != item.itemId) {
                // Pops back to the tab's own root when it is on the stack; otherwise a normal tab
                // navigation is performed.
                if (!nav.popBackStack(item.itemId, false)) NavigationUI.onNavDestinationSelected(item, nav)
                return@setOnItemReselectedListener
            }
            // Only Albums gets past here: it drops to its list, remembering the folder that was
            // open.
            if (item.itemId != R.id.albumsFragment) return@setOnItemReselectedListener
            LibraryDebugLog.mark(this, "main.nav.albums.reselect")
            openAlbumsList()
            syncBottomTabSelection()
        }
    }

    private fun openAlbumsList() {
        val nav = findNavController(R.id.main_nav_host_fragment)
        // Without an Albums entry on the back stack there is nothing to return to.
        val root = runCatching { nav.getBackStackEntry(R.id.albumsFragment) }.getOrNull() ?: return
        // Takes the most recent album detail that is not the recycle-bin view, so returning does
        // not point at the bin.
        val detail = nav.currentBackStack.value.lastOrNull { it.destination.id == R.id.albumInfoFragment && it.arguments?.getBoolean("isRecycleBin") != true }
        (detail?.arguments?.getString("albumFolderKey") ?: root.savedStateHandle.get<String>("albums.returnFolder"))?.let { root.savedStateHandle["albums.returnFolder"] = it }
        nav.popBackStack(R.id.albumsFragment, false)
    }

    private fun setObservers() {

        // Each event is consumed once through getContentIfNotHandled, so observers re-attached
        // after recreation do not relaunch a picker.
        moveMediaViewModel.permissionForMoveFolder.observe(this) { event ->
            val uri = event.getContentIfNotHandled() ?: return@observe
            moveFolderPermissionLauncher.launch(uri)
        }
        moveMediaViewModel.permissionForMove.observe(this) { event ->
            val intentSender = event.getContentIfNotHandled() ?: return@observe
            LibraryDebugLog.mark(this, "move.write_permission.launch"); movePermissionResultLauncher.launch(
                IntentSenderRequest.Builder(intentSender).build()
            )
        }
        // Media, album and favorites loading all feed refreshNavLoading, which recomputes every
        // spinner state together.
        libraryViewModel.isLoadingMediaItemsMLD().observe(this) {
            refreshNavLoading()
        }

        libraryViewModel.isLoadingAlbumsMLD().observe(this) {
            refreshNavLoading()
        }

        favoritesViewModel.favorites.observe(this) {
            // The first favorites emission of any kind, even an empty list, counts as loaded.
            favoritesLoaded = true
            refreshNavLoading()
        }
        libraryViewModel.recycleBinItems.observe(this) { items ->
            recycleBinItems = GalleryProfiles.recycled(this, items)
            val visible = NavigationCustomization.recycleInBottom(this)
            binding.navView.recycleCount = recycleBinItems.size
            binding.navView.menu.findItem(R.id.recycleBinNavItem)?.contentDescription =
                "Recycle Bin, ${recycleBinItems.size} items"
            setBottomNavItemVisible(R.id.recycleBinNavItem, visible)
        }
    }

    /**
     * Lets other screens cancel a pending two-press exit, for example after the user navigates.
     */
    fun cancelPendingExit() { exitBackAt = 0L }

    /**
     * Example: a press at 100.0 s shows the toast, a second press at 101.5 s finishes, and a press
     * at 102.5 s instead shows a new toast and restarts the 2 s window.
     */
    private fun confirmExit() {
        val now = SystemClock.elapsedRealtime()
        if (exitBackAt != 0L && now - exitBackAt < 2000L) finish()
        else {
            exitBackAt = now
            Toast.makeText(this, "Press Back again to exit", Toast.LENGTH_SHORT).show()
        }
    }

    private fun returnToAlbums() {
        cancelPendingExit()
        // Pops to the Albums root if it is on the stack, otherwise navigates there as a tab; the
        // history is cleared because Albums is the root.
        val navigated = findNavController(R.id.main_nav_host_fragment).popBackStack(R.id.albumsFragment, false)
        if (!navigated) navigateToBottomTab(binding.navView.menu.findItem(R.id.albumsFragment))
        tabVisits.clear()
        syncBottomTabSelection()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Tab history and the shortcut state are saved so recreation restores the back order and
        // the slot.
        outState.putIntArray("navigation.tab.visits", tabVisits.snapshot())
        outState.putBoolean("navigation.organizer.shortcut", organizerShortcut)
        super.onSaveInstanceState(outState)
    }

    private fun setupNavigation() {
        val navController =
            findNavController(R.id.main_nav_host_fragment)
        // Any destination change closes the selection sheet; dismissAllowingStateLoss is used
        // because the change can occur after state is saved.
        navController.addOnDestinationChangedListener { _, destination, _ ->
            (supportFragmentManager.findFragmentByTag("selectionOffCanvas") as? DialogFragment)
                ?.dismissAllowingStateLoss()
            if (destination.id == R.id.deviceSyncFragment) dismissSyncFolderNotice()
            if (destination.id == R.id.albumsFragment) LibraryDebugLog.mark(this, "main.nav.albums.destination")
        }
        // Scan progress and session changes refresh the pulse; session changes also reapply the
        // Duplicates slot visibility and the unread badge.
        DuplicateScanSession.progress.observe(this) { refreshDuplicateAnimation() }
        DuplicateScanSession.changes.observe(this) {
            refreshDuplicateAnimation()
            setBottomNavItemVisible(R.id.duplicateActivityFragment,
                NavigationCustomization.initial(this).shown.contains(R.id.duplicateActivityFragment))
            DuplicateScanSession.unreadCount()
            refreshShortcutNotification()
        }
        if (!intent.getBooleanExtra(EXTRA_MOVE_PICKER, false) && !intent.getBooleanExtra(EXTRA_SOURCE_PICKER, false)) {
            // The nav host fragment must exist in the layout at this point; the link ties the
            // host's header views to the bottom bar, except in picker mode.
            val host = supportFragmentManager.findFragmentById(R.id.main_nav_host_fragment)!!
            HeaderBottomNavigationLink(this, host.childFragmentManager, binding.navView, host.requireView())
        }
        // Reselect handler: Devices returns to pairs, Favorites and Files collapse for entry, and
        // any tab except Library pops back to its own root.
        binding.navView.setOnItemReselectedListener { item ->
            if (item.itemId == R.id.deviceSyncFragment) {
                // Re-selecting Devices should return to the Pairs list.
                val host = supportFragmentManager.findFragmentById(R.id.main_nav_host_fragment) as? NavHostFragment
                (host?.childFragmentManager?.primaryNavigationFragment as? DeviceSyncFragment)?.showPairs()
            }
            if (item.itemId == R.id.favoritesFragment) collapseFavoritesOnEntry()
            if (item.itemId == R.id.filesFragment) prepareFilesEntry()
            if (item.itemId != R.id.libraryFragment) navController.popBackStack(item.itemId, false)
        }
        // A single tap on the profile item switches to the next profile, and a double tap opens
        // the active profile's settings.
        binding.navView.onProfileTap = { ProfilesSheet.activate(this, GalleryProfiles.next(this).id) }
        binding.navView.onProfileDoubleTap = { ProfilesSheet.showSettings(this, GalleryProfiles.active(this).id) }
        // A double tap on Library goes back to Albums, but only while Library is showing.
        binding.navView.onLibraryDoubleTap = { if (navController.currentDestination?.id == R.id.libraryFragment) returnToAlbums() }
        onBackPressedDispatcher.addCallback(this, tabBack)
        // Opening the organizer or the duplicates screen sets the shortcut state; the settings
        // item is shown only on the listed destinations; then any pending exit is cancelled and
        // the tab selection is resynced.
        navController.addOnDestinationChangedListener { _, destination, _ ->
            when (destination.id) { R.id.autoOrganizeFragment -> showOrganizerShortcut(true); R.id.duplicateActivityFragment -> showOrganizerShortcut(false) }
            binding.navView.menu.findItem(R.id.bottomSettings)?.isVisible = destination.id in setOf(
                R.id.libraryFragment, R.id.albumsFragment, R.id.albumInfoFragment, R.id.favoritesFragment,
                R.id.recycleBinNavItem, R.id.autoOrganizeFragment, R.id.musicAlbumsFragment,
                R.id.duplicateActivityFragment, R.id.filesFragment, R.id.deviceSyncFragment,
            )
            cancelPendingExit()
            syncBottomTabSelection()
        }
        // Returning false leaves the previously checked item checked, which is how tool, profile
        // and settings items act without becoming the selected tab.
        binding.navView.setOnItemSelectedListener { item ->
            if (ToolNavigation.open(this, item.itemId)) return@setOnItemSelectedListener false
            if (item.itemId == R.id.favoritesFragment) collapseFavoritesOnEntry()
            if (item.itemId == R.id.filesFragment) prepareFilesEntry()
            if (item.itemId == R.id.bottomProfiles) return@setOnItemSelectedListener false
            // Settings opens on the organizer, duplicates or sync page to match the current
            // screen; elsewhere Music Albums opens its own settings, and other screens get a click
            // on their menu button.
            if (item.itemId == R.id.bottomSettings) {
                if (supportFragmentManager.findFragmentByTag("settings") == null) {
                    if (navController.currentDestination?.id == R.id.autoOrganizeFragment) {
                        SettingsOffCanvas().apply { arguments = bundleOf("initialPage" to "organizer") }.show(supportFragmentManager, "settings"); return@setOnItemSelectedListener false
                    }
                    if (navController.currentDestination?.id == R.id.duplicateActivityFragment) {
                        SettingsOffCanvas().apply { arguments = bundleOf("initialPage" to "duplicates") }.show(supportFragmentManager, "settings"); return@setOnItemSelectedListener false
                    }
                    if (navController.currentDestination?.id == R.id.deviceSyncFragment) {
                        SettingsOffCanvas.showSync(supportFragmentManager); return@setOnItemSelectedListener false
                    }
                    val host =
                        supportFragmentManager.findFragmentById(R.id.main_nav_host_fragment) as? NavHostFragment
                    when (val fragment = host?.childFragmentManager?.primaryNavigationFragment) {
                        is MusicAlbumsFragment -> fragment.showSettings()
                        else -> fragment?.view?.findViewById<View>(R.id.btnMenu)?.performClick()
                    }
                }
                return@setOnItemSelectedListener false
            }
            if (item.itemId == R.id.duplicateActivityFragment && organizerShortcut) return@setOnItemSelectedListener openShortcutDestination().let { true }
            if (item.itemId == R.id.albumsFragment) {
                LibraryDebugLog.mark(this, "main.nav.albums.press", "current=${navController.currentDestination?.id}")
            }
            // Posted so the spinner and pulse read the selection after the bar has applied it.
            binding.navView.post {
                updateSelectedBottomNavLoading(binding.navView.selectedItemId)
                refreshDuplicateAnimation()
            }
            val selected = navigateToBottomTab(item)
            // A refused tab switch also stops that item's spinner, and the selection is resynced
            // on the next frame.
            if (!selected) stopBottomNavLoading(item.itemId)
            binding.navView.post { syncBottomTabSelection() }
            selected
        }
    }

    fun prepareFilesEntry() {
        // Marks the Files entry and collapses the Files screen if it is the one showing.
        FilesEntry.tapped()
        val host = supportFragmentManager.findFragmentById(R.id.main_nav_host_fragment) as? NavHostFragment
        (host?.childFragmentManager?.primaryNavigationFragment as? FilesFragment)?.collapseForEntry()
    }

    private fun collapseFavoritesOnEntry() {
        // Marks the Favorites entry and collapses its groups if Favorites is the screen showing.
        FavoritesEntry.tapped()
        val host =
            supportFragmentManager.findFragmentById(R.id.main_nav_host_fragment) as? NavHostFragment
        (host?.childFragmentManager?.primaryNavigationFragment as? FavoritesFragment)
            ?.collapseGroupsForEntry()
    }

    fun openRecycleBin() {
        val nav = findNavController(R.id.main_nav_host_fragment)
        // launchSingleTop, together with the destination check, keeps a single bin screen on top.
        if (nav.currentDestination?.id != R.id.recycleBinNavItem) {
            nav.navigate(R.id.recycleBinNavItem, null, NavOptions.Builder().setLaunchSingleTop(true).build())
        }
        syncBottomTabSelection()
    }

    fun refreshBottomCustomization() {
        // Returns quietly when called before onCreate has set binding.
        if (!::binding.isInitialized) return
        binding.navView.restoreTabOrder()
        syncBottomTabSelection()
    }

    private var recycleBinItems: List<MediaItemObj> = emptyList()

    private fun updateLibraryTabVisibility() {
        binding.navView.restoreTabOrder()
        val nav = findNavController(R.id.main_nav_host_fragment)
        updateLibraryTabVisibility(nav.currentDestination?.id == R.id.libraryFragment)
    }

    private fun updateLibraryTabVisibility(libraryActive: Boolean) {
        // Library and Albums visibility both come from the shown set of the saved customization,
        // whichever tab is active.
        val tabs = NavigationCustomization.initial(this).shown
        binding.navView.menu.findItem(R.id.libraryFragment)?.isVisible = R.id.libraryFragment in tabs
        binding.navView.menu.findItem(R.id.albumsFragment)?.isVisible = R.id.albumsFragment in tabs
    }

    /**
     * Lets NavigationUI try first; if the user is still on another tab root, it pops to the
     * target's root or navigates there single-top. Success means NavigationUI accepted the tab or
     * the back stack now belongs to that tab, so a pop-only switch still counts.
     */
    private fun navigateToBottomTab(item: MenuItem): Boolean {
        val nav = findNavController(R.id.main_nav_host_fragment)
        val selected = NavigationUI.onNavDestinationSelected(item, nav)
        // Albums always continues to its list view, keeping the remembered folder.
        if (item.itemId == R.id.albumsFragment) openAlbumsList()
        val menu = binding.navView.menu
        val tabs = (0 until menu.size()).map { menu.getItem(it).itemId }.toSet()
        val current = nav.currentDestination?.id
        if (current in tabs && current != item.itemId && !nav.popBackStack(item.itemId, false)) nav.navigate(item.itemId, null, NavOptions.Builder().setLaunchSingleTop(true).build())
        val activeOwner = BottomTabSelection.owner(nav.currentBackStack.value.map { it.destination.id }, tabs)
        return selected || activeOwner == item.itemId
    }
    private fun syncBottomTabSelection() {
        if (isFinishing || isDestroyed) return
        // Without a nav host there is nothing to sync.
        val nav = (supportFragmentManager.findFragmentById(R.id.main_nav_host_fragment) as? NavHostFragment)?.navController ?: return
        val menu = binding.navView.menu
        val tabs = (0 until menu.size()).map { menu.getItem(it).itemId }.toSet()
        // On the organizer screen, when the organizer is not itself a shown tab, the Duplicates
        // slot is treated as its owner.
        val fileBrowserActive = nav.currentDestination?.id == R.id.autoOrganizeFragment &&
            NavigationCustomization.read(this)?.shown?.contains(R.id.autoOrganizeFragment) != true
        // Otherwise the owner is the current destination if it is a tab, or else the tab
        // BottomTabSelection.owner finds in the back stack; when none is found nothing is updated.
        val owner = if (fileBrowserActive) R.id.duplicateActivityFragment
            else nav.currentDestination?.id?.takeIf { it in tabs }
                ?: BottomTabSelection.owner(nav.currentBackStack.value.map { it.destination.id }, tabs) ?: return
        val active = GalleryProfiles.active(this)
        // The "app" avatar uses no tint, and other avatars use the profile colour, falling back to
        // the theme primary colour.
        binding.navView.profileColor = if (active.avatar == "app") null
            else active.color ?: MaterialColors.getColor(binding.navView, R.attr.colorPrimary)
        binding.navView.menu.findItem(R.id.bottomProfiles)?.apply {
            setIcon(ProfileAvatars.drawable(active.avatar))
            isVisible = NavigationCustomization.profilesInBottom(this@MainActivity)
            contentDescription = "Profile: ${GalleryProfiles.active(this@MainActivity).name}. Tap to switch profiles; double tap to edit this profile."
        }
        updateLibraryTabVisibility(owner == R.id.libraryFragment)
        binding.navView.menu.findItem(R.id.recycleBinNavItem)?.isVisible = NavigationCustomization.recycleInBottom(this)
        // Optional tools are hidden first, then each id in the saved order is shown only if it is
        // in the shown set, so the layout always wins.
        NavigationCustomization.optionalTools.forEach { binding.navView.menu.findItem(it)?.isVisible = false }
        val layout = NavigationCustomization.initial(this)
        layout.order.forEach { binding.navView.menu.findItem(it)?.isVisible = it in layout.shown }
        showOrganizerShortcut(nav.currentDestination?.id == R.id.autoOrganizeFragment)
        // Checks the owner, records it in the history, and enables tab-back only when the user
        // stands on that tab's root outside picker mode.
        binding.navView.checkTab(owner)
        tabVisits.record(owner)
        tabBack.isEnabled = nav.currentDestination?.id == owner &&
            !intent.getBooleanExtra(EXTRA_MOVE_PICKER, false) && !intent.getBooleanExtra(EXTRA_SOURCE_PICKER, false)
        // Finishes by moving the loading spinner to the owning tab.
        updateSelectedBottomNavLoading(owner)
    }

    private fun openShortcutDestination() {
        val nav = findNavController(R.id.main_nav_host_fragment)
        val destination = if (organizerShortcut) R.id.autoOrganizeFragment else R.id.duplicateActivityFragment
        // Pops to the destination when it is on the stack, otherwise navigates there single-top;
        // nothing happens when it is already current.
        if (nav.currentDestination?.id != destination && !nav.popBackStack(destination, false)) {
            nav.navigate(destination, null, NavOptions.Builder().setLaunchSingleTop(true).build())
        }
        syncBottomTabSelection()
    }
    private var organizerShortcut = false
    /**
     * The badge shows organizer unread state in shortcut mode and the duplicate unread count
     * otherwise.
     */
    private fun refreshShortcutNotification() { binding.navView.duplicateHasUpdates = if (organizerShortcut) AutoOrganizeActivity.unread(this) else DuplicateScanSession.unreadCount() > 0 }
    fun showOrganizerShortcut(active: Boolean) {
        // The Duplicates slot stays fixed whatever state is requested.
        organizerShortcut = false
        binding.navView.menu.findItem(R.id.duplicateActivityFragment)?.apply {
            setIcon(if (organizerShortcut) R.drawable.ic_auto_organize else R.drawable.ic_duplicates)
            title = if (organizerShortcut) "Auto-organize" else "Duplicates"
        }
        refreshShortcutNotification()
        refreshDuplicateAnimation()
    }

    private var navLoadingAnimator: ValueAnimator? = null
    private var duplicateAnimator: ValueAnimator? = null
    /**
     * Cancels the pulse and clears both flags, so the bar stops drawing either indicator.
     */
    private fun stopDuplicateAnimation() { duplicateAnimator?.cancel(); duplicateAnimator = null; binding.navView.duplicateScanAnimating = false; binding.navView.organizerAnimating = false }
    private fun refreshDuplicateAnimation() {
        // Only scans that are running and not paused count; a paused scan stops the pulse.
        val duplicateRunning = DuplicateScanSession.runningRequests().any { it.model.state.value?.run { running && !paused } == true }
        val duplicateActive = if (organizerShortcut) AutoOrganizeActivity.running else duplicateRunning
        val organizerActive = AutoOrganizeActivity.running
        // With nothing active the pulse stops; otherwise the flags are updated on every call, but
        // the animator is created only once.
        if (!duplicateActive && !organizerActive) { stopDuplicateAnimation(); return }
        binding.navView.duplicateScanAnimating = duplicateActive
        binding.navView.organizerAnimating = organizerActive
        if (duplicateAnimator?.isRunning == true) return
        // Runs an endless linear 0 to 1 loop of 850 ms, whose value drives the pulse drawn by the
        // bar.
        duplicateAnimator = ValueAnimator.ofFloat(0f, 1f).apply { duration = NAV_LOADING_ANIMATION_DURATION_MS; repeatCount = ValueAnimator.INFINITE; interpolator = LinearInterpolator(); addUpdateListener { binding.navView.duplicateScanProgress = it.animatedValue as Float }; start() }
    }
    private var loadingNavItemId: Int? = null
    /**
     * Last loading state reported for each tab id; it is read when the selection moves.
     */
    private var navLoadingStates = mutableMapOf<Int, Boolean>()
    private var favoritesLoaded = false
    private var favoritesRendering = false

    fun setFavoritesRendering(value: Boolean) { favoritesRendering = value; refreshNavLoading() }

    private fun refreshNavLoading() {
        // A null value counts as loading for media, so the spinner shows before the first load is
        // posted; albums count only an explicit true.
        val mediaLoading = libraryViewModel.isLoadingMediaItemsMLD().value != false
        updateBottomNavLoading(
            R.id.libraryFragment,
            mediaLoading,
        )
        updateBottomNavLoading(
            R.id.albumsFragment,
            mediaLoading || libraryViewModel.isLoadingAlbumsMLD().value == true,
        )
        // Favorites keep spinning until the first favorites emission arrives and while the
        // Favorites screen reports that it is rendering.
        updateBottomNavLoading(
            R.id.favoritesFragment,
            mediaLoading || !favoritesLoaded || favoritesRendering,
        )
    }

    private fun updateBottomNavLoading(itemId: Int, isLoading: Boolean) {
        // The state is stored for every tab, but only the selected tab starts the spinner;
        // stopping affects only the tab that owns it.
        navLoadingStates[itemId] = isLoading
        if (isLoading) { if (binding.navView.selectedItemId == itemId) startBottomNavLoading(itemId) } else stopBottomNavLoading(itemId)
    }


    private fun updateSelectedBottomNavLoading(itemId: Int) {
        // Favorites count as loading until their first emission, even without a stored state.
        val isLoading = navLoadingStates[itemId] == true ||
            (itemId == R.id.favoritesFragment && !favoritesLoaded)

        if (isLoading) startBottomNavLoading(itemId) else stopCurrentBottomNavLoading()
    }

    private fun startBottomNavLoading(itemId: Int) {
        // Only Library, Albums and Favorites have spinners, and only one runs at a time; a running
        // spinner on the same item is left alone.
        if (!isBottomNavLoadingItem(itemId)) return
        if (loadingNavItemId == itemId && navLoadingAnimator?.isRunning == true) return
        stopCurrentBottomNavLoading()
        val item = binding.navView.menu.findItem(itemId)
        // Hidden items never get a spinner, but by this point any earlier spinner has already been
        // stopped.
        if (item == null || !item.isVisible) return

        loadingNavItemId = itemId
        binding.navView.loadingItemId = itemId
        navLoadingAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = NAV_LOADING_ANIMATION_DURATION_MS
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.RESTART
            interpolator = LinearInterpolator()
            addUpdateListener { animator ->
                binding.navView.loadingProgress = animator.animatedValue as Float
            }
            start()
        }
    }

    private fun stopBottomNavLoading(itemId: Int) {
        // A stop for an item that does not own the spinner does nothing.
        if (loadingNavItemId != itemId) return
        stopCurrentBottomNavLoading()
    }

    private fun stopCurrentBottomNavLoading() {
        navLoadingAnimator?.cancel()
        navLoadingAnimator = null
        binding.navView.loadingItemId = null
        loadingNavItemId = null
    }

    /** Updates one bottom-navigation slot. */
    private fun setBottomNavItemVisible(itemId: Int, visible: Boolean) {
        // Nothing is touched when visibility is unchanged; otherwise animations stop before the
        // menu changes and are restored on the next frame, if the window is still attached.
        val item = binding.navView.menu.findItem(itemId) ?: return
        if (item.isVisible == visible) return
        stopCurrentBottomNavLoading()
        stopDuplicateAnimation()
        item.isVisible = visible
        binding.navView.post {
            if (isFinishing || isDestroyed || !binding.root.isAttachedToWindow) return@post
            syncBottomTabSelection()
            refreshDuplicateAnimation()
        }
    }

    private fun isBottomNavLoadingItem(itemId: Int): Boolean {
        return itemId == R.id.libraryFragment ||
            itemId == R.id.albumsFragment ||
            itemId == R.id.favoritesFragment
    }
    private fun handleMoveIntent(intent: Intent?) {
        // The items come from a static list on App, which is cleared before use so it cannot be
        // moved twice; an empty list returns without starting a move.
        if (intent?.getBooleanExtra(EXTRA_START_MOVE_MODE, false) != true) return
        val items = App.pendingMoveItems
        LibraryDebugLog.mark(this, "move.intent", "items=${items.size}")
        App.pendingMoveItems = emptyList()
        if (items.isEmpty()) return

        moveMediaViewModel.startMove(
            mediaItems = items,
            copy = intent.getBooleanExtra(EXTRA_COPY_MODE, false)
        )

        // Starts the move or copy and opens the album destination sheet; the extra is removed only
        // after the sheet is requested.
        AlbumsDestinationSheet.open(supportFragmentManager)

        intent.removeExtra(EXTRA_START_MOVE_MODE)
    }

    private fun handleStartAlbumsIntent(intent: Intent?) {
        if (intent?.getBooleanExtra(EXTRA_START_ALBUMS_TAB, false) != true) return
        LibraryDebugLog.mark(this, "main.nav.albums.intent")
        // Selecting Albums runs the normal tab listener, and the extra is then removed.
        binding.navView.selectedItemId = R.id.albumsFragment
        intent.removeExtra(EXTRA_START_ALBUMS_TAB)
    }

    /**
     * Tears down the dialog and both animators before the activity is destroyed.
     */
    override fun onDestroy() { dismissSyncFolderNotice(); stopDuplicateAnimation(); stopCurrentBottomNavLoading(); super.onDestroy() }
    companion object {
        /**
         * One loop length shared by the tab spinner and the duplicate pulse.
         */
        private const val NAV_LOADING_ANIMATION_DURATION_MS = 850L
        const val EXTRA_MOVE_PICKER = "app.iso.gk.MOVE_PICKER"
        const val EXTRA_SOURCE_PICKER = "app.iso.gk.SOURCE_PICKER"
        const val EXTRA_START_MOVE_MODE = "app.iso.gk.START_MOVE_MODE"
        const val EXTRA_DESTINATION_PICKER = "app.iso.gk.DESTINATION_PICKER"
        const val EXTRA_MOVED_IDS = "app.iso.gk.MOVED_IDS"
        const val EXTRA_SOURCE_PATH = "app.iso.gk.SOURCE_PATH"
        const val EXTRA_COPY_MODE = "app.iso.gk.COPY_MODE"
        const val EXTRA_START_ALBUMS_TAB = "app.iso.gk.START_ALBUMS_TAB"
    }
}
