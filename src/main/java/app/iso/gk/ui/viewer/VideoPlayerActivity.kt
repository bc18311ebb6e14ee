package app.iso.gk.ui.viewer

import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.MotionEvent
import android.view.View
import androidx.core.content.IntentCompat
import androidx.core.view.doOnAttach
import androidx.fragment.app.FragmentContainerView
import androidx.lifecycle.ViewModelProvider
import app.iso.gk.main.App
import app.iso.gk.model.MEDIA_KEY
import app.iso.gk.model.MediaItemObj
import app.iso.gk.sync.StreamDownloads
import app.iso.gk.ui.ThemedActivity
import app.iso.gk.ui.gallery.GalleryPagerActivity
import app.iso.gk.ui.mainnavigation.LibraryFragment
import app.iso.gk.utils.MediaViewerPositionUtil
import dagger.hilt.android.AndroidEntryPoint

/**
 * Plays videos and shows photos, with browser panes beside the viewer ([ViewerBrowserPanel]): a
 * right pane that browses albums and opens media in its own viewer, and a left browser over the
 * main viewer. The main viewer is a [PaneMediaViewerFragment] over the list the launcher gave:
 * the shared viewer list (GalleryPagerActivity hands over with [GalleryPagerActivity.EXTRA_POSITION_IS_ADAPTER]),
 * a duplicate group, a streamed folder, one item ("MediaKey") or the intent data.
 */
@AndroidEntryPoint(ThemedActivity::class)
class VideoPlayerActivity : Hilt_VideoPlayerActivity(), ViewerPaneHost {
    private val pane by lazy { ViewModelProvider(this)[ViewerPaneState::class.java] }
    private lateinit var panel: ViewerBrowserPanel

    private val viewer: PaneMediaViewerFragment?
        get() = supportFragmentManager.findFragmentByTag(VIEWER_TAG) as? PaneMediaViewerFragment

    override var browserMediaItems: List<MediaItemObj>
        get() = pane.browserItems
        set(value) { pane.browserItems = value }

    override var leftBrowserMediaItems: List<MediaItemObj>
        get() = pane.leftBrowserItems
        set(value) { pane.leftBrowserItems = value }

    /** Whether the browser panes are shown beside the viewer. */
    val browserVisible: Boolean get() = ::panel.isInitialized && panel.isVisible

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Hardware volume keys adjust the media stream while the viewer is in front.
        volumeControlStream = AudioManager.STREAM_MUSIC
        if (pane.viewerItems == null) {
            val (items, index) = requestedItems()
            pane.viewerItems = items
            pane.position = index.coerceAtLeast(0)
        }
        val container = FragmentContainerView(this).apply { id = View.generateViewId() }
        panel = ViewerBrowserPanel(
            this,
            container,
            savedInstanceState,
            onShown = { viewer?.refreshChrome() },
            currentLeftMedia = { viewer?.currentItem },
            onLeftMedia = { items, index -> viewer?.show(items, index) },
            onLeftBrowse = { viewer?.pausePlayback() },
            onVisibilityChanged = { viewer?.refreshChrome() },
            leftMediaQueue = { viewer?.queue.orEmpty() },
        )
        // The container id is new on every creation, so a restored main pane is replaced; the
        // pane state keeps its list and position. The container joins the window only when the
        // split layout composes its first pane, so the pane is added then.
        viewer?.let { supportFragmentManager.beginTransaction().remove(it).commitNow() }
        container.doOnAttach {
            supportFragmentManager.beginTransaction()
                .add(container.id, PaneMediaViewerFragment.newInstance(PaneMediaViewerFragment.ROLE_LEFT), VIEWER_TAG).commitNow()
        }
    }

    /** The list to show and where to start, from what the launcher passed. */
    private fun requestedItems(): Pair<List<MediaItemObj>, Int> {
        val data = intent.data
        val item = IntentCompat.getParcelableExtra(intent, MEDIA_KEY, MediaItemObj::class.java)
        IntentCompat.getParcelableArrayListExtra(intent, "duplicateItems", MediaItemObj::class.java)
            ?.takeIf { it.isNotEmpty() }?.let { group ->
                val selected = intent.getLongExtra("duplicateSelectedId", Long.MIN_VALUE)
                return group to group.indexOfFirst { it.id == selected }
            }
        data?.let { uri ->
            StreamDownloads.queue(intent.getStringExtra("stream.album"), uri)?.let { album ->
                return album to album.indexOfFirst { it.uri == uri }
            }
        }
        val shared = App.mediaItems
        if (intent.getBooleanExtra(GalleryPagerActivity.EXTRA_POSITION_IS_ADAPTER, false)) {
            return shared to MediaViewerPositionUtil.getMediaIndex(LibraryFragment.currentPosition, this)
        }
        if (item != null) {
            // The shared list is used when the launcher left this item at the shared position.
            val atPosition = shared.getOrNull(LibraryFragment.currentPosition)
            return if (atPosition?.id == item.id && atPosition.uri == item.uri) shared to LibraryFragment.currentPosition
            else listOf(item) to 0
        }
        if (data != null) return listOf(externalItem(data)) to 0
        return shared to LibraryFragment.currentPosition
    }

    /** An item for a file another app shared. */
    private fun externalItem(uri: Uri): MediaItemObj {
        val name = runCatching {
            contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                if (it.moveToFirst()) it.getString(0) else null
            }
        }.getOrNull()
        val type = intent.type ?: contentResolver.getType(uri)
        return MediaItemObj(
            ExternalDocumentMetadata.stableId(uri.toString()),
            uri,
            ExternalDocumentMetadata.safeName(name, uri.lastPathSegment),
            mediaType = if (type?.startsWith("video/") == true) 3 else 1,
            mimeType = type,
        )
    }

    override fun openStarredSplit(entry: SplitViewBookmarks.Entry): Boolean = panel.openStarredSplit(entry)

    fun toggleBrowser() = panel.toggle()

    fun closeBrowser() {
        if (panel.isVisible) panel.toggle()
    }

    /** Opens media picked in a browser pane; false when the panes are hidden. */
    fun openFromBrowser(items: List<MediaItemObj>, index: Int, source: View): Boolean =
        panel.openMedia(items, index, source)

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (::panel.isInitialized && panel.isBrowserEvent(ev)) panel.onControlsInteraction(ev)
        else viewer?.onControlsInteraction(ev)
        return super.dispatchTouchEvent(ev)
    }

    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
        if (panel.handleFocusedMouseZoom(event) || panel.handleMediaScroll(event)) return true
        if (!panel.isBrowserEvent(event)) {
            val main = viewer
            if (main != null && (main.handleMouseZoom(event) || main.handleMouseWheel(event))) return true
        }
        return super.dispatchGenericMotionEvent(event)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        panel.save(outState)
    }

    private companion object {
        const val VIEWER_TAG = "viewer.main"
    }
}
