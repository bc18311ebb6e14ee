/*
 * The music player screen, driven by a MediaController connected to MusicPlaybackService. onCreate
 * builds a gesture region around a Compose layout and connects asynchronously. Once connected, it
 * attaches a listener, starts what the intent asked for on a fresh start, and calls refresh.
 * refresh reads everything from the player into Compose state: title, detail, queue rows,
 * position, artwork and favourite. A 500 ms ticker keeps the position and the halfway cover ad
 * current while resumed. Song actions go through MusicPlayerActionsSheet, which acts on
 * queueSettingsSong through the Host methods below.
 */
package app.iso.gk.ui.viewer

import android.app.Activity
import android.content.ComponentName
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import app.iso.gk.R
import app.iso.gk.model.MEDIA_KEY
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.SharedActivityTheme
import app.iso.gk.ui.ThemedActivity
import app.iso.gk.ui.offcanvas.MusicPlayerActionsSheet
import app.iso.gk.utils.MusicArtwork
import app.iso.gk.utils.MusicCoverStore
import app.iso.gk.utils.RecycleBinUtil
import app.iso.gk.utils.ViewerFavoritesActions
import app.iso.gk.utils.shareMedia
import app.iso.gk.viewmodel.DeleteMediaViewModel
import app.iso.gk.viewmodel.FavoritesViewModel
import app.obvoto.shared.controls.MusicFavoriteButton
import app.obvoto.shared.controls.MusicPlaybackButton
import app.obvoto.shared.controls.MusicPlaybackControls
import app.obvoto.shared.controls.MusicPlaybackSeek
import app.obvoto.shared.controls.MusicPlaybackTimes
import app.obvoto.shared.controls.MusicPlayerIdentity
import app.obvoto.shared.controls.MusicPlayerQueuePanel
import app.obvoto.shared.controls.MusicQueueActions
import app.obvoto.shared.music.upcomingMusicIndices
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.common.util.concurrent.ListenableFuture
import dagger.hilt.android.AndroidEntryPoint
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The music player. It controls the [MusicPlaybackService] session through a [MediaController]:
 * artwork, title, seek bar, transport, favourite, and the up-next queue with its albums and
 * favourites shortcuts. Started with "queueIndex" it plays [MusicQueue.items] from that index;
 * with only an item or a data uri it plays that song; otherwise it shows what is playing.
 */
@AndroidEntryPoint(ThemedActivity::class)
class MusicPlayerActivity : Hilt_MusicPlayerActivity(), MusicPlayerActionsSheet.Host {

    /**
     * Null until the connection completes and again after onDestroy; every control reaches the
     * player through ?., so a tap before connecting does nothing.
     */
    internal var controller: MediaController? = null
    private var controllerFuture: ListenableFuture<MediaController>? = null
    private val listener = PlayerListener(this, this)

    /** Player indices of the queue rows: the current song, then the songs that play after it. */
    internal var queueRows: List<Int> = emptyList()
    internal val queueSongs: MusicQueueUi.Songs = MusicPlayerQueueSongs(this)
    /** Titles read from the files' tags, by media id; empty when a file has none. */
    internal val knownTitles = mutableMapOf<String, String>()
    /**
     * The song the actions sheet acts on; set by openSongSettings before the sheet opens and read
     * by the Host methods.
     */
    internal var queueSettingsSong: MediaItemObj? = null
    internal var queueDialog: BottomSheetDialog? = null
    /** The song [favoriteMedia] was resolved for. */
    internal var favoriteUri: Uri? = null
    internal var favoriteMedia: MediaItemObj? = null

    private val favorites: FavoritesViewModel by viewModels()
    private val deletion: DeleteMediaViewModel by viewModels()
    private val mounted = LinkedHashMap<String, MusicQueueUi.SongState>()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Posted in onResume and removed in onPause and onDestroy, so it runs only while the screen is
     * in front.
     */
    private val ticker = object : Runnable {
        override fun run() {
            updatePosition()
            updateCoverAd()
            handler.postDelayed(this, 500L)
        }
    }
    /**
     * At most one title load runs; loadMissingTitles skips starting another while this one is
     * active.
     */
    private var titleJob: Job? = null
    private var artworkJob: Job? = null
    /**
     * The revision string of the artwork last requested; an equal revision skips reloading.
     */
    private var artworkKey: String? = null
    /**
     * Window bounds of the square artwork box, written by its layout callback and read by the
     * gesture region.
     */
    private var artworkBounds = Rect()
    private lateinit var region: MusicArtworkGestures.Region
    private var coverAd: MusicCoverNativeAd? = null

