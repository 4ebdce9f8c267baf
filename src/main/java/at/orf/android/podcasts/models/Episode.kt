/*
 * Holds one podcast episode together with its playback state, and makes it Parcelable so it can
 * travel in Intents or Bundles. writeToParcel and Creator.createFromParcel must read and write the
 * same fields in the same order.
 */
package at.orf.android.podcasts.models

import android.os.Parcel
import android.os.Parcelable

data class Episode(
    var podcastTitle: String?,
    var imageUrl: String?,
    val url: String?,
    val title: String?,
    val duration: String?,
    var isPlaying: Boolean,
    var isPaused: Boolean,
    var currentPosition: Long
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(podcastTitle)
        dest.writeString(imageUrl)
        dest.writeString(url)
        dest.writeString(title)
        dest.writeString(duration)
        // Booleans are written as ints: true becomes 1, and createFromParcel reads it back as 1 !=
        // 0, which is true.
        dest.writeInt(if (isPlaying) 1 else 0)
        dest.writeInt(if (isPaused) 1 else 0)
        dest.writeLong(currentPosition)
    }

    class Creator : Parcelable.Creator<Episode> {
        override fun createFromParcel(parcel: Parcel): Episode {
            return Episode(
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.readLong()
            )
        }

        /**
         * Gives the framework a null-filled array of the requested size to fill.
         */
        override fun newArray(size: Int): Array<Episode?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Episode> = Creator()
    }
}
