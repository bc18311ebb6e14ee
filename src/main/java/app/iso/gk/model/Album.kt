/*
 * Carries an album's media list together with summary statistics. By default these are computed
 * from the list when the album is constructed: items added at times 5 and 9 give an earliest of 5
 * and a latest of 9, and an empty list gives 0 for both. Reassigning mediaItems later does not
 * recompute them. Parcelling is hand-written, so writeToParcel and Creator.createFromParcel must
 * keep the same field order and types.
 */
package app.iso.gk.model

import android.os.Parcel
import android.os.Parcelable

data class Album(
    val name: String,
    val id: Long,
    var mediaItems: List<MediaItemObj>,
    val folderPath: String? = null,
    val mediaCount: Int = mediaItems.size,
    val photoCount: Int = mediaItems.count { it.isImage },
    val videoCount: Int = mediaItems.count { it.isVideo },
    val totalSize: Long = mediaItems.sumOf { it.size },
    val earliestDateAdded: Long = mediaItems.minOfOrNull { it.dateAdded } ?: 0L,
    val latestDateAdded: Long = mediaItems.maxOfOrNull { it.dateAdded } ?: 0L,
    val earliestDateModified: Long = mediaItems.minOfOrNull { it.dateModified } ?: 0L,
    val latestDateModified: Long = mediaItems.maxOfOrNull { it.dateModified } ?: 0L,
    val audioCount: Int = mediaItems.count { it.isAudio }
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Fields are written in constructor order; createFromParcel reads them back in exactly
        // this sequence.
        dest.writeString(name)
        dest.writeLong(id)
        // The item count precedes the items themselves.
        dest.writeInt(mediaItems.size)
        for (item in mediaItems) {
            // Each item writes its own fields, and the reader rebuilds it with
            // MediaItemObj.CREATOR, so both sides must use the same item format.
            item.writeToParcel(dest, flags)
        }
        dest.writeString(folderPath)
        // The statistics are written rather than recomputed, so values passed explicitly at
        // construction survive the round trip.
        dest.writeInt(mediaCount)
        dest.writeInt(photoCount)
        dest.writeInt(videoCount)
        dest.writeLong(totalSize)
        dest.writeLong(earliestDateAdded)
        dest.writeLong(latestDateAdded)
        dest.writeLong(earliestDateModified)
        dest.writeLong(latestDateModified)
        dest.writeInt(audioCount)
    }

    class Creator : Parcelable.Creator<Album> {

        override fun createFromParcel(parcel: Parcel): Album {
            return Album(
                name = parcel.readString()!!,
                id = parcel.readLong(),
                mediaItems = List(parcel.readInt()) { MediaItemObj.CREATOR.createFromParcel(parcel) },
                folderPath = parcel.readString(),
                mediaCount = parcel.readInt(),
                photoCount = parcel.readInt(),
                videoCount = parcel.readInt(),
                totalSize = parcel.readLong(),
                earliestDateAdded = parcel.readLong(),
                latestDateAdded = parcel.readLong(),
                earliestDateModified = parcel.readLong(),
                latestDateModified = parcel.readLong(),
                audioCount = parcel.readInt()
            )
        }

        override fun newArray(size: Int): Array<Album?> {
            return arrayOfNulls(size)
        }

    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Album> = Creator()
    }
}
