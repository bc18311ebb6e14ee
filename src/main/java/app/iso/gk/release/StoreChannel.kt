package app.iso.gk.release

/**
 * ReleaseCapabilities maps `BuildConfig.DISTRIBUTION_CHANNEL` onto exactly these three values.
 */
enum class StoreChannel { DEVELOPMENT, PLAY, ALTERNATIVE }
