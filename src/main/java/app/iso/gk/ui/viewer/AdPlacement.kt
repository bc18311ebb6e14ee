/*
 * Chooses which AdMob ad unit id each screen loads and resolves a placement from a settings sort
 * target or a music category label. Each placement carries its own production unit id. unitId
 * hands out the shared demo unit instead unless the caller asks for production ads.
 */
package app.iso.gk.ui.viewer

import app.iso.gk.utils.SettingsSortTarget

/**
 * AdMob placements with their production ad unit ids.
 */
enum class AdPlacement(val productionUnitId: String) {
    FILES_HOME("YOUR_AD_UNIT_ID_FILES_HOME"),
    FILES_OPEN_FOLDER("YOUR_AD_UNIT_ID_FILES_OPEN_FOLDER"),
    MUSIC_FAVORITES("YOUR_AD_UNIT_ID_MUSIC_FAVORITES"),
    MUSIC_PLAYLISTS("YOUR_AD_UNIT_ID_MUSIC_PLAYLISTS"),
    MUSIC_ARTISTS("YOUR_AD_UNIT_ID_MUSIC_ARTISTS"),
    MUSIC_PLAYER_COVER("YOUR_AD_UNIT_ID_MUSIC_PLAYER_COVER"),
    MUSIC_UP_NEXT("YOUR_AD_UNIT_ID_MUSIC_UP_NEXT"),
    MUSIC_ALBUM_SONG_LIST("YOUR_AD_UNIT_ID_MUSIC_ALBUM_SONG_LIST"),
    MUSIC_ALBUMS_SCREEN("YOUR_AD_UNIT_ID_MUSIC_ALBUMS_SCREEN"),
    MUSIC_ALBUMS_SHEET("YOUR_AD_UNIT_ID_MUSIC_ALBUMS_SHEET"),
    MUSIC_TRACKS("YOUR_AD_UNIT_ID_MUSIC_TRACKS"),
    LIBRARY("YOUR_AD_UNIT_ID_LIBRARY"),
    ALBUMS("YOUR_AD_UNIT_ID_ALBUMS"),
    OPENED_ALBUM("YOUR_AD_UNIT_ID_OPENED_ALBUM"),
    TRASH("YOUR_AD_UNIT_ID_TRASH"),
    FAVORITES("YOUR_AD_UNIT_ID_FAVORITES"),
    MEDIA_VIEWER("YOUR_AD_UNIT_ID_MEDIA_VIEWER"),
    VIDEO_EDITOR("YOUR_AD_UNIT_ID_VIDEO_EDITOR"),
    PHOTO_EDITOR("YOUR_AD_UNIT_ID_PHOTO_EDITOR"),
    DUPLICATE_RESULTS("YOUR_AD_UNIT_ID_DUPLICATE_RESULTS");

    /**
     * Because testAds defaults to true, LIBRARY.unitId() returns DEMO_UNIT_ID. Only unitId(false)
     * returns the placement's productionUnitId.
     */
    fun unitId(testAds: Boolean = true): String =
        if (testAds) DEMO_UNIT_ID else productionUnitId

    companion object {
        const val PRODUCTION_APP_ID = "YOUR_ADMOB_APP_ID"
        const val DEMO_APP_ID = "ca-app-pub-3940256099942544~3347511713"
        const val DEMO_UNIT_ID = "ca-app-pub-3940256099942544/2247696110"

        /**
         * The when has no else branch, so the code only compiles while every SettingsSortTarget
         * value has a branch here.
         */
        fun forTarget(target: SettingsSortTarget): AdPlacement =
            when (target) {
                SettingsSortTarget.LIBRARY -> LIBRARY
                SettingsSortTarget.FILES -> FILES_HOME
                // Both the albums and music sort targets share the ALBUMS placement rather than a
                // MUSIC_ entry.
                SettingsSortTarget.ALBUMS,
                SettingsSortTarget.MUSIC -> ALBUMS
                SettingsSortTarget.OPENED_ALBUM -> OPENED_ALBUM
                SettingsSortTarget.FAVORITES -> FAVORITES
                SettingsSortTarget.RECYCLE_BIN -> TRASH
            }

        /**
         * Labels must match exactly, case included. For example, "tracks" in lower case falls
         * through to MUSIC_ALBUMS_SCREEN, as does any unlisted label.
         */
        fun forMusicCategory(category: String): AdPlacement =
            when (category) {
                "Tracks" -> MUSIC_TRACKS
                "Favorites" -> MUSIC_FAVORITES
                "Artists" -> MUSIC_ARTISTS
                "Playlist" -> MUSIC_PLAYLISTS
                else -> MUSIC_ALBUMS_SCREEN
            }
    }
}
