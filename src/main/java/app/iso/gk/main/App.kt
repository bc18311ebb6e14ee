package app.iso.gk.main

import android.app.Application
import app.iso.gk.billing.ProBilling
import app.iso.gk.database.GalleryDatabase
import app.iso.gk.model.Album
import app.iso.gk.model.MediaItemObj
import app.iso.gk.sync.NearbyShareConsent
import app.iso.gk.sync.QuickTapNfc
import app.iso.gk.sync.SyncAutoRun
import app.iso.gk.sync.SyncConnectionDebug
import app.iso.gk.sync.SyncRiskConsent
import app.iso.gk.utils.ActiveOperationDock
import app.iso.gk.utils.AlbumRenameRecovery
import app.iso.gk.utils.AppAppearance
import app.iso.gk.utils.AppDiagnostics
import app.iso.gk.utils.AppLock
import app.iso.gk.utils.CreatedAlbums
import app.iso.gk.utils.DuplicateScanCompletion
import app.iso.gk.utils.EmptyFolderRestoreRecovery
import app.iso.gk.utils.LibraryDebugLog
import app.iso.gk.utils.ObvoToStorage
import app.iso.gk.utils.RecycleBinUtil
import app.iso.gk.utils.StorageLayoutMigration
import app.iso.gk.utils.TransferAutomation
import app.iso.gk.utils.TransferFeedback
import app.iso.gk.utils.WorkCoordinator
import app.iso.gk.viewmodel.LibraryViewModel
import dagger.hilt.android.HiltAndroidApp
import javax.inject.Inject

/**
 * The application: holds the app-wide library and the lists screens hand to each other, and
 * installs the process-wide services at start.
 */
@HiltAndroidApp(Application::class)
class App : Hilt_App() {
    @Inject lateinit var db: GalleryDatabase

    /** One library for every screen, loaded on first use. */
    val libraryViewModel: LibraryViewModel by lazy { LibraryViewModel(this) }

    companion object {
        /** Items a move or copy picker takes over; the reader empties it. */
        var pendingMoveItems: List<MediaItemObj> = emptyList()
        /** The media list the viewer pages through. */
        var mediaItems: List<MediaItemObj> = emptyList()
        /** Albums the stories screen shows. */
        var stories: List<Album> = emptyList()
        /** Ids (as text) selected across albums and the viewer while multi-select is on. */
        val viewerSelectedMediaIds: MutableSet<String> = linkedSetOf()
        var viewerMultiSelectActive = false
        /** Set by the screen that opens the viewer; the viewer resets it when it closes. */
        var showMediaViewerThumbnailStrip = false
    }

    override fun onCreate() {
        super.onCreate()
        // Crash records start first; the appearance check runs before anything writes settings.
        AppDiagnostics.install(this)
        AppAppearance.initialize(this)
        ObvoToStorage.initialize(this)
        RecycleBinUtil.initialize(this)
        ProBilling.install(this)
        AppLock.install(this)
        WorkCoordinator.install(this)
        ActiveOperationDock.install(this)
        DuplicateScanCompletion.install(this)
        TransferFeedback.install(this)
        TransferAutomation.install(this)
        StorageLayoutMigration.install(this)
        QuickTapNfc.install(this)
        NearbyShareConsent.install(this)
        SyncRiskConsent.install(this)
        SyncConnectionDebug.install(this)
        SyncAutoRun.install(this)
        // Work interrupted by the last process is finished off the main thread; a recovery that
        // fails keeps its record and runs again at the next start.
        Thread {
            runCatching { AlbumRenameRecovery.recover(this) }.onFailure { LibraryDebugLog.mark(this, "startup.recovery.rename", it.message.orEmpty()) }
            runCatching { EmptyFolderRestoreRecovery.recover(this) }.onFailure { LibraryDebugLog.mark(this, "startup.recovery.folder_restore", it.message.orEmpty()) }
            runCatching { CreatedAlbums.recoverCleanup(this) }.onFailure { LibraryDebugLog.mark(this, "startup.recovery.created_albums", it.message.orEmpty()) }
        }.start()
    }
}
