/*
 * Models one media entry that Room stores as a favorites row and that Android passes between
 * components as a Parcelable. Type checks and formatted dates are worked out on each read from the
 * stored fields. The parcel writer and the CREATOR must handle the fields in exactly the same
 * order.
 */
package app.iso.gk.model

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import androidx.room.Entity
import androidx.room.PrimaryKey
import app.iso.gk.utils.MediaTypeSupport
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Row identity is id alone. name defaults to nameRaw cut at its last dot, so "photo.jpg" gives
 * "photo", "a.tar.gz" gives "a.tar", a name without a dot stays whole, and a null nameRaw gives
 * "Unknown".
 */
@Entity(tableName = "favorites_table")
data class MediaItemObj(@PrimaryKey val id: Long = 0,
                        var uri: Uri? = Uri.EMPTY,
                        val nameRaw: String? = null,
                        val folderName: String? = null,
                        val folderPath: String? = null,
                        val size: Long = 0,
                        val mediaType: Int = 0,
                        val mimeType: String? = "",
                        val duration: Long = 0,
                        val dateAdded: Long = 0,
                        val dateModified: Long = 0,
                        var timestampFavorite: Long = 0,
                        val name: String = nameRaw?.substringBeforeLast(".") ?: "Unknown",
                        val favoriteCollectionId: String? = null) : Parcelable {
    val isImage: Boolean
        get() = mediaType == 1

    val isPdf: Boolean
        get() = MediaTypeSupport.isPdf(mimeType, nameRaw)

    /**
     * Also true for any mimeType starting with "audio/", even when mediaType holds another code.
     */
    val isAudio: Boolean
        get() = mediaType == 2 || mimeType?.startsWith("audio/") == true

    val isVideo: Boolean
        get() = mediaType == 3

    val dayMonthYear: String
        get() = getDate("dd MMMM yyy")
    val monthYear: String
        get() = getDate("MMMM yyy")
    val year: String
        get() = getDate("yyy")

    // dateAdded is stored in seconds
    private fun getDate(format: String): String {
        // Formats with the device locale and default time zone, so the same item can show a
        // different day on another device.
        val simpleDateFormat = SimpleDateFormat(format, Locale.getDefault())
        // Converts seconds to milliseconds: dateAdded 86400 becomes 86400000, one day after the
        // epoch.
        return simpleDateFormat.format(Date(dateAdded * 1000))
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
        writeLong(id)
        writeParcelable(uri, flags)
        writeString(nameRaw)
        writeString(folderName)
        writeString(folderPath)
        writeLong(size)
        writeInt(mediaType)
        writeString(mimeType)
        writeLong(duration)
        writeLong(dateAdded)
        writeLong(dateModified)
        writeLong(timestampFavorite)
        writeString(name)
        writeString(favoriteCollectionId)
        // Makes the with block, and so this expression-bodied override, evaluate to Unit.
        Unit
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<MediaItemObj> {
        /**
         * Reads in the write order. name is never null here because the constructor always fills
         * it, so the !! holds for parcels written by writeToParcel.
         */
        override fun createFromParcel(parcel: Parcel): MediaItemObj = MediaItemObj(
            parcel.readLong(),
            parcel.readParcelable(MediaItemObj::class.java.classLoader),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readLong(),
            parcel.readInt(),
            parcel.readString(),
            parcel.readLong(),
            parcel.readLong(),
            parcel.readLong(),
            parcel.readLong(),
            parcel.readString()!!,
            parcel.readString()
        )

        override fun newArray(size: Int): Array<MediaItemObj?> = arrayOfNulls(size)
    }
}
