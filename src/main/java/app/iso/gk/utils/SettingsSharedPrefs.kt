/*
 * Stores and reads the app's settings in a private SharedPreferences file named "Settings",
 * reopening it through getSharedPreferencesSettings on every call. Theme, pinned albums and
 * favorites-first are handed to AppAppearance, ProfilePersistence, PinStore and PrioritySorting
 * instead. Getters check what they read: enum names are matched against entries with a fallback,
 * and counts are clamped or limited to allowed values. Sort-mode and view-type reads first run
 * migrateLegacyPathSort, and span-count reads fall through several keys in turn. Writes go through
 * edit and apply, so the in-memory values change at once and the disk write happens later.
 */
package app.iso.gk.utils

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.util.SparseIntArray
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.edit
import androidx.core.net.toUri

object SettingsSharedPrefs {
    private const val THEME_KEY = "Theme"
    private const val LIBRARY_SORT_MODE_KEY = "LibrarySortMode"
    private const val ALBUMS_SORT_MODE_KEY = "AlbumsSortMode"
    private const val OPENED_ALBUM_SORT_MODE_KEY = "OpenedAlbumSortMode"
    private const val FAVORITES_SORT_MODE_KEY = "FavoritesSortMode"
    private const val FAVORITES_FIRST_KEY = "FavoritesFirst"
    private const val SPAN_COUNT_KEY = "SpanCount"
    private const val PORTRAIT_SPAN_COUNT_KEY = "PortraitSpanCount"
    private const val LANDSCAPE_SPAN_COUNT_KEY = "LandscapeSpanCount"
    private const val PORTRAIT_ALBUM_PREVIEW_COUNT_KEY = "PortraitAlbumPreviewCount"
    private const val LANDSCAPE_ALBUM_PREVIEW_COUNT_KEY = "LandscapeAlbumPreviewCount"
    private const val MEDIA_VIEWER_THUMBNAIL_STRIP_PINNED_KEY = "MediaViewerThumbnailStripPinned"
    private const val EXTERNAL_MEDIA_TREE_URIS_KEY = "ExternalMediaTreeUris"
    private const val RECYCLE_BIN_POSITION_KEY = "RecycleBinPosition"
    private const val LIBRARY_VIEW_TYPE_KEY = "LibraryViewType"
    private const val SKIP_DELETE_CONFIRMATION_KEY = "SkipDeleteConfirmation"
    private const val BRUSH_SIZE_KEY = "BrushSize"
    private const val BRUSH_OPACITY_KEY = "BrushOpacity"
    /**
     * Prefix for per-media keys, so each media id gets its own entry, for example
     * "VideoAbLoop_42".
     */
    private const val VIDEO_AB_LOOP_PREFIX = "VideoAbLoop_"
    private const val SD_CARD_TREE_URI_KEY = "SdCardTreeUri"
    /**
     * Maps the positions 0 to 2 onto AppCompatDelegate night modes; getTheme takes valueAt(0),
     * which is MODE_NIGHT_FOLLOW_SYSTEM, as its default.
     */
    val THEME_TYPE = SparseIntArray().apply {
        append(0, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        append(1, AppCompatDelegate.MODE_NIGHT_NO)
        append(2, AppCompatDelegate.MODE_NIGHT_YES)
    }

    private fun getSharedPreferencesSettings(context: Context): SharedPreferences =
        context.getSharedPreferences("Settings", Context.MODE_PRIVATE)

    fun getEditsSaveFolder(context: Context): String? = getSharedPreferencesSettings(context).getString("edits_save_folder", null)

    fun setEditsSaveFolder(context: Context, path: String?) {
        // With a null path, putString drops the key, and the getter then returns null again.
        getSharedPreferencesSettings(context).edit().putString("edits_save_folder", path).apply()
    }

    fun setBrushSize(size: Float, context: Context) {
        getSharedPreferencesSettings(context).edit {
            putFloat(BRUSH_SIZE_KEY, size)
        }
    }

    /**
     * Gives 20f when no size has been saved; there is no range check on read or write.
     */
    fun getBrushSize(context: Context): Float = getSharedPreferencesSettings(context).getFloat(BRUSH_SIZE_KEY, 20f)

    fun setBrushOpacity(opacity: Int, context: Context) {
        getSharedPreferencesSettings(context).edit {
            putInt(BRUSH_OPACITY_KEY, opacity)
        }
    }

    /**
     * Gives 100 when nothing has been saved; the value is not clamped.
     */
    fun getBrushOpacity(context: Context): Int = getSharedPreferencesSettings(context).getInt(BRUSH_OPACITY_KEY, 100)

    fun setTheme(mode: Int, context: Context) {
        // Passes the seed from AppAppearance.seed along with the new mode, then applies the mode
        // to AppCompatDelegate so the night mode changes now, not only after a restart.
        AppAppearance.save(context, mode, AppAppearance.seed(context))
        AppCompatDelegate.setDefaultNightMode(mode)
    }

    /**
     * The theme is read through ProfilePersistence, not from the Settings file, with follow-system
     * as the default.
     */
    fun getTheme(context: Context): Int = ProfilePersistence.theme(context, THEME_TYPE.valueAt(0))

    /**
     * Gives 3 if the global count is missing and forces stored values into 1..8, so a stored 12
     * reads back as 8.
     */
    fun getSpanCount(context: Context): Int {
        return getSharedPreferencesSettings(context)
            .getInt(SPAN_COUNT_KEY, 3)
            .coerceIn(1, 8)
    }

    /**
     * Public so other code can build the same key; for MUSIC it gives "PortraitSpanCount_MUSIC".
     */
    fun portraitSpanCountPrefKey(target: SettingsSortTarget): String =
        "$PORTRAIT_SPAN_COUNT_KEY" + "_${target.name}"

    fun landscapeSpanCountPrefKey(target: SettingsSortTarget): String =
        "$LANDSCAPE_SPAN_COUNT_KEY" + "_${target.name}"

    private fun viewTypePrefKey(target: SettingsSortTarget): String =
        "$LIBRARY_VIEW_TYPE_KEY" + "_${target.name}"

    // Cover screens keep their own column counts for targets with wide media columns.
    private fun displayColumnKey(
        key: String,
        target: SettingsSortTarget,
        context: Context
    ): String = if (GridColumnTransition.hasWideMediaColumns(target) && FoldCoverColumns.isCover(context)) {
        "$key.cover"
    } else {
        // Otherwise the plain key is used, so cover and main-display counts never overwrite each
        // other.
        key
    }

    /**
     * Writes whatever it is given with no clamping; the getter clamps on read, and on a cover
     * screen for a wide-column target the value goes to the ".cover" key.
     */
    fun setPortraitSpanCount(target: SettingsSortTarget, spanCount: Int, context: Context) {
        getSharedPreferencesSettings(context).edit {
            putInt(displayColumnKey(portraitSpanCountPrefKey(target), target, context), spanCount)
        }
    }

    fun getPortraitSpanCount(target: SettingsSortTarget, context: Context): Int {
        val preferences = getSharedPreferencesSettings(context)
        // FILES reads only its plain per-target key, uses its own default from FoldCoverColumns
        // and has a fixed 1..8 range.
        return if (target == SettingsSortTarget.FILES) {
            return preferences
                .getInt(
                    portraitSpanCountPrefKey(target),
                    FoldCoverColumns.defaultColumns(context, false, 3)
                )
                .coerceIn(1, 8)
        } else {
            // Fallback chain: per-target key, then the shared portrait key, then the global
            // SpanCount, then a computed default. All arguments are evaluated eagerly. MUSIC on a
            // screen with smallestScreenWidthDp under 600 starts from 2 columns and every other
            // case from 3. For example, with no per-target value and PortraitSpanCount=4, the
            // result is 4.
            val default = preferences.getInt(
                portraitSpanCountPrefKey(target),
                preferences.getInt(
                    PORTRAIT_SPAN_COUNT_KEY,
                    preferences.getInt(
                        SPAN_COUNT_KEY,
                        FoldCoverColumns.defaultColumns(
                            context,
                            false,
                            if (target == SettingsSortTarget.MUSIC &&
                                context.resources.configuration.smallestScreenWidthDp < 600
                            ) 2 else 3
                        )
                    )
                )
            )
            // Reads the cover variant with the chain's result as default; off the cover, that is
            // the same plain key read again. The result is clamped to 1..displayMaximum, so a
            // stored 6 with a maximum of 5 gives 5.
            preferences.getInt(
                displayColumnKey(portraitSpanCountPrefKey(target), target, context),
                default
            ).coerceIn(
                1,
                GridColumnTransition.displayMaximum(
                    target,
                    context,
                    GridColumnTransition.storedMaximum(target),
                    false
                )
            )
        }
    }

    /**
     * Like the portrait setter: unclamped, and it writes to the ".cover" key when displayColumnKey
     * picks it.
     */
    fun setLandscapeSpanCount(target: SettingsSortTarget, spanCount: Int, context: Context) {
        getSharedPreferencesSettings(context).edit {
            putInt(displayColumnKey(landscapeSpanCountPrefKey(target), target, context), spanCount)
        }
    }

    fun getLandscapeSpanCount(target: SettingsSortTarget, context: Context): Int {
        val preferences = getSharedPreferencesSettings(context)
        // As in portrait, FILES skips the shared keys and the cover key and clamps to 1..8, here
        // with a base default of 5.
        return if (target == SettingsSortTarget.FILES) {
            return preferences
                .getInt(
                    landscapeSpanCountPrefKey(target),
                    FoldCoverColumns.defaultColumns(context, true, 5)
                )
                .coerceIn(1, 8)
        } else {
            // Same chain as portrait but with the landscape keys and a default of 5 for every
            // target, with no MUSIC special case.
            val fallback = preferences.getInt(
                landscapeSpanCountPrefKey(target),
                preferences.getInt(
                    LANDSCAPE_SPAN_COUNT_KEY,
                    preferences.getInt(
                        SPAN_COUNT_KEY,
                        FoldCoverColumns.defaultColumns(context, true, 5)
                    )
                )
            )
            preferences.getInt(
                displayColumnKey(landscapeSpanCountPrefKey(target), target, context),
                fallback
            ).coerceIn(
                1,
                GridColumnTransition.displayMaximum(
                    target,
                    context,
                    GridColumnTransition.storedMaximum(target),
                    true
                )
            )
        }
    }

    fun setPortraitAlbumPreviewCount(count: Int, context: Context) {
        getSharedPreferencesSettings(context).edit {
            putInt(PORTRAIT_ALBUM_PREVIEW_COUNT_KEY, count)
        }
    }

    /**
     * Only 1, 2 and 4 are accepted; a stored 3 or 0 reads back as 1.
     */
    fun getPortraitAlbumPreviewCount(context: Context): Int {
        val sharedPreferences = getSharedPreferencesSettings(context)
        val count: Int = sharedPreferences.getInt(PORTRAIT_ALBUM_PREVIEW_COUNT_KEY, 1)
        return if (count in setOf(1, 2, 4)) count else 1
    }

    fun setLandscapeAlbumPreviewCount(count: Int, context: Context) {
        getSharedPreferencesSettings(context).edit {
            putInt(LANDSCAPE_ALBUM_PREVIEW_COUNT_KEY, count)
        }
    }

    /**
     * Same rule as portrait: any value outside 1, 2 and 4 reads back as 1.
     */
    fun getLandscapeAlbumPreviewCount(context: Context): Int {
        val sharedPreferences = getSharedPreferencesSettings(context)
        val count: Int = sharedPreferences.getInt(LANDSCAPE_ALBUM_PREVIEW_COUNT_KEY, 1)
        return if (count in setOf(1, 2, 4)) count else 1
    }

    /**
     * A per-folder override lives under "albumView:<folder>". A null folder, a missing value or an
     * unknown name falls back to the OPENED_ALBUM view type.
     */
    fun getAlbumViewType(folder: String?, context: Context): LibraryViewType {
        val saved = folder?.let {
            getSharedPreferencesSettings(context).getString("albumView:$it", null)
        }
        return LibraryViewType.entries.firstOrNull { it.name == saved }
            ?: getLibraryViewType(SettingsSortTarget.OPENED_ALBUM, context)
    }

    fun setAlbumViewType(folder: String?, type: LibraryViewType, all: Boolean, context: Context) {
        val preferences = getSharedPreferencesSettings(context)
        // Applying to all albums removes every per-folder override in one edit and then sets the
        // OPENED_ALBUM default, so every folder falls back to it.
        if (all) {
            preferences.edit {
                preferences.all.keys
                    .filter { it.startsWith("albumView:") }
                    .forEach { remove(it) }
            }
            setLibraryViewType(SettingsSortTarget.OPENED_ALBUM, type, context)
        } else {
            // With all=false and a null folder, nothing is written.
            folder?.let {
                preferences.edit {
                    putString("albumView:$it", type.name)
                }
            }
        }
    }

    fun setLibraryViewType(target: SettingsSortTarget, viewType: LibraryViewType, context: Context) {
        getSharedPreferencesSettings(context).edit {
            putString(viewTypePrefKey(target), viewType.name)
        }
    }

    fun getMusicTracksViewType(context: Context): LibraryViewType {
        val saved = getSharedPreferencesSettings(context)
            .getString("MusicTracksViewType", null)
        // Defaults to LIST when unset or when the stored name matches no entry.
        return LibraryViewType.entries.firstOrNull { it.name == saved } ?: LibraryViewType.LIST
    }

    fun setMusicTracksViewType(type: LibraryViewType, context: Context) {
        getSharedPreferencesSettings(context).edit { putString("MusicTracksViewType", type.name) }
    }

    fun getLibraryViewType(target: SettingsSortTarget, context: Context): LibraryViewType {
        val preferences = getSharedPreferencesSettings(context)
        // Runs the migration first, so a legacy PATH_* sort has already become view type "PATH"
        // before the read below. apply updates the in-memory map at once, so the read sees it.
        migrateLegacyPathSort(target, preferences)
        // With no per-target value, FILES falls back to the legacy "files_ui" grid flag and other
        // targets to the global LibraryViewType key, defaulting to "GRID".
        val saved = preferences.getString(viewTypePrefKey(target), null) ?: if (target == SettingsSortTarget.FILES) {
            if (context.getSharedPreferences("files_ui", Context.MODE_PRIVATE).getBoolean("grid", false)) "GRID" else "LIST"
        } else {
            preferences.getString(LIBRARY_VIEW_TYPE_KEY, "GRID")
        }
        // Any name that matches no entry gives GRID.
        return LibraryViewType.entries.firstOrNull { it.name == saved } ?: LibraryViewType.GRID
    }

    fun setLibrarySortMode(mode: LibrarySortMode, context: Context) {
        setSortMode(SettingsSortTarget.LIBRARY, mode, context)
    }

    fun getLibrarySortMode(context: Context): LibrarySortMode {
        return getSortMode(SettingsSortTarget.LIBRARY, context)
    }

    fun setSortMode(target: SettingsSortTarget, mode: LibrarySortMode, context: Context) {
        getSharedPreferencesSettings(context).edit {
            putString(getSortModeKey(target), mode.name)
        }
    }

    fun getSortMode(target: SettingsSortTarget, context: Context): LibrarySortMode {
        // ALBUMS, MUSIC and FILES default to name ascending; every other target defaults to newest
        // date first.
        val defaultSort = when (target) {
            SettingsSortTarget.ALBUMS,
            SettingsSortTarget.MUSIC,
            SettingsSortTarget.FILES -> LibrarySortMode.NAME_ASCENDING
            else -> LibrarySortMode.DATE_DESCENDING
        }
        val preferences = getSharedPreferencesSettings(context)
        migrateLegacyPathSort(target, preferences)
        // FILES without a saved mode takes the legacy "files_ui" sort string: "modified" maps to
        // LAST_MODIFIED_DESCENDING, "size" to SIZE_DESCENDING, and "name" or anything else to
        // defaultSort.
        val legacyDefault = if (target == SettingsSortTarget.FILES) {
            context.getSharedPreferences("files_ui", Context.MODE_PRIVATE)
                .getString("sort", "name")
                .let {
                    when (it) {
                        "modified" -> LibrarySortMode.LAST_MODIFIED_DESCENDING
                        "size" -> LibrarySortMode.SIZE_DESCENDING
                        else -> defaultSort
                    }
                }
        } else {
            defaultSort
        }
        val saved = preferences
            .getString(getSortModeKey(target), legacyDefault.name)
        // A stored name that matches no entry falls back to defaultSort, not to the legacy choice.
        return LibrarySortMode.entries.firstOrNull { sort -> sort.name == saved } ?: defaultSort
    }

    // Replaces the old PATH_* sort modes with name sorting shown in the path view.
    private fun migrateLegacyPathSort(
        target: SettingsSortTarget,
        preferences: SharedPreferences
    ) {
        // Nothing is saved, so nothing is migrated.
        val saved = preferences.getString(getSortModeKey(target), null) ?: return
        val replacement = when (saved) {
            "PATH_ASCENDING" -> LibrarySortMode.NAME_ASCENDING
            "PATH_DESCENDING" -> LibrarySortMode.NAME_DESCENDING
            else -> return
        }
        // Sort mode and view type are rewritten in one edit. Later calls find NAME_* and leave at
        // the else branch, so the migration runs at most once per target.
        preferences.edit {
            putString(getSortModeKey(target), replacement.name)
            putString(viewTypePrefKey(target), "PATH")
        }
    }

    fun getPinnedAlbumKeys(context: Context): Set<String> {
        // Copies the result from PinStore.migrateAlbums into a Set.
        return PinStore.migrateAlbums(context).toSet()
    }

    fun pinAlbumKeys(keys: Collection<String>, context: Context) {
        PinStore.updateAlbums(context, keys, true)
    }

    fun unpinAlbumKeys(keys: Collection<String>, context: Context) {
        PinStore.updateAlbums(context, keys, false)
    }

    private fun getSortModeKey(target: SettingsSortTarget): String {
        // The when has no else, so adding a SettingsSortTarget value will not compile until it
        // gets a key here. Changing any of these strings leaves saved sort modes unread.
        return when (target) {
            SettingsSortTarget.LIBRARY -> LIBRARY_SORT_MODE_KEY
            SettingsSortTarget.ALBUMS -> ALBUMS_SORT_MODE_KEY
            SettingsSortTarget.OPENED_ALBUM -> OPENED_ALBUM_SORT_MODE_KEY
            SettingsSortTarget.FAVORITES -> FAVORITES_SORT_MODE_KEY
            SettingsSortTarget.MUSIC -> "music_sort_mode"
            SettingsSortTarget.RECYCLE_BIN -> "recycle_bin_sort_mode"
            SettingsSortTarget.FILES -> "files_sort_mode"
        }
    }

    fun setSkipDeleteConfirmation(skip: Boolean, context: Context) {
        getSharedPreferencesSettings(context).edit {
            putBoolean(SKIP_DELETE_CONFIRMATION_KEY, skip)
        }
    }

    /**
     * Defaults to false, so the confirmation is shown until the user turns it off.
     */
    fun shouldSkipDeleteConfirmation(context: Context): Boolean {
        return getSharedPreferencesSettings(context).getBoolean(SKIP_DELETE_CONFIRMATION_KEY, false)
    }

    fun setFavoritesFirst(enabled: Boolean, context: Context) {
        // Stored through PrioritySorting under the "library" scope, not in the Settings file.
        PrioritySorting.setFavorites(context, "library", enabled)
    }

    fun shouldShowFavoritesFirst(context: Context): Boolean =
        PrioritySorting.favorites(context, "library")

    fun setMediaViewerThumbnailStripPinned(pinned: Boolean, context: Context) {
        getSharedPreferencesSettings(context).edit {
            putBoolean(MEDIA_VIEWER_THUMBNAIL_STRIP_PINNED_KEY, pinned)
        }
    }

    fun isMediaViewerThumbnailStripPinned(context: Context): Boolean {
        // Defaults to true, so the strip starts pinned.
        return getSharedPreferencesSettings(context).getBoolean(MEDIA_VIEWER_THUMBNAIL_STRIP_PINNED_KEY, true)
    }

    fun setVideoAbLoop(mediaId: Long, startMs: Long, endMs: Long, context: Context) {
        // Empty or reversed ranges are ignored without any write.
        if (endMs <= startMs) return
        getSharedPreferencesSettings(context).edit {
            // Stored as "start:end" in milliseconds, for example "1500:4200".
            putString(getVideoAbLoopKey(mediaId), "$startMs:$endMs")
        }
    }

    fun getVideoAbLoop(mediaId: Long, context: Context): Pair<Long, Long>? {
        val value = getSharedPreferencesSettings(context).getString(getVideoAbLoopKey(mediaId), null) ?: return null
        // "1500:4200" splits into two parts and returns 1500 to 4200. Malformed text, a negative
        // start or an end not after start returns null.
        val parts = value.split(":")
        if (parts.size != 2) return null
        val start = parts[0].toLongOrNull() ?: return null
        val end = parts[1].toLongOrNull() ?: return null
        return if (start >= 0L && end > start) start to end else null
    }

    fun clearVideoAbLoop(mediaId: Long, context: Context) {
        getSharedPreferencesSettings(context).edit {
            remove(getVideoAbLoopKey(mediaId))
        }
    }

    private fun getVideoAbLoopKey(mediaId: Long): String {
        return "$VIDEO_AB_LOOP_PREFIX$mediaId"
    }

    fun setRecycleBinPosition(position: RecycleBinPosition, context: Context) {
        getSharedPreferencesSettings(context).edit {
            putString(RECYCLE_BIN_POSITION_KEY, position.name)
        }
    }

    fun getRecycleBinPosition(context: Context): RecycleBinPosition {
        // Defaults to FIRST, and an unknown stored name also gives FIRST.
        val saved = getSharedPreferencesSettings(context).getString(RECYCLE_BIN_POSITION_KEY, RecycleBinPosition.FIRST.name)
        return RecycleBinPosition.entries.firstOrNull { it.name == saved } ?: RecycleBinPosition.FIRST
    }

    fun setSdCardTreeUri(uri: Uri, context: Context) {
        getSharedPreferencesSettings(context).edit {
            putString(SD_CARD_TREE_URI_KEY, uri.toString())
        }
    }

    fun getSdCardTreeUri(context: Context): Uri? {
        // The stored string is parsed back with toUri; null if none was saved.
        return getSharedPreferencesSettings(context).getString(SD_CARD_TREE_URI_KEY, null)?.toUri()
    }

    fun addExternalMediaTreeUri(uri: Uri, context: Context) {
        // Builds a new set from the string forms, so adding a URI that is already stored leaves
        // the set unchanged.
        val updated = getExternalMediaTreeUris(context).map(Uri::toString).toMutableSet().apply {
            add(uri.toString())
        }
        getSharedPreferencesSettings(context).edit {
            putStringSet(EXTERNAL_MEDIA_TREE_URIS_KEY, updated)
        }
    }

    fun removeExternalMediaTreeUri(uri: Uri, context: Context) {
        val preferences = getSharedPreferencesSettings(context)
        // Removes by string form from a new set; the set returned by getStringSet is not changed.
        val updated = preferences.getStringSet(EXTERNAL_MEDIA_TREE_URIS_KEY, emptySet())
            .orEmpty()
            .minus(uri.toString())
        preferences.edit {
            putStringSet(EXTERNAL_MEDIA_TREE_URIS_KEY, updated)
            // If the removed tree is also the saved SD card tree, that key is cleared in the same
            // edit.
            if (preferences.getString(SD_CARD_TREE_URI_KEY, null) == uri.toString()) {
                remove(SD_CARD_TREE_URI_KEY)
            }
        }
    }

    fun getExternalMediaTreeUris(context: Context): List<Uri> {
        // The list follows the stored set's iteration and carries no defined order.
        return getSharedPreferencesSettings(context)
            .getStringSet(EXTERNAL_MEDIA_TREE_URIS_KEY, emptySet())
            .orEmpty()
            .map(String::toUri)
    }

    fun getHiddenMediaIds(context: Context): Set<String> {
        // Ids are decimal strings of the Long ids, copied into a fresh Set.
        return getSharedPreferencesSettings(context).getStringSet("HiddenMediaIds", emptySet()).orEmpty().toSet()
    }

    fun getExcludedMediaIds(context: Context): Set<String> {
        return getSharedPreferencesSettings(context).getStringSet("ExcludedMediaIds", emptySet()).orEmpty().toSet()
    }

    fun addHiddenMediaIds(ids: Collection<Long>, context: Context) =
        updateVisibilityIds("HiddenMediaIds", ids, context, true)

    fun removeHiddenMediaIds(ids: Collection<Long>, context: Context) =
        updateVisibilityIds("HiddenMediaIds", ids, context, false)

    fun addExcludedMediaIds(ids: Collection<Long>, context: Context) =
        updateVisibilityIds("ExcludedMediaIds", ids, context, true)

    fun removeExcludedMediaIds(ids: Collection<Long>, context: Context) =
        updateVisibilityIds("ExcludedMediaIds", ids, context, false)

    private fun updateVisibilityIds(
        key: String,
        ids: Collection<Long>,
        context: Context,
        add: Boolean
    ) {
        // Copies into a mutable set, because the instance returned by getStringSet must not be
        // modified.
        val updated = getSharedPreferencesSettings(context)
            .getStringSet(key, emptySet())
            .orEmpty()
            .toMutableSet()
        val values = ids.map(Long::toString)
        // Adding an id that is already present, or removing one that is absent, changes nothing.
        if (add) updated.addAll(values) else updated.removeAll(values.toSet())
        // Writes back the whole updated set under the same key.
        getSharedPreferencesSettings(context)
            .edit()
            .putStringSet(key, updated)
            .apply()
    }

    fun shouldShowHiddenMedia(context: Context): Boolean =
        getSharedPreferencesSettings(context).getBoolean("ShowHiddenMedia", false)

    fun setShowHiddenMedia(show: Boolean, context: Context) {
        getSharedPreferencesSettings(context).edit().putBoolean("ShowHiddenMedia", show).apply()
    }

    /**
     * Excluded ids are always suppressed, and hidden ids only while hidden media is not shown.
     * With excluded {1} and hidden {2}, the result is {1,2}, or {1} once hidden media is shown.
     */
    fun suppressedMediaIds(context: Context): Set<String> {
        val showHidden = shouldShowHiddenMedia(context)
        return getExcludedMediaIds(context) +
            if (showHidden) emptySet() else getHiddenMediaIds(context)
    }
}
