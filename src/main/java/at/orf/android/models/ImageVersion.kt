/*
 * Holds one rendering of an image: its width, a hash code and a path. writeToParcel writes them as
 * int, int, string, and createFromParcel reads them back in that same order, matching the
 * constructor's argument order.
 */
package at.orf.android.models

import android.os.Parcel
import android.os.Parcelable

data class ImageVersion(val width: Int, val hashCode: Int, val path: String?) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ImageVersion> = object : Parcelable.Creator<ImageVersion> {
            override fun createFromParcel(source: Parcel): ImageVersion {
                return ImageVersion(source.readInt(), source.readInt(), source.readString())
            }

            override fun newArray(size: Int): Array<ImageVersion?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeInt(width)
        writeInt(hashCode)
        writeString(path)
    }
}
