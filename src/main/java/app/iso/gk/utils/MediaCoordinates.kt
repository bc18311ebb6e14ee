package app.iso.gk.utils

/** A latitude and longitude read from media metadata. */
data class MediaCoordinates(val latitude: Double, val longitude: Double) {
    companion object {
        // ISO 6709 as video files store it, for example "+37.5090-122.2580/" or "+37.5090-122.2580+10.0/".
        private val iso6709 = Regex("""^\s*([+-]\d+(?:\.\d+)?)([+-]\d+(?:\.\d+)?)""")

        fun parse(location: String?): MediaCoordinates? {
            val match = iso6709.find(location ?: return null) ?: return null
            return valid(match.groupValues[1].toDouble(), match.groupValues[2].toDouble())
        }

        /** Null for values outside the ranges of latitude and longitude. */
        fun valid(latitude: Double, longitude: Double): MediaCoordinates? =
            if (latitude in -90.0..90.0 && longitude in -180.0..180.0) MediaCoordinates(latitude, longitude) else null
    }
}
