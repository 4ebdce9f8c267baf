/*
 * Describes one image with its category, credits and sized versions, and packs it into an Android
 * Parcel. writeToParcel and CREATOR.createFromParcel must handle the fields in the same order.
 * Each version is written and read by ImageVersion's own parcel code.
 */
package at.orf.android.models

import android.os.Parcel
import android.os.Parcelable

data class Image(val category: String?, val copyright: String?, val versions: List<ImageVersion>?, val text: String?, val hashCode: Int = 0, val mode: String?, val alt: String?) : Parcelable{
    /**
     * Wraps a single URL as one version with width and hash code 0. A null URL leaves versions
     * null.
     */
    constructor(imageUrl: String?) : this(null, null, if (imageUrl == null) null else listOf(ImageVersion(0, 0, imageUrl)), null, 0, null, null)

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Image> = object : Parcelable.Creator<Image> {
            override fun createFromParcel(source: Parcel): Image {
                val category = source.readString()
                val copyright = source.readString()
                val versionsSize = source.readInt()
                // The first int is only a presence flag (0 for null, 1 otherwise). The loop bound
                // then reads the real count, so an empty list that was written comes back as an
                // empty list, not null.
                val versions = if (versionsSize == 0) null else ArrayList<ImageVersion>().apply {
                    for(i in 0 until source.readInt()) {
                        add(ImageVersion.CREATOR.createFromParcel(source))
                    }
                }
                val text = source.readString()
                val hashCode = source.readInt()
                val mode = source.readString()
                val alt = source.readString()
                return Image(category, copyright, versions, text, hashCode, mode, alt)
            }

            override fun newArray(size: Int): Array<Image?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(category)
        writeString(copyright)
        if (null == versions) {
            writeInt(0)
        } else {
            writeInt(1)
            writeInt(versions.size)
            for(version in versions) {
                version.writeToParcel(this, flags)
            }
        }
        writeString(text)
        writeInt(hashCode)
        writeString(mode)
        writeString(alt)
    }
}
