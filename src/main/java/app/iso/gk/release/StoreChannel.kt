package app.iso.gk.release

/**
 * ReleaseCapabilities maps `BuildConfig.DISTRIBUTION` onto exactly these three values.
 */
enum class StoreChannel { DEVELOPMENT, PLAY, ALTERNATIVE }
