package app.iso.gk.database

import android.net.Uri
import androidx.room.TypeConverter

@Suppress("unused")
class UriConverters {

    @TypeConverter
    fun fromString(value: String?): Uri? {
        // A null column gives a null Uri; Uri.parse does not validate, so any stored text becomes
        // a Uri.
        return value?.let { Uri.parse(it) }
    }

    // A null Uri stays null instead of being stored as the text "null"
    @TypeConverter
    fun toString(uri: Uri?): String? {
        return uri?.toString()
    }
}
