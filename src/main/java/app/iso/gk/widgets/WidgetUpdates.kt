/*
 * Refreshes the app's home-screen widgets: it finds the placed widget ids for each provider,
 * builds RemoteViews for them and pushes those views through AppWidgetManager. The public entry
 * points launch work on one shared scope whose dispatcher runs one task at a time. Each task calls
 * render for one or more widget kinds, which are the string keys of the provider map. render hands
 * off to renderContent, which either builds tool views or fills the music or gallery layouts from
 * playback state, a favorites DAO or MediaStore queries. Taps lead to activity PendingIntents from
 * open or to broadcasts back to the provider from action.
 */
package app.iso.gk.widgets

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.format.Formatter
import android.util.Log
import android.util.Size
import android.view.View
import android.widget.RemoteViews
import app.iso.gk.R
import app.iso.gk.cache.CacheHistory
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.CacheCleanerActivity
import app.iso.gk.ui.MainActivity
import app.iso.gk.ui.NotesActivity
import app.iso.gk.ui.VoiceRecorderActivity
import app.iso.gk.ui.viewer.MusicPlaybackState
import app.iso.gk.ui.viewer.MusicPlayerActivity
import app.iso.gk.utils.AppLock
import app.iso.gk.utils.MediaVisibility
import app.iso.gk.utils.RecycleBinUtil
import dagger.hilt.android.EntryPointAccessors
import java.io.File
import java.util.HashSet
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object WidgetUpdates {

        /**
         * Parallelism of one makes queued refreshes run one after another on the IO pool, so two
         * renders never build and push views at the same time. The SupervisorJob keeps one failed
         * child from cancelling the scope or any later launch.
         */
        internal val scope = CoroutineScope(
            SupervisorJob() + Dispatchers.IO.limitedParallelism(1)
        )

            /**
             * The keys are the widget kinds passed around as strings. Each value is the provider
             * class used both to find the placed widget ids and as the explicit target of widget
             * broadcasts. Lookups use getValue, so a kind missing from this map throws.
             */
            private val providers = mapOf(
                "Music" to MusicWidget::class.java,
                "MusicWide" to MusicWideWidget::class.java,
                "MusicMini" to MusicMiniWidget::class.java,
                "Albums" to AlbumsWidget::class.java,
                "Library" to LibraryWidget::class.java,
                "Favorites" to FavoritesWidget::class.java,
            "Notes" to NotesWidget::class.java,
            "VoiceRecorder" to VoiceRecorderWidget::class.java,
            "CacheCleaner" to CacheCleanerWidget::class.java
        )

        /**
         * These kinds get the simple tool layout from toolViews instead of the music or gallery
         * layouts.
         */
        private val toolKinds = setOf("Notes", "VoiceRecorder", "CacheCleaner")

    /**
     * Queues one coroutine that refreshes the three tool kinds in order. The application context
     * is used, so the coroutine holds no activity or receiver.
     */
    fun toolsChanged(context: Context) {
        scope.launch { toolKinds.forEach { render(context.applicationContext, it) } }
    }

    /**
     * Refreshes every kind in map order inside one coroutine. A slow kind delays the ones after
     * it, but render logs any failure, so the rest still run.
     */
    fun allChanged(context: Context) {
        scope.launch {
            providers.keys.forEach { render(context.applicationContext, it) }
        }
    }

    /**
     * Matches by prefix, so Music, MusicWide and MusicMini are refreshed together.
     */
    fun musicChanged(context: Context) {

        scope.launch {
            providers.keys.filter { it.startsWith("Music") }.forEach {
            render(context.applicationContext, it)
            }
        }
    }

    /**
     * Builds the tap target for a widget, where code is the widget id. The id serves as the
     * PendingIntent request code and, for Albums, is also handed to the configuration screen.
     */
    private fun open(context: Context, kind: String, code: Int): PendingIntent {

        // Only the MainActivity fallback below reads this. Kinds other than Favorites, Library and
        // Albums fall through to the music albums tab.
        val tab = when {
            (kind == "Favorites") -> {
                R.id.favoritesFragment
            }
            (kind == "Library") -> {
                R.id.libraryFragment
            }
            (kind == "Albums") -> {
                R.id.albumsFragment
            }
            else -> {
            R.id.musicAlbumsFragment
            }
        }

        // Branches are tried in order. Tool kinds go to their own screen and Albums goes to its
        // configuration. Music kinds go to the player only while a song is loaded and app lock is
        // off; everything else goes to MainActivity with the chosen tab. For example, a Music
        // widget with nothing loaded opens MainActivity on the music albums tab.
        val intent = when {
            (kind == "CacheCleaner") -> {
                Intent(context, CacheCleanerActivity::class.java)
            }
            (kind == "Notes") -> {
                Intent(context, NotesActivity::class.java)
            }
            (kind == "VoiceRecorder") -> {
                Intent(context, VoiceRecorderActivity::class.java)
            }
            (kind == "Albums") -> Intent(
                context,
                AlbumWidgetConfiguration::class.java
            ).putExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                code
            )
            (kind.startsWith("Music") && MusicPlaybackState.current.value != null && !AppLock.enabled(
                    context
                )
            ) -> {
                Intent(context, MusicPlayerActivity::class.java)
            }
            else -> {
                Intent(
                    context,
                    MainActivity::class.java
                ).putExtra("music.navigate.tab", tab)
            }
        }

        // The action embeds kind and id, as in "<package>.widget.OPEN.Favorites.42". Intents for
        // different widgets therefore do not compare equal, and FLAG_UPDATE_CURRENT cannot
        // overwrite one widget's extras with another's.
        intent
            .setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            )
            .setAction("${context.packageName}.widget.OPEN.$kind.$code")
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing matching PendingIntent, and
        // FLAG_IMMUTABLE stops receivers from altering it.
        return PendingIntent.getActivity(
            context,
            code,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Sends the given action to the kind's own provider class. The widget id is the request code,
     * so the same button on two widgets yields two separate PendingIntents.
     */
    private fun action(context: Context, kind: String, action: String, code: Int): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            code,
            Intent(context, providers.getValue(kind)).setAction(action),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

    /**
     * This is the entry point for one kind's refresh, and it lets only cancellation escape.
     */
    internal suspend fun render(context: Context, kind: String) {
        try {
            renderContent(context, kind)
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the scope still stops the coroutine instead of being
            // logged as a failed refresh.
            throw e
        } catch (e: Exception) {
            // Any other failure is only logged, and the widget keeps showing its previous views.
            Log.w("GalleryWidgets", "Could not refresh $kind widget", e)
        }
    }

    /**
     * Looks up all placed ids of the kind's provider and pushes one RemoteViews to each of them.
     */
    private suspend fun renderContent(context: Context, kind: String) {
        val manager = AppWidgetManager.getInstance(context)
        val ids = manager.getAppWidgetIds(
            ComponentName(
                context,
                providers.getValue(kind)
            )
        )
        // With no placed widgets there is nothing to query or build.
        if (ids.isEmpty()) return
        // Tool widgets need no media, so they are built and pushed here and the music and gallery
        // path below is skipped.
        if (kind in toolKinds) {
                        ids.forEach { id ->
                        manager.updateAppWidget(
                            id,
                            toolViews(context, kind, id)
                        )
                    }
                    return
                }
        // While app lock is on, neither song details nor media rows are shown.
        val protected = AppLock.enabled(context)
        val music = kind.startsWith("Music")
        // Shared rows for the gallery kinds; album widgets load their own rows per widget
        val entries = if (music || kind == "Albums" || protected) {
            emptyList()
        } else {
            // Queried once and reused for every placed widget of the kind. A failing query yields
            // no rows instead of aborting the refresh.
            runCatching { entries(context, kind) }.getOrDefault(emptyList())
        }
        ids.forEach { id ->
            val widgetEntries = when {
                // Each Albums widget keeps its own folder selection, so its rows are queried per
                // widget id. When protected, it falls back to the shared list, which is empty in
                // that case.
                kind == "Albums" && !protected -> albumEntries(
                    context,
                    AlbumWidgetSelection.get(context, id)
                )
                else -> entries
            }
            val views = RemoteViews(
                context.packageName,
                when (kind) {
                    "MusicMini" -> R.layout.widget_music_mini
                    "MusicWide" -> R.layout.widget_music_wide
                    "Music" -> R.layout.widget_music
                    else -> R.layout.widget_gallery
                }
            )
            // One PendingIntent is made per widget and reused for the title, status, rows and
            // music artwork.
            val launch = open(context, kind, id)

            views.setTextViewText(
                R.id.widgetTitle,
                "obvoTo · ${if (music) "Music" else kind}"
            )
            views.setOnClickPendingIntent(
                R.id.widgetTitle,
                launch
            )
            views.setOnClickPendingIntent(
                R.id.widgetStatus,
                launch
            )
            // The refresh button sends the REFRESH broadcast to this kind's provider.
            views.setOnClickPendingIntent(
                R.id.widgetRefresh,
                action(context, kind, "app.iso.gk.widget.REFRESH", id)
            )
            // The first matching case wins, so the protection message hides every other status.
            // Albums reads its selection again here to show the count.
            views.setTextViewText(
                R.id.widgetStatus,
                when {
                    protected -> "App protection is on · Open obvoTo"
                    music -> "Your music"
                    kind == "Albums" -> "${
                        AlbumWidgetSelection.get(
                            context,
                            id
                        ).size
                    } albums selected · Tap to choose albums"
                    widgetEntries.isEmpty() -> "Open obvoTo to grant access or add media"
                    else -> "Recent ${kind.lowercase()} · Tap to open"
                }
            )
            if (music) {
                // Null when protected, which makes the text, play icon and controls below behave
                // as if nothing were loaded.
                val song = MusicPlaybackState.current.value.takeUnless { protected }
                views.setTextViewText(
                    R.id.widgetSong,
                    song?.title ?: "Open Music to choose a song"
                )
                views.setTextViewText(R.id.widgetAlbum, song?.takeUnless { protected }?.album.orEmpty())
                views.setOnClickPendingIntent(R.id.widgetAlbum, launch)
                views.setOnClickPendingIntent(R.id.widgetSong, launch)
                views.setOnClickPendingIntent(R.id.widgetArtwork, launch)
                views.setImageViewResource(
                    R.id.widgetPlay,
                    if (song?.playing == true) R.drawable.ic_pause else R.drawable.ic_play
                )
                views.setContentDescription(R.id.widgetPlay, if (song?.playing == true) "Pause" else "Play")
                // Embedded artwork bytes are tried first. The URI thumbnail is used only when
                // there are no bytes or decoding them fails. If neither yields a bitmap, the
                // layout's existing artwork image stays.
                val art = song?.artwork?.let { smallBitmap(it) }
                    ?: song?.artworkUri?.let { thumbnail(context, it) }
                if (art != null) views.setImageViewBitmap(R.id.widgetArtwork, art)
                // Without a current song the controls just open the app
                listOf(
                    R.id.widgetPrevious to "app.iso.gk.widget.PREVIOUS",
                    R.id.widgetPlay to "app.iso.gk.widget.PLAY",
                    R.id.widgetNext to "app.iso.gk.widget.NEXT"
                ).forEach { (view, broadcast) ->
                    views.setOnClickPendingIntent(
                        view,
                        if (song == null) launch else action(context, kind, broadcast, id)
                    )
                }
            } else listOf(
                R.id.widgetRow0,
                R.id.widgetRow1,
                R.id.widgetRow2
            ).forEachIndexed { index, row ->
                val item = widgetEntries.getOrNull(index)
                // Rows beyond the available entries are hidden, so a list of one item shows one
                // row.
                views.setViewVisibility(
                    row,
                    if (item == null) View.GONE else View.VISIBLE
                )
                // Nothing else is set for a hidden row.
                item ?: return@forEachIndexed
                // Album rows show the folder name, or "Album" when it is null. Other rows show
                // nameRaw, falling back to name.
                views.setTextViewText(
                    listOf(
                        R.id.widgetName0,
                        R.id.widgetName1,
                        R.id.widgetName2
                    )[index],
                    if (kind == "Albums") item.folderName ?: "Album" else item.nameRaw ?: item.name
                )
                views.setOnClickPendingIntent(
                    row,
                    launch
                )
                // A type icon is set first as a placeholder. It stays when there is no URI or no
                // thumbnail.
                views.setImageViewResource(
                    listOf(
                        R.id.widgetImage0,
                        R.id.widgetImage1,
                        R.id.widgetImage2
                    )[index],
                    when {
                        item.isAudio -> R.drawable.ic_music_solid
                        item.isVideo -> R.drawable.ic_video
                        else -> R.drawable.ic_photo
                    }
                )
                // A loaded thumbnail replaces the placeholder in the same image view.
                item.uri?.let { thumbnail(context, it) }?.let {
                    views.setImageViewBitmap(
                        listOf(
                            R.id.widgetImage0,
                            R.id.widgetImage1,
                            R.id.widgetImage2
                        )[index],
                        it
                    )
                }
            }
            // Replaces the widget's whole views with this fresh set.
            manager.updateAppWidget(
                id,
                views
            )
        }
    }

        /**
         * Builds the shared tool layout for one tool widget. Every tap on it opens that tool's
         * screen through open.
         */
        internal fun toolViews(
            context: Context,
            kind: String,
            id: Int
        ): RemoteViews {
        // Throws IllegalArgumentException for any other kind, so only members of toolKinds may be
        // passed.
        require(kind in toolKinds)
        val title = when (kind) {
            "Notes" -> "Notes"
            "VoiceRecorder" -> "Voice recorder"
            else -> "Cache cleaner"
        }
        val icon = if (kind == "Notes") {
            R.drawable.ic_notes
        } else if (kind == "VoiceRecorder") {
            R.drawable.ic_microphone
        } else {
            R.drawable.ic_cache
        }
        val history = CacheHistory(context)
        // The protection message takes precedence. The cache cleaner status shows the latest
        // reduction, or 0 with no history, plus the lifetime total, both formatted as file sizes.
        val status = when {
            AppLock.enabled(
                    context
                ) -> "App protection is on · Open obvoTo"
            kind == "Notes" ->
                "Your profile’s notes and attachments"
            kind == "VoiceRecorder" -> "Record and browse voice notes"
            else ->
                "Last cleanup · ${((history.latest()?.reduction ?: 0L)).bytes(context)}" +
                    "\nLifetime · ${
                        history.lifetime().bytes(context)
                    }"
        }
        val launch = open(context, kind, id)
        return RemoteViews(
            context.packageName,
            R.layout.widget_tool
        ).apply {
            setTextViewText(
                R.id.widgetTitle,
                title
            )
            setTextViewText(
                R.id.widgetStatus,
                status
            )
            setImageViewResource(
                R.id.widgetToolIcon,
                icon
            )
            setTextViewText(
                R.id.widgetToolOpen,
                "Open ${title.lowercase()}"
            )
            // Both the root view and the open button carry the same launch intent.
            listOf(
                R.id.widgetRoot,
                R.id.widgetToolOpen
            ).forEach {
                setOnClickPendingIntent(
                    it,
                    launch
                )
            }
        }
    }

    /**
     * Formats a byte count with Formatter's file-size units for the context's locale.
     */
    private fun Long.bytes(context: Context): String = Formatter.formatFileSize(context, this)

    /**
     * Returns at most one media item for each of the first three selected folder paths in sorted
     * order. A folder is dropped if it has no matching file or its file is hidden or in the
     * recycle bin, so a widget can show fewer than three rows.
     */
    private fun albumEntries(
        context: Context,
        paths: Set<String>
    ): List<MediaItemObj> {
        // The "external" Files collection holds images and videos together, and each result's
        // content URI is built against it.
        val collection = MediaStore.Files.getContentUri("external")
        val visibility =
            MediaVisibility(
                context
            )
        return paths.sorted().take(
            3
        ).mapNotNull { path ->
            // The second selection replaces the first: only files directly inside the folder, LIKE wildcards escaped
            val selection =
                Bundle().apply {
                    putString(
                        ContentResolver.QUERY_ARG_SQL_SELECTION,
                        "media_type IN (1,3) AND _size > 0 AND _data LIKE ?"
                    )
                    putStringArray(
                        ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS,
                        arrayOf(
                            "${path.replace("%", "\\%").replace("_", "\\_")}/%"
                        )
                    )
                    // Matches files under the folder but excludes anything in a subfolder. With
                    // path /sdcard/DCIM/Trip, /sdcard/DCIM/Trip/a.jpg matches and
                    // /sdcard/DCIM/Trip/sub/b.jpg does not.
                    putString(
                        ContentResolver.QUERY_ARG_SQL_SELECTION,
                        "media_type IN (1,3) AND _size > 0 AND _data LIKE ? ESCAPE '\\' AND _data NOT LIKE ? ESCAPE '\\'"
                    )
                    // The backslash is escaped before % and _, so the backslashes added for those
                    // wildcards are not escaped again.
                    putStringArray(
                        ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS,
                        arrayOf(
                            "${
                                path.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")
                            }/%",
                            "${
                                path.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")
                            }/%/%"
                        )
                    )
                    // Only one row per folder is fetched. No sort order is given, so the provider
                    // decides which file stands for the folder.
                    putInt(
                        ContentResolver.QUERY_ARG_LIMIT,
                        1
                    )
                }
            // A null cursor, like an empty one, yields null, which mapNotNull drops.
            context.contentResolver.query(
                collection,
                arrayOf(
                    MediaStore.MediaColumns._ID,
                    MediaStore.MediaColumns.DISPLAY_NAME,
                    MediaStore.Files.FileColumns.MEDIA_TYPE,
                    MediaStore.MediaColumns.MIME_TYPE
                ),
                selection,
                null
            )?.use { cursor ->
                if (!cursor.moveToFirst()) return@use null
                // Built from the cursor's id, content URI, display name, media type and MIME type.
                // The folder's last path segment and full path are passed alongside them.
                MediaItemObj(
                    cursor.getLong(
                        0
                    ),
                    ContentUris.withAppendedId(
                        collection,
                        cursor.getLong(
                            0
                        )
                    ),
                    cursor.getString(
                        1
                    ),
                    path.substringAfterLast(
                        '/'
                    ),
                    path,
                    0,
                    cursor.getInt(
                        2
                    ),
                    cursor.getString(
                        3
                    )
                ).takeIf {
                    // Applies the same visibility and recycle bin check as entriesEligible.
                    visibility.isVisible(
                        it
                    ) && !RecycleBinUtil.isRecycleBinMedia(
                        it
                    )
                }
            }
        }
    }

    // Decodes the artwork scaled down by powers of two until it is at most 192 px on its longer side
    private fun smallBitmap(bytes: ByteArray): Bitmap? = runCatching {
        // The first pass reads only the image bounds without allocating pixels.
        val options = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }
        BitmapFactory.decodeByteArray(
            bytes,
            0,
            bytes.size,
            options
        )
        options.inSampleSize = 1
        // Doubles the sample size until the longer side divided by it is at most 192. For a 1000
        // by 800 image, 1000 goes to 500, then 250, then 125, ending at a sample size of 8.
        while (maxOf(
                options.outWidth,
                options.outHeight
            ) / options.inSampleSize > 192
        ) options.inSampleSize *= 2
        // The second pass decodes the pixels at that sample size. runCatching turns any exception
        // into null.
        options.inJustDecodeBounds = false
        BitmapFactory.decodeByteArray(
            bytes,
            0,
            bytes.size,
            options
        )
    }.getOrNull()

    /**
     * ContentResolver.loadThumbnail only exists from API 29. Older devices get no thumbnails and
     * keep the placeholder icons.
     */
    private fun thumbnail(context: Context, uri: Uri): Bitmap? = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        null
    } else {
        runCatching {
            context.contentResolver.loadThumbnail(uri, Size(128, 128), null)
        }.getOrNull()
    }

    /**
     * Supplies the shared rows for gallery kinds: favorites come from the database, and other
     * kinds get the newest media from MediaStore.
     */
    private suspend fun entries(context: Context, kind: String): List<MediaItemObj> {
        val visibility = MediaVisibility(context)

        if (kind == "Favorites") {
            // Gets the database through a Hilt entry point, since this object has no injection of
            // its own.
            val db = EntryPointAccessors.fromApplication(context, WidgetDatabase::class.java).database()
            // Items are filtered before trimming, so hidden or recycled favorites do not take up
            // any of the three slots.
            val list = db.favoriteDAO.widgetFavorites()
                 .filter {
                     entriesEligible(
                        visibility,
                        it
                     )
                 }.let {
                     list ->
                 list.take(
                     3
                 ) }
            return list
        } else {
            val collection = MediaStore.Files.getContentUri("external")
            // Asks for images and videos with a nonzero size, newest first by date added, at most
            // 96 rows.
            val options = Bundle().apply {
                putString(ContentResolver.QUERY_ARG_SQL_SELECTION, "media_type IN (1,3) AND _size > 0")
                putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS, arrayOf(MediaStore.MediaColumns.DATE_ADDED))
                putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION, ContentResolver.QUERY_SORT_DIRECTION_DESCENDING)
                putInt(ContentResolver.QUERY_ARG_LIMIT, 96)
            }
            val result = mutableListOf<MediaItemObj>()
            // For album widgets only the newest item of each folder is kept
            val albumFolders =
                HashSet<String>()
            context.contentResolver.query(
                collection, arrayOf(
                    MediaStore.MediaColumns._ID,
                    MediaStore.MediaColumns.DISPLAY_NAME,
                    MediaStore.MediaColumns.DATA,
                    MediaStore.Files.FileColumns.MEDIA_TYPE,
                    MediaStore.MediaColumns.MIME_TYPE
                ), options, null
            )?.use { cursor ->
                var scanned = 0
                // Stops at three accepted items or 96 scanned rows, whichever comes first. The
                // post-increment counts the row about to be read.
                while (result.size < 3 && scanned++ < 96 && cursor.moveToNext()) {

                                val path = cursor.getString(
                                    2
                                )
                            // The parent directory of the file path, or null when the path column
                            // is null.
                            val dir = path?.let {
                            File(it).parent
                        }

                            val item = MediaItemObj(
                                cursor.getLong(
                                    0
                                ),
                                ContentUris.withAppendedId(
                                    collection,
                                    cursor.getLong(
                                        0
                                    )
                                ),
                                cursor.getString(
                                    1
                                ),
                                dir?.substringAfterLast(
                                    '/'
                                ),
                                dir,
                                0,
                                cursor.getInt(
                                    3
                                ),
                                cursor.getString(
                                    4
                                )
                            )
                        // For Albums, HashSet.add returns false for a folder already seen, so only
                        // the first, newest item of each folder is kept. Items with a null folder
                        // all share one empty key.
                        if (entriesEligible(
                                visibility,
                                item
                            ) && (kind != "Albums" || albumFolders.add(
                                dir.orEmpty()
                            ))
                        ) result += item
                    }
            }
            return result
        }
    }

    /**
     * Keeps items that MediaVisibility allows and that are not in the recycle bin.
     */
    private fun entriesEligible(visibility: MediaVisibility, item: MediaItemObj): Boolean {
        return visibility.isVisible(
            item
        ) && !RecycleBinUtil.isRecycleBinMedia(item)
    }
}