    private var songTitle by mutableStateOf("")
    private var songDetail by mutableStateOf<String?>(null)
    private var artwork by mutableStateOf<Bitmap?>(null)
    private var playing by mutableStateOf(false)
    private var positionSeconds by mutableFloatStateOf(0f)
    private var durationSeconds by mutableFloatStateOf(0f)
    private var favorite by mutableStateOf(false)
    private var queueLabel by mutableStateOf("")
    private var currentKey by mutableStateOf("")

    private val transferLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // A cancelled or failed transfer leaves the queue as it is.
        if (it.resultCode == Activity.RESULT_OK) lifecycleScope.launch { handleTransferResult(it) }
    }
    private val deleteLauncher = registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) {
        // Runs only after the user grants the system delete request.
        if (it.resultCode == Activity.RESULT_OK) deletion.deletePendingMedia()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        region = MusicArtworkGestures.Region(this).apply {
            orientation = LinearLayout.VERTICAL
            bounds = { artworkBounds }
            // A positive step moves to the next song, any other to the previous one.
            navigate = { step -> controller?.let { if (step > 0) it.seekToNextMediaItem() else it.seekToPreviousMediaItem() } }
            // Swiping is offered only when the player holds more than one item.
            canNavigate = { (controller?.mediaItemCount ?: 0) > 1 }
        }
        region.addView(ComposeView(this).apply {
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent { SharedActivityTheme(this@MusicPlayerActivity) { PlayerContent() } }
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
        setContentView(region)

        // Any change to the favourites list recomputes the heart.
        favorites.favorites.observe(this) { refreshFavorite() }
        deletion.permissionForDeleteMedia.observe(this) { sender ->
            sender?.let { deleteLauncher.launch(IntentSenderRequest.Builder(it).build()) }
        }
        deletion.mediaItemDeleted.observe(this) { deleted ->
            deleted?.let { removeFromQueue(setOf(it.id)) }
        }

        val future = MediaController.Builder(this, SessionToken(this, ComponentName(this, MusicPlaybackService::class.java))).buildAsync()
        controllerFuture = future
        // The listener runs on the main thread, so the state writes below need no thread switch.
        future.addListener({
            val connected = runCatching { future.get() }.getOrNull()
            // On failure the user gets a toast; if the screen died while connecting, nothing is
            // stored, and onDestroy releases the future.
            if (connected == null || isDestroyed) {
                if (connected == null) Toast.makeText(this, "Music player could not start", Toast.LENGTH_SHORT).show()
                return@addListener
            }
            controller = connected
            connected.addListener(listener)
            // Skipped after recreation, because the session is already playing the request and
            // starting it again would restart it.
            if (savedInstanceState == null) startRequested(connected)
            refresh()
        }, ContextCompat.getMainExecutor(this))
    }

    /** Starts what the launcher asked for; a song that is already current just plays on. */
    private fun startRequested(player: MediaController) {
        // Example: queueIndex 3 with five queued items plays MusicQueue.items from the fourth; 5
        // or -1 falls back to the single item.
        val index = intent.getIntExtra("queueIndex", -1)
        val item = IntentCompat.getParcelableExtra(intent, MEDIA_KEY, MediaItemObj::class.java)
            ?: intent.data?.let { uri -> resolveFavoriteMedia(uri) ?: MediaItemObj(uri = uri, nameRaw = readDisplayName(uri), mediaType = 2) }
        val (tracks, start) = if (index >= 0 && index < MusicQueue.items.size) MusicQueue.items to index
            else listOfNotNull(item) to 0
        // With nothing to play the screen just shows the current session.
        val target = tracks.getOrNull(start)?.uri ?: return
        // Media ids are uri strings, so the same song is resumed instead of requeued.
        if (player.currentMediaItem?.mediaId == target.toString()) player.play()
        else MusicQueue.play(this, tracks, start)
    }

    @Composable
    private fun PlayerContent() {
        // At 600 dp and wider the queue panel and its actions start expanded.
        val wide = resources.configuration.screenWidthDp >= 600
        Column(
            Modifier.fillMaxSize().systemBarsPadding().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                Modifier.widthIn(max = 420.dp).fillMaxWidth().aspectRatio(1f)
                    .onGloballyPositioned { coordinates ->
                        val box = coordinates.boundsInWindow()
                        // Converted to an integer Rect for the view-based gesture region.
                        artworkBounds = Rect(box.left.toInt(), box.top.toInt(), box.right.toInt(), box.bottom.toInt())
                    },
                contentAlignment = Alignment.Center,
            ) {
                val cover = artwork
                if (cover != null) Image(cover.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                else Icon(painterResource(R.drawable.ic_audiotrack), null, Modifier.size(96.dp))
                // A new cover ad is made whenever this view is created; onDestroy closes the last
                // one.
                AndroidView({ FrameLayout(it).also { frame -> coverAd = MusicCoverNativeAd(this@MusicPlayerActivity, frame) } }, Modifier.matchParentSize())
                Box(Modifier.align(Alignment.TopEnd).size(48.dp)) {
                    // The heart shows only while something is current and is usable only once that
                    // song resolved to a media item.
                    MusicFavoriteButton(
                        active = favorite,
                        enabled = favoriteMedia != null,
                        visible = currentKey.isNotEmpty(),
                        onClick = ToggleFavoriteReference(this@MusicPlayerActivity),
                        backgroundColor = Color.Black.copy(alpha = 0.35f),
                    ) {
                        Icon(painterResource(if (favorite) R.drawable.ic_favorites else R.drawable.ic_not_favorite), null, tint = Color.White)
                    }
                }
            }
            MusicPlayerIdentity(songTitle, songDetail, Modifier.padding(top = 16.dp))
            MusicPlaybackSeek(
                currentKey,
                positionSeconds.toDouble(),
                durationSeconds.toDouble(),
                { seconds -> controller?.seekTo((seconds * 1000).toLong()) },
            )
            MusicPlaybackTimes(time(positionSeconds), time(durationSeconds))
            MusicPlaybackControls(listOf(
                { TransportButton("Previous song", R.drawable.ic_music_previous) { controller?.seekToPrevious() } },
                { TransportButton(if (playing) "Pause" else "Play", if (playing) R.drawable.ic_pause else R.drawable.ic_play) { controller?.let { if (it.isPlaying) it.pause() else { if (it.playbackState == Player.STATE_ENDED) it.seekToDefaultPosition(); it.play() } } } },
                { TransportButton("Next song", R.drawable.ic_music_next) { controller?.seekToNext() } },
                { TransportButton("Song options", R.drawable.ic_more) { ShowSongOptionsReference(this@MusicPlayerActivity).invoke() } },
            ))
            MusicPlayerQueuePanel(
                title = "Up next",
                description = queueLabel,
                expanded = wide,
                actions = {
                    MusicQueueActions(
                        expanded = wide,
                        onAlbums = ShowMusicAlbumsReference(this@MusicPlayerActivity),
                        onFavorites = LoadFavoriteMusicReference(this@MusicPlayerActivity),
                        albumsIcon = ComposableSingletonsMusicPlayerActivity.musicAlbumIcon,
                        favoritesIcon = ComposableSingletonsMusicPlayerActivity.favoritesIcon,
                    )
                },
                tracks = {
                    Box(Modifier.fillMaxWidth().height(360.dp)) {
                        MusicQueueUi.UpcomingTracks(this@MusicPlayerActivity, queueSongs, mounted)
                    }
                },
                onOpen = ::showQueue,
                modifier = Modifier.padding(top = 12.dp),
            )
        }
    }

    @Composable
    private fun TransportButton(label: String, icon: Int, onClick: () -> Unit) {
        MusicPlaybackButton(label, onClick, enabled = controller != null) {
            Icon(painterResource(icon), null, Modifier.fillMaxSize())
        }
    }

    private fun time(seconds: Float): String {
        val total = seconds.toLong().coerceAtLeast(0)
        // 3725 seconds gives "1:02:05" and 125 gives "2:05"; negative times show as 0:00.
        return if (total >= 3600) String.format("%d:%02d:%02d", total / 3600, total / 60 % 60, total % 60)
        else String.format("%d:%02d", total / 60, total % 60)
    }

    /** Reads the whole screen back from the player. */
    internal fun refresh() {
        // Nothing is read before the controller connects.
        val player = controller ?: return
        val current = player.currentMediaItem
        playing = player.isPlaying
        currentKey = current?.mediaId.orEmpty()
        if (current != null) {
            setSongTitle(trackTitle(current, player.mediaMetadata))
            // Artist tag first; without one, the song's folder, using the queued item's folder
            // path when the uri is in MusicQueue.
            songDetail = player.mediaMetadata.artist?.toString()?.takeIf { it.isNotBlank() }
                ?: MusicLocation.folder(Uri.parse(current.mediaId), MusicQueue.items.firstOrNull { "${it.uri}" == current.mediaId }?.folderPath)
        } else {
            setSongTitle("Nothing playing")
            songDetail = null
        }
        // queueRows is set first because queueSongs.changed and updateQueueLabel read it.
        queueRows = playOrder(player)
        queueSongs.changed()
        updateQueueLabel()
        updatePosition()
        refreshArtwork(current)
        refreshFavorite()
        loadMissingTitles(player)
    }

    /** The current index followed by the indices that play after it, in play order. */
    private fun playOrder(player: Player): List<Int> {
        val timeline = player.currentTimeline
        // An empty player gives no rows, which updateQueueLabel shows as an empty queue.
        if (timeline.isEmpty) return emptyList()
        val current = player.currentMediaItemIndex
        return listOf(current) + upcomingMusicIndices(current, QUEUE_LIMIT - 1) {
            // Repeat is passed as off so the walk stops after the last window rather than
            // wrapping; shuffle is honoured. With items 0 to 4, index 2 current and shuffle off,
            // the rows are 2, 3, 4.
            timeline.getNextWindowIndex(it, Player.REPEAT_MODE_OFF, player.shuffleModeEnabled)
        }
    }

    internal fun updateQueueLabel() {
        // The first row is the current song: four rows read "3 songs up next", one row "Last song
        // in the queue".
        val upcoming = (queueRows.size - 1).coerceAtLeast(0)
        queueLabel = when {
            queueRows.isEmpty() -> "The queue is empty"
            upcoming == 0 -> "Last song in the queue"
            else -> "$upcoming ${if (upcoming == 1) "song" else "songs"} up next"
        }
    }

    internal fun setSongTitle(title: String) {
        songTitle = title
    }

    /** The title shown for [item]: its tag title, then the player's metadata, then the file name. */
    internal fun trackTitle(item: MediaItem, metadata: MediaMetadata? = null): String =
        knownTitles[item.mediaId]?.takeIf { it.isNotBlank() }
            ?: metadata?.title?.toString()?.takeIf { it.isNotBlank() && item.mediaId == controller?.currentMediaItem?.mediaId }
            ?: item.mediaMetadata.title?.toString()?.takeIf { it.isNotBlank() }
            ?: item.mediaMetadata.displayTitle?.toString()?.takeIf { it.isNotBlank() }
            ?: MusicQueue.items.firstOrNull { "${it.uri}" == item.mediaId }?.let { it.nameRaw ?: it.name }
            ?: Uri.parse(item.mediaId).lastPathSegment.orEmpty()

    private fun loadMissingTitles(player: Player) {
        // Only items without an entry in knownTitles are loaded; entries that are empty strings
        // still count as known.
        val missing = (0 until player.mediaItemCount).map(player::getMediaItemAt).filter { it.mediaId !in knownTitles }
        // While a load runs, newly added items wait for a later refresh.
        if (missing.isEmpty() || titleJob?.isActive == true) return
        titleJob = lifecycleScope.launch { loadQueueTitlesInBatches(missing, MusicQueue.items) }
    }

    private fun updatePosition() {
        val player = controller ?: return
        // Milliseconds to seconds; an unknown or zero duration shows as 0 so the seek bar has no
        // length.
        positionSeconds = player.currentPosition.coerceAtLeast(0) / 1000f
        durationSeconds = player.duration.takeIf { it != C.TIME_UNSET && it > 0 }?.div(1000f) ?: 0f
    }

    private fun refreshArtwork(current: MediaItem?) {
        val key = current?.mediaId
        val embedded = controller?.mediaMetadata?.artworkData
        // The revision changes with the song, the size of its embedded art, or the saved cover
        // file's modification time, so a newly saved cover reloads even for the same song.
        val revision = "$key:${embedded?.size}:${key?.let { MusicCoverStore.file(this, it)?.lastModified() }}"
        if (revision == artworkKey) return
        artworkKey = revision
        // Cancelling the older load keeps a slow decode from overwriting a newer song's artwork.
        artworkJob?.cancel()
        artworkJob = lifecycleScope.launch {
            artwork = withContext(Dispatchers.IO) {
                // Saved cover file and embedded art come first, then the fallback resource; with
                // no current song the placeholder icon shows.
                if (key == null) null
                else chooseArtwork(MusicCoverStore.file(this@MusicPlayerActivity, key), embedded)
                    ?: fallbackArtwork(MusicArtwork.resource(key))
            }
        }
    }

    /** Offers the halfway cover ad once per playback, as [MusicCoverAdSession.gate] allows. */
    private fun updateCoverAd() {
        val ad = coverAd ?: return
        val player = controller ?: return
        ad.preload()
        // The gate decides from position, length, playing, the ad being ready and not on screen,
        // and whether the artwork is being touched.
        if (MusicCoverAdSession.gate.opportunity(player.currentPosition, player.duration, player.isPlaying, ad.enabled && !ad.showing, region.touching)) ad.show()
        // Called on every tick, whether or not the ad was just shown.
        ad.expire(region.touching)
    }

    /** Decodes artwork at most [ARTWORK_PX] on its longer side; [decode] reads with the given options. */
    internal fun decodePlayerArtwork(decode: (BitmapFactory.Options) -> Bitmap?): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // The first pass reads only the size.
        decode(bounds)
        // A source that cannot be read gives null.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        // Powers of two until halving again would fall below ARTWORK_PX: a 4000 by 3000 cover gets
        // sample 2, since 4000/4 is 1000, and decodes to about 2000 by 1500.
        while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= ARTWORK_PX) sample *= 2
        return decode(BitmapFactory.Options().apply { inSampleSize = sample })
    }

    /** Resolves the current song as a media item for the favourite button. */
    private fun refreshFavorite() {
        val key = controller?.currentMediaItem?.mediaId
        val uri = key?.let(Uri::parse)
        // The media item is looked up again only when the song changes; favourite updates only
        // recompute the heart.
        if (uri != favoriteUri) {
            favoriteUri = uri
            favoriteMedia = uri?.let { song ->
                MusicQueue.items.firstOrNull { it.uri == song } ?: resolveFavoriteMedia(song)
            }
        }
        val media = favoriteMedia
        // The heart is filled only when the resolved item's id is among the favourites.
        favorite = media != null && favorites.favorites.value.orEmpty().any { it.id == media.id }
    }

    internal fun toggleFavorite() {
        favoriteMedia?.let { favorites.toggleFavorite(it) }
    }

    /** Plays the favourite songs from the first. */
    internal fun loadFavoriteMusic() {
        // Only audio favourites with a uri can be queued.
        val songs = favorites.favorites.value.orEmpty().filter { it.isAudio && it.uri != null }
        if (songs.isEmpty()) {
            Toast.makeText(this, "No favorite songs yet", Toast.LENGTH_SHORT).show()
            return
        }
        MusicQueue.play(this, songs, 0)
    }

    internal fun showMusicAlbums() {
        MusicAlbumSheet.show(
            this,
            onPlay = { album -> MusicQueue.play(this, album.mediaItems, 0) },
            onOpen = { album, titles ->
                MusicQueueUi.showSongs(
                    this, album.name, album.mediaItems,
                    name = { titles[it.id] ?: it.nameRaw ?: it.name },
                    onSettings = ::openSongSettings,
                    onOpen = { index -> MusicQueue.play(this, album.mediaItems, index) },
                    onDismiss = {},
                )
            },
            onDismiss = {},
        )
    }

    /** Actions for the song that is playing. */
    internal fun showSongOptions() {
        // Options open only when the current song resolved to a media item.
        favoriteMedia?.let(::openSongSettings)
    }

    internal fun openSongSettings(item: MediaItemObj) {
        queueSettingsSong = item
        // The sheet reads its song back through the Host callbacks, so the field is set first.
        MusicPlayerActionsSheet.show(supportFragmentManager)
    }

    private fun showQueue() {
        // A second tap while the queue is open does not stack another dialog.
        if (queueDialog?.isShowing == true) return
        queueDialog = MusicQueueUi.show(
            this, "Up next", queueSongs, "The queue is empty",
            count = queueRows.size, countLimit = QUEUE_LIMIT,
            currentSettings = ::openSongSettings,
            currentTitle = TrackTitleFunction(this),
            onDismiss = { queueDialog = null },
        ).dialog
    }

    private fun removeFromQueue(ids: Set<Long>) {
        val uris = MusicQueue.items.filter { it.id in ids }.map { it.uri.toString() }.toSet()
        controller?.let { player ->
            for (i in player.mediaItemCount - 1 downTo 0) if (player.getMediaItemAt(i).mediaId in uris) player.removeMediaItem(i)
        }
        // MusicQueue is filtered too, so its lookups by uri stay in step with the player.
        MusicQueue.items = MusicQueue.items.filter { it.id !in ids }
        refresh()
    }

    override fun musicActionsAvailable(): Boolean = queueSettingsSong != null

    /**
     * False when there is no song selected.
     */
    override fun musicItemRecycled(): Boolean = queueSettingsSong?.let(RecycleBinUtil::isRecycleBinMedia) == true

    // Player controls belong to the song that is playing.
    override fun musicControlsAvailable(): Boolean =
        queueSettingsSong?.uri?.toString() == controller?.currentMediaItem?.mediaId

    override fun onMusicAction(action: String) {
        val song = queueSettingsSong ?: return
        when (action) {
            "Up next" -> showQueue()
            "Move", "Copy" -> {
                // The queue dialog closes before the transfer screen opens.
                queueDialog?.dismiss()
                ViewerFavoritesActions.transfer(this, listOf(song), action == "Copy", transferLauncher::launch)
            }
            "Favorite" -> favorites.toggleFavorite(song)
            "Share" -> shareMedia(song)
            "Delete" -> deletion.deleteMedia(song)
            "Rename", "Edit ID3 tags" -> startActivity(MusicTagsActivity.intent(this, song))
            "Change song cover" -> startActivity(MusicTagsActivity.intent(this, song, true))
            "Albums" -> showMusicAlbums()
        }
    }

    override fun onResume() {
        super.onResume()
        // Posted at once, so the position is current as soon as the screen returns.
        handler.post(ticker)
        refresh()
    }

    override fun onPause() {
        handler.removeCallbacks(ticker)
        // Sampling stops while the screen is hidden, in addition to the ticker stopping.
        MusicCoverAdSession.gate.suspendSampling()
        super.onPause()
    }

    override fun onDestroy() {
        handler.removeCallbacks(ticker)
        queueDialog?.dismiss()
        coverAd?.close()
        // The listener is removed and the field cleared before the future is released, so no
        // callback reaches a finished screen.
        controller?.removeListener(listener)
        controller = null
        controllerFuture?.let(MediaController::releaseFuture)
        super.onDestroy()
    }

    private companion object {
        /**
         * Caps the rows from playOrder and is the count limit for the queue dialog.
         */
        const val QUEUE_LIMIT = 500
        /**
         * The size threshold decodePlayerArtwork compares the halved longer side against.
         */
        const val ARTWORK_PX = 1024
    }
}
